/*
 * Converts a Markdown string into Compose UI. parseMarkdown rewrites a few HTML constructs as
 * Markdown, strips other tags, and walks the text line by line into MdBlock values. MarkdownText
 * remembers those blocks per markdown string and renders each one with colors from LocalPalette.
 * Text inside each block goes through inline(), which recursively builds an AnnotatedString with
 * bold, italic, strikethrough, inline code and http(s) links. Images load through the caller's
 * imageLoader inside produceState, and decoded bitmaps go into one process-wide cache keyed by url
 * that every MarkdownImage reads and writes.
 */
package com.ralreza.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralreza.app.ui.theme.LocalPalette
import com.ralreza.app.ui.theme.RalreZaPalette
import java.util.concurrent.ConcurrentHashMap

/**
 * Entries are only ever added in this file, so every url that decodes successfully stays in
 * memory. ConcurrentHashMap lets coroutines from different compositions put entries at the same
 * time.
 */
private val imageCache = ConcurrentHashMap<String, Bitmap>()

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    /** 行内图片：把 url 解析成字节。null 则图片显示为 alt 文字。 */
    imageLoader: (suspend (String) -> ByteArray)? = null,
) {
    val p = LocalPalette.current
    // A null color falls back to textSecondary. The result applies to paragraphs, list items and
    // table body cells. Headings, quotes and code blocks use fixed palette colors.
    val baseColor = color ?: p.textSecondary
    // Parsing reruns only when the markdown text changes. It does not depend on the palette or
    // imageLoader, so neither needs to be a key.
    val blocks = remember(markdown) { parseMarkdown(markdown) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        blocks.forEach { b ->
            when (b) {
                is MdBlock.Heading -> {
                    // Level 1 is 17sp, 2 is 15.5sp, 3 is 14.5sp, and levels 4 to 6 are 13.5sp.
                    // Line height is 1.45 times the size, e.g. 17 × 1.45 = 24.65sp.
                    val size = when (b.level) { 1 -> 17.sp; 2 -> 15.5f.sp; 3 -> 14.5f.sp; else -> 13.5f.sp }
                    Text(
                        text = inline(b.text, p),
                        color = p.textPrimary,
                        fontSize = size,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (size.value * 1.45f).sp,
                    )
                }
                is MdBlock.Paragraph -> Text(
                    text = inline(b.text, p),
                    color = baseColor,
                    fontSize = 12.5f.sp,
                    lineHeight = 19.sp,
                )
                is MdBlock.Bullet -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // indent is the parser's count of leading spaces divided by two, and each
                    // level adds 14dp. For example, four leading spaces give indent 2, which gives
                    // 28dp.
                    Spacer(Modifier.width((b.indent * 14).dp))
                    // null means a plain bullet, false an unchecked task and true a checked task.
                    // Only a checked box gets a fill and the check mark.
                    if (b.checkbox != null) {
                        // 任务列表：自绘复选框
                        val done = b.checkbox
                        Box(
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .size(11.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(
                                    if (done) p.primary.copy(alpha = 0.18f) else Color.Transparent,
                                )
                                .border(
                                    1.dp,
                                    if (done) p.primary.copy(alpha = 0.55f) else p.textTertiary.copy(alpha = 0.6f),
                                    RoundedCornerShape(3.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (done) Text("✓", color = p.primary, fontSize = 7.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(7.dp))
                    } else {
                        // 普通无序列表：自绘小圆点
                        Box(
                            Modifier
                                .padding(top = 8.dp)
                                .size(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(p.primary.copy(alpha = 0.75f))
                        )
                        // The 4dp dot with 8dp top padding and the 11dp box with 4dp top padding
                        // both sit below the row top rather than flush with it.
                        Spacer(Modifier.width(9.dp))
                    }
                    Text(inline(b.text, p), color = baseColor, fontSize = 12.5f.sp, lineHeight = 18.sp)
                }
                is MdBlock.Ordered -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The marker is shown as written, e.g. "3." or "3)". The fixed 20dp width puts
                    // the item text at the same x offset for every marker that fits.
                    Text(b.number, modifier = Modifier.width(20.dp), color = p.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(inline(b.text, p), color = baseColor, fontSize = 12.5f.sp, lineHeight = 18.sp)
                }
                is MdBlock.Quote -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The bar has a fixed 18dp height, so it does not stretch when the quote text
                    // wraps to more lines.
                    Box(
                        Modifier.width(2.dp).height(18.dp).clip(RoundedCornerShape(1.dp)).background(p.primary.copy(alpha = 0.45f))
                    )
                    Spacer(Modifier.width(9.dp))
                    Text(inline(b.text, p), color = p.textTertiary, fontSize = 12.sp, fontStyle = FontStyle.Italic, lineHeight = 18.sp)
                }
                is MdBlock.Code -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(p.fieldFill)
                        .border(1.dp, p.fieldBorder, RoundedCornerShape(10.dp))
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                ) {
                    // Code is shown verbatim with no inline parsing, so Markdown markers inside
                    // stay literal.
                    Text(
                        text = b.code,
                        color = p.textSecondary,
                        fontSize = 11.5f.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 17.sp,
                    )
                }
                is MdBlock.Table -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .border(1.dp, p.fieldBorder, RoundedCornerShape(9.dp)),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The header decides the column count. Shorter body rows are padded with empty
                    // cells, and cells past the header width are not drawn.
                    val cols = b.header.size
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(p.fieldFill)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) on every cell gives all columns equal width regardless of
                        // content.
                        b.header.forEach { c ->
                            Text(
                                inline(c, p),
                                modifier = Modifier.weight(1f),
                                color = p.textPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 15.sp,
                            )
                        }
                    }
                    // A hairline goes above every body row, including the first, which separates
                    // it from the header. Odd indexes (the 2nd, 4th, and so on) get the tinted
                    // background.
                    b.rows.forEachIndexed { idx, row ->
                        HairLine()
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (idx % 2 == 1) p.fieldFill.copy(alpha = 0.45f) else Color.Transparent)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (i in 0 until cols) {
                                val cell = row.getOrElse(i) { "" }
                                Text(
                                    inline(cell, p),
                                    modifier = Modifier.weight(1f),
                                    color = baseColor,
                                    fontSize = 10.5f.sp,
                                    lineHeight = 14.5.sp,
                                )
                            }
                        }
                    }
                }
                is MdBlock.Image -> MarkdownImage(b.url, b.alt, p, imageLoader)
                // Rule is matched by equality, not by type, so it carries no data.
                MdBlock.Rule -> HairLine()
            }
        }
    }
}

/** 图片：有 [imageLoader] 则解 url 渲染一张图，失败、url 为空或无 loader 回退成 [alt] 文字。 */
@Composable
private fun MarkdownImage(
    url: String,
    alt: String,
    p: RalreZaPalette,
    imageLoader: (suspend (String) -> ByteArray)?,
) {
    // Without a loader or with a blank url, the alt text is shown straight away with no loading
    // placeholder. A blank alt becomes the generic image label.
    if (imageLoader == null || url.isBlank()) {
        Text(alt.ifBlank { "图片" }, color = p.textTertiary, fontSize = 12.sp)
        return
    }
    // The producer restarts when url changes and starts in Loading. imageLoader is not a key, so
    // passing a different loader for the same url does not reload.
    val state by produceState<ImgState>(ImgState.Loading, url) {
        val cached = imageCache[url]
        // A cache hit skips both the loader call and decoding.
        if (cached != null) { value = ImgState.Ok(cached.asImageBitmap()); return@produceState }
        // An exception from the loader or from decoding becomes null, and so does decodeByteArray
        // returning null for bytes it cannot read. Each of these ends in Failed.
        val bmp = runCatching { imageLoader(url) }.getOrNull()
            ?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
        value = if (bmp != null) {
            // Only successful decodes are cached, so a failed url is tried again the next time
            // this state is produced.
            imageCache[url] = bmp
            ImgState.Ok(bmp.asImageBitmap())
        } else ImgState.Failed
    }
    // Loading shows a 150dp placeholder box, Failed shows the alt text, and Ok shows the bitmap
    // scaled to full width.
    when (val st = state) {
        is ImgState.Ok -> Image(
            bitmap = st.bitmap,
            contentDescription = alt.ifBlank { "图片" },
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        else -> {
            if (st == ImgState.Failed) {
                Text(alt.ifBlank { "图片" }, color = p.textTertiary, fontSize = 12.sp)
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(p.fieldFill)
                        .border(1.dp, p.fieldBorder, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("图片加载中…", color = p.textTertiary, fontSize = 12.sp)
                }
            }
        }
    }
}

// ── 解析 ───────────────────────────────────────────────────────────────

private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Whitespace is required after the marker, so a line such as "*word*" is treated as italic
 * paragraph text, not a bullet.
 */
private val BULLET = Regex("^[-*+]\\s+(.*)$")
/**
 * The captured marker keeps its punctuation: "1." and "2)" both match.
 */
private val ORDERED = Regex("^(\\d+[.)])\\s+(.*)$")
/**
 * The same character must appear at least three times, optionally separated by spaces: "---", "* *
 * *" and "___" match. The backreference rejects mixed markers such as "-*-".
 */
private val RULE = Regex("^([-*_])(\\s*\\1){2,}$")
/**
 * This accepts only pipes, colons, whitespace and dashes. The table branch also demands at least
 * one dash, so a line of bare pipes is not a separator.
 */
private val TABLE_SEP = Regex("^[|:\\s-]+$")
/**
 * The first alternative matches a linked image "[![a](s)](h)" and the second a plain "![a](s)".
 * Paragraph text uses this to remove images completely, alt text included.
 */
private val IMAGE = Regex("\\[!\\[[^\\]]*]\\([^)]*\\)]\\([^)]*\\)|!\\[[^\\]]*]\\([^)]*\\)")
// HTML 标签预处理用
private val HTML_IMG_SRC = Regex("<img[^>]*?src\\s*=\\s*\"([^\"]+)\"[^>]*>", RegexOption.IGNORE_CASE)
/**
 * The alt attribute is searched only within the text of the matched img tag.
 */
private val HTML_IMG_ALT = Regex("\\balt\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
/**
 * The lazy body stops at the first "</a>". Because "." does not match newlines here, link text
 * cannot span lines.
 */
private val HTML_A = Regex("<a[^>]*?href\\s*=\\s*\"([^\"]+)\"[^>]*>(.*?)</a>", RegexOption.IGNORE_CASE)
/**
 * This matches comments, which may span lines, and opening, closing or self-closing tags.
 * Requiring a letter after "<" leaves text like "a < b" untouched.
 */
private val HTML_TAG = Regex("<!--[\\s\\S]*?-->|</?[a-zA-Z][\\w-]*(?:\\s[^>]*)?/?>")
/**
 * Only these five entities are decoded, and nbsp becomes a plain space. Any other entity stays as
 * literal text.
 */
private val HTML_ENTITY = Regex("&(quot|amp|lt|gt|nbsp);")
/**
 * This matches a whole line holding exactly one image. An optional quoted title is accepted and
 * dropped, and the url may not contain whitespace or ")".
 */
private val PURE_IMAGE = Regex("^!\\[([^\\]]*)]\\(([^)\\s]*)(?:\\s+\"[^\"]*\")?\\)$")
/**
 * Alternatives are tried in order at each position, so "**a**" matches as bold before the
 * single-star italic. The underscore italic needs non-word characters on both sides, so
 * snake_case_names stay plain.
 */
private val INLINE_TOKEN = Regex("\\[[^\\]]+]\\([^)\\s]+\\)|`[^`]+`|\\*\\*.+?\\*\\*|__.+?__|~~.+?~~|\\*[^*\\s][^*]*\\*|(?<!\\w)_[^_\\s][^_]*_(?!\\w)")

/** 把一行表格拆成各单元格文本，去掉首尾分隔。 */
private fun splitTableRow(line: String): List<String> {
    // For example, "| a | b |" becomes ["a", "b"]. Inner empty cells are kept, so "|a||b|" becomes
    // ["a", "", "b"].
    var s = line.trim()
    if (s.startsWith("|")) s = s.substring(1)
    if (s.endsWith("|")) s = s.dropLast(1)
    return s.split('|').map { it.trim() }
}

/** 预处理：清洗 HTML（img / a 转成文本、剥标签、实体降级） */
private fun cleanHtml(src: String): String {
    // img tags are converted before generic tags are stripped, so their src and alt survive. Only
    // double-quoted src and alt values are recognised.
    var s = HTML_IMG_SRC.replace(src) { m ->
        val whole = m.value
        val href = m.groupValues[1]
        val alt = HTML_IMG_ALT.find(whole)?.groupValues?.get(1)?.trim().orEmpty()
        "![$alt]($href)"
    }
    // Anchors are converted after images, so "<a href=h><img src=s alt=a></a>" (with quoted
    // attributes) becomes "[![a](s)](h)". The IMAGE pattern's linked-image form then matches that
    // result.
    s = HTML_A.replace(s) { m -> "[${m.groupValues[2]}](${m.groupValues[1]})" }
    // Replacing each tag with a space keeps the words on either side of it from running together.
    s = HTML_TAG.replace(s, " ")
    // Entities are decoded last, so "&lt;b&gt;" ends up as the literal text "<b>" instead of being
    // stripped as a tag.
    s = HTML_ENTITY.replace(s) { m ->
        when (m.groupValues[1]) {
            "quot" -> "\""
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            else -> " "
        }
    }
    return s
}

private fun parseMarkdown(src: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    // CRLF and lone CR are normalised to LF before cleaning. HTML cleaning runs on the whole text,
    // so comments spanning several lines are removed before the text is split into lines.
    val lines = cleanHtml(src.replace("\r\n", "\n").replace('\r', '\n')).split('\n')
    val para = StringBuilder()
    // This emits the collected paragraph lines as one trimmed Paragraph and empties the buffer. A
    // buffer that is blank does nothing.
    fun flush() {
        if (para.isNotBlank()) { out.add(MdBlock.Paragraph(para.toString().trim())); para.clear() }
    }

    var i = 0
    while (i < lines.size) {
        val raw = lines[i]
        val line = raw.trim()

        // Branch order matters. A fence line is recognised before the blank check, and RULE before
        // BULLET so "- - -" becomes a rule instead of a bullet with text "- -".
        when {
            PURE_IMAGE.matches(line) -> {
                flush()
                val m = PURE_IMAGE.find(line)!!
                out.add(MdBlock.Image(m.groupValues[1], m.groupValues[2]))
            }
            line.startsWith("```") -> {
                flush()
                val lang = line.removePrefix("```").trim()
                // This steps past the opening fence. Lines up to the next line whose trimmed text
                // starts with ``` are kept raw, with their indentation. An unclosed fence takes
                // every remaining line.
                i++
                val code = StringBuilder()
                while (i < lines.size && !lines[i].trim().startsWith("```")) {
                    code.append(lines[i]).append('\n'); i++
                }
                // trimEnd drops the newline added after the last code line. The shared i++ at the
                // bottom of the loop steps past the closing fence.
                out.add(MdBlock.Code(lang, code.toString().trimEnd()))
            }
            line.isEmpty() -> flush()
            RULE.matches(line) -> { flush(); out.add(MdBlock.Rule) }
            HEADING.matches(line) -> {
                flush()
                val m = HEADING.find(line)!!
                out.add(MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim()))
            }
            line.startsWith(">") -> {
                flush()
                // Every quote line becomes its own block, and all leading '>' characters are
                // removed, so ">> text" flattens to one level.
                out.add(MdBlock.Quote(line.trimStart('>').trim()))
            }
            BULLET.matches(line) -> {
                flush()
                // Indent is measured on the untrimmed line at two characters per level, with a tab
                // counted as one character. Three spaces give 1.
                val indent = (raw.length - raw.trimStart().length) / 2
                val mm = BULLET.find(line)!!
                // 任务列表：复选框在渲染时自绘，文本去掉标记；普通列表无 checkbox
                var text = mm.groupValues[1].trim()
                // The checkbox marker must come right at the start of the item text. Lower and
                // upper case x both mean checked, and the marker is removed from the shown text.
                val cb: Boolean? = when {
                    text.startsWith("[ ]") ->
                        { text = text.removePrefix("[ ]").trim(); false }
                    text.startsWith("[x]") || text.startsWith("[X]") ->
                        { text = text.removePrefix("[x]").removePrefix("[X]").trim(); true }
                    else -> null
                }
                out.add(MdBlock.Bullet(indent, text, cb))
            }
            ORDERED.matches(line) -> {
                flush()
                val m = ORDERED.find(line)!!
                out.add(MdBlock.Ordered(m.groupValues[1], m.groupValues[2].trim()))
            }
            // 表格：当前行像表头且下一行是分隔行 → 解析为 Table
            line.startsWith("|") && i + 1 < lines.size &&
                lines[i + 1].trim().let { it.contains('-') && TABLE_SEP.matches(it) } -> {
                // A table is recognised when this line starts with "|" and the next trimmed line
                // is a separator containing a dash.
                flush()
                val header = splitTableRow(line)
                // Body rows are every following line that starts with "|". The loop peeks at i+1,
                // so i finishes on the last row and the loop's i++ moves past it.
                i++ // 跳过分隔行
                val rows = mutableListOf<List<String>>()
                while (i + 1 < lines.size && lines[i + 1].trim().startsWith("|")) {
                    i++
                    rows.add(splitTableRow(lines[i]))
                }
                out.add(MdBlock.Table(header, rows))
            }
            else -> {
                // Consecutive plain lines join into one paragraph with single spaces. Images
                // inside them are removed here.
                if (para.isNotEmpty()) para.append(' ')
                para.append(IMAGE.replace(line, ""))
            }
        }
        // Each branch leaves i on the last line it consumed, so this single increment moves to the
        // next unread line.
        i++
    }
    // This flushes a trailing paragraph that was not followed by a blank line.
    flush()
    return out
}

// ── 行内渲染 ───────────────────────────────────────────────────────────

@Composable
private fun inline(text: String, p: RalreZaPalette): AnnotatedString = remember(text, p) {
    // The result is remembered per text and palette, so a theme change rebuilds the styled string.
    // Recursion starts at depth 0 with no outer styles.
    buildAnnotatedString { appendTokens(this, text, p, emptyList(), 0) }
}

/** 解析行内 token（粗体 / 代码 / 链接 / 斜体 / 删除线），外层样式经 [outer] 下放，深度超过 4 层时按纯文本追加。 */
private fun appendTokens(
    builder: AnnotatedString.Builder,
    text: String,
    p: RalreZaPalette,
    outer: List<SpanStyle>,
    depth: Int,
) {
    // Each bold, strikethrough or italic nesting adds one to depth. Past four levels, the
    // remaining text is appended plain, keeping only the styles gathered so far.
    if (depth > 4) { appendWithStyles(builder, text, outer); return }
    fun add(s: String) = appendWithStyles(builder, s, outer)
    var lastEnd = 0
    // Matches are non-overlapping and come left to right. The text between them is appended with
    // the outer styles only.
    INLINE_TOKEN.findAll(text).forEach { mr ->
        if (mr.range.first > lastEnd) add(text.substring(lastEnd, mr.range.first))
        val tok = mr.value
        when {
            // 链接：http(s) 链接加 Url 注解，点击可跳转；其它只保留文字
            tok.startsWith("[") -> {
                // The label pattern excludes "]", so the first "](" always splits label from href.
                val sep = tok.indexOf("](")
                val label = tok.substring(1, sep)
                val href = tok.substring(sep + 2, tok.length - 1)
                if (href.startsWith("http://") || href.startsWith("https://")) {
                    // The start offset is recorded so the outer styles can cover the label after
                    // the link is popped. The label itself is not parsed for further tokens.
                    val start = builder.length
                    val token = builder.pushLink(
                        LinkAnnotation.Url(
                            href, TextLinkStyles(SpanStyle(color = p.primary, textDecoration = TextDecoration.Underline))
                        )
                    )
                    // Popping in finally closes the link annotation even if append throws.
                    try { builder.append(label) } finally { builder.pop(token) }
                    outer.forEach { builder.addStyle(it, start, builder.length) }
                } else add(label)
            }
            // 行内 code：等宽字体 + 主题色，外层样式下放
            tok.startsWith("`") -> {
                // The content inside the backticks is not parsed further, so "**" inside inline
                // code stays literal.
                val inner = tok.trim('`')
                appendWithStyles(
                    builder, inner,
                    outer + SpanStyle(color = p.primary, fontFamily = FontFamily.Monospace, background = p.primary.copy(alpha = 0.10f)),
                )
            }
            // 加粗
            tok.startsWith("**") || tok.startsWith("__") ->
                appendTokens(builder, tok.drop(2).dropLast(2), p, outer + SpanStyle(fontWeight = FontWeight.Bold), depth + 1)
            // 删除线
            tok.startsWith("~~") ->
                appendTokens(builder, tok.drop(2).dropLast(2), p, outer + SpanStyle(textDecoration = TextDecoration.LineThrough), depth + 1)
            // 斜体
            else ->
                appendTokens(builder, tok.drop(1).dropLast(1), p, outer + SpanStyle(fontStyle = FontStyle.Italic), depth + 1)
        }
        // The next gap starts right after this token.
        lastEnd = mr.range.last + 1
    }
    // Text after the last token, or the whole text if nothing matched, is appended with the outer
    // styles.
    if (lastEnd < text.length) add(text.substring(lastEnd))
}

/** 追加一段文字并把一组外层 [SpanStyle] 套到整段。 */
private fun appendWithStyles(builder: AnnotatedString.Builder, s: String, styles: List<SpanStyle>) {
    // Each style is added over exactly the range just appended. An empty styles list appends plain
    // text.
    val a = builder.length
    builder.append(s)
    styles.forEach { builder.addStyle(it, a, builder.length) }
}
