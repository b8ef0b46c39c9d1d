/*
 * Keeps a set of pinned full names in its own SharedPreferences file. toggle reads the current
 * set, flips one entry and writes the whole set back.
 */
package com.ralreza.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 置顶仓集合（全名），SharedPreferences 持久化。
 */
class PinnedStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * When no set has been saved, this returns an empty set rather than null.
     */
    fun list(): Set<String> = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
    fun contains(fullName: String): Boolean = fullName in list()

    /** 翻转置顶态，返回切换后状态（true=已置顶）。 */
    fun toggle(fullName: String): Boolean {
        // Copied into a new mutable set because the set returned by getStringSet must not be
        // modified in place.
        val cur = list().toMutableSet()
        val now = if (fullName in cur) { cur.remove(fullName); false } else { cur.add(fullName); true }
        prefs.edit().putStringSet(KEY, cur).apply()
        return now
    }

    private companion object {
        const val PREF = "ralreza_pinned"
        const val KEY = "pinned"
    }
}
