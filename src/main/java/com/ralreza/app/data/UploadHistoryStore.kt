/*
 * Keeps a newest-first log of upload attempts, capped at MAX, as one JSON array under the
 * "records" key. add reads the whole list, inserts the new record at the front, trims it and
 * rewrites the array. clear writes an empty array. list decodes entries with opt getters, so a
 * missing field becomes an empty string, 0 or false.
 */
package com.ralreza.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 上传历史（最近 [MAX] 条，最新在前）。
 * 存一处 JSON 数组到专用 SharedPreferences（ralreza_upload_history）。
 */
class UploadHistoryStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("ralreza_upload_history", Context.MODE_PRIVATE)

    data class Record(
        val fileName: String,
        val appLabel: String,
        val packageName: String,
        val versionName: String,
        val tag: String,
        val repoFullName: String,
        val sizeBytes: Long,
        val timeMs: Long,
        val success: Boolean,
        val message: String,
    )

    fun list(): List<Record> {
        val raw = prefs.getString("records", null) ?: return emptyList()
        // Unparseable JSON makes the whole history read as empty rather than throwing, so the next
        // add replaces it with a one-element list.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Record(
                    fileName = o.optString("file"),
                    appLabel = o.optString("label"),
                    packageName = o.optString("pkg"),
                    versionName = o.optString("version"),
                    tag = o.optString("tag"),
                    repoFullName = o.optString("repo"),
                    sizeBytes = o.optLong("size"),
                    timeMs = o.optLong("at"),
                    success = o.optBoolean("ok"),
                    message = o.optString("msg"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun add(record: Record) {
        val list = list().toMutableList().apply { add(0, record) }
        // Trims in place past index MAX - 1; with 30 stored, adding makes 31 and drops the oldest,
        // at index 30.
        if (list.size > MAX) list.subList(MAX, list.size).clear()
        save(list)
    }

    fun clear() = save(emptyList())

    private fun save(list: List<Record>) {
        val arr = JSONArray()
        for (r in list) {
            arr.put(JSONObject().apply {
                put("file", r.fileName)
                put("label", r.appLabel)
                put("pkg", r.packageName)
                put("version", r.versionName)
                put("tag", r.tag)
                put("repo", r.repoFullName)
                put("size", r.sizeBytes)
                put("at", r.timeMs)
                put("ok", r.success)
                put("msg", r.message)
            })
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate list() already sees the new array.
        prefs.edit().putString("records", arr.toString()).apply()
    }

    private companion object {
        /**
         * Upper bound on kept records; lowering it trims older entries on the next add.
         */
        const val MAX = 30
    }
}
