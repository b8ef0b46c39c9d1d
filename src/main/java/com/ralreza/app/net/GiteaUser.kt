/*
 * Immutable value pair of a user's login and display name.
 */
package com.ralreza.app.net

data class GiteaUser(
    val login: String,      // 用户名
    val displayName: String // 显示名
)
