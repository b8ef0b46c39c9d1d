/*
 * Renders one Markdown sample under the light theme with Robolectric and checks that block syntax
 * (headings, lists, task items, quotes, fenced code, tables, rules) and inline syntax come out as
 * the expected visible texts. show sets the composed content, and assertTexts then looks each text
 * up among the rendered nodes, so show must run first.
 */
package com.ralreza.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.ralreza.app.ui.components.MarkdownText
import com.ralreza.app.ui.theme.RalreZaTheme
import com.ralreza.app.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownTest {
    @get:Rule val compose = createComposeRule()

    private fun show(md: String) = compose.setContent { RalreZaTheme(ThemeMode.LIGHT) { MarkdownText(md) } }

    private fun assertTexts(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    @Test
    fun blocksAndInlineSyntax() {
        show(
            """
            # 标题一
            ### 三级
            - 苹果
            - [x] 已完成
            - [ ] 待办
            1. 第一步
            2) 第二步
            > 引用句
            ```kotlin
            # 不是标题
            - 不是列表
            ```
            | 名称 | 值 |
            |---|:--:|
            | a | 1 |
            段落 **粗体** 与 [链接](https://x.example) 和 `code`
            &lt;b&gt; &amp; &quot;q&quot;
            <p align="center"><img src="https://x.example/l.png" alt="徽标"></p>
            ***
            尾部
            """.trimIndent()
        )
        // The expected texts show markers dropped and entities decoded, with the paragraph and
        // entity lines joined into one text. Fenced code stays verbatim with its "#" and "-"
        // lines. List numbers "1." and "2)" are separate from their item text.
        assertTexts(
            "标题一", "三级", "苹果", "已完成", "待办", "1.", "第一步", "2)", "第二步", "引用句",
            "# 不是标题\n- 不是列表", "名称", "值", "a", "1",
            "段落 粗体 与 链接 和 code <b> & \"q\"", "徽标", "尾部",
        )
        // Only the checked task draws its mark.
        assertEquals(1, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)
    }
}
