package com.ralreza.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralreza.app.ui.components.SectionRow

/**
 * Static composable content used by the upload screen.
 */
@Suppress("ktlint")
internal object ComposableSingletons {
  // Panel content shown when the repository list is empty.
  val emptyRepoListContent: @Composable ColumnScope.() -> Unit = {
    SectionRow(
      title = "仓库列表为空",
      subtitle = "可改用「新建仓库」模式，或先在应用页刷新",
      icon = Icons.Filled.Android,
    )
  }

  // Title shown when an attachment upload fails.
  val attachmentUploadFailedTitle: @Composable () -> Unit = {
    Text("附件上传失败")
  }
}
