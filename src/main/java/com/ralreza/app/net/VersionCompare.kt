/*
 * Pulls a dotted numeric version out of text and orders two such versions part by part.
 */
package com.ralreza.app.net

// 从 tag/标题里挑版本串（如 "v0.9.0-branch1.2" → 取 1.2）。
// findAll 取最后一个匹配。
object VersionCompare {
    fun extract(s: String): List<Int> {
        // The last match wins: "r3 build 7" gives [7], and text without digits gives an empty
        // list.
        val cand = Regex("""\d+(\.\d+)*""").findAll(s).toList().lastOrNull() ?: return emptyList()
        // A part too large for Int becomes 0.
        return cand.value.split('.').map { it.toIntOrNull() ?: 0 }
    }

    fun compare(a: List<Int>, b: List<Int>): Int {
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // Missing parts count as 0, so [1,2] equals [1,2,0]; [1,3] against [1,10] returns -7.
            if (x != y) return x - y
        }
        return 0
    }
}
