package com.ralreza.app.net

/** Release 附件。 */
data class GiteaAsset(val id: Long, val name: String, val size: Long)
