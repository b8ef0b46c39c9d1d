package com.ralreza.app.ui.components

/**
 * Sealed, so an exhaustive when over MdBlock must handle every block kind listed here.
 */
internal sealed interface MdBlock {
    data class Heading(
        val level: Int,
        val text: String,
    ) : MdBlock

    data class Paragraph(
        val text: String,
    ) : MdBlock

    data class Code(
        val lang: String,
        val code: String,
    ) : MdBlock

    data class Bullet(
        val indent: Int,
        val text: String,
        // null = not a checkbox, true = [x], false = [ ].
        val checkbox: Boolean?,
    ) : MdBlock

    data class Ordered(
        val number: String,
        val text: String,
    ) : MdBlock

    data class Quote(
        val text: String,
    ) : MdBlock

    data class Table(
        val header: List<String>,
        val rows: List<List<String>>,
    ) : MdBlock

    /**
     * Rule holds no data, so one shared object stands for every rule.
     */
    data object Rule : MdBlock

    // A line that is only an image ![alt](url): a CI badge, a preview image, etc.
    data class Image(
        val alt: String,
        val url: String,
    ) : MdBlock
}
