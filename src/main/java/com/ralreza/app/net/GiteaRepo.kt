/*
 * Plain value holder for one repository; callers may omit only avatarUrl.
 */
package com.ralreza.app.net

data class GiteaRepo(
    val id: Long,
    val name: String,
    val fullName: String,
    val owner: String,
    val description: String,
    val isPrivate: Boolean,
    val updatedAt: String,
    val avatarUrl: String = "",
)
