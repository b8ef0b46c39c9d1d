/*
 * Streams a file into an OkHttp request in 256 KiB chunks and reports the cumulative and total
 * byte counts after each chunk, while contentType comes from the wrapped body and contentLength
 * from the file.
 */
package com.ralreza.app.net

import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** 计数的请求体：边写入 sink 边回调进度，并在写入总字节数 < 文件长 时抛异常。 */
internal class CountingRequestBody(
    private val fileBody: RequestBody,
    private val file: File,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = fileBody.contentType()
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // total is captured before reading, so the progress reports and the final check use that
        // length even if the file changes during streaming.
        val total = file.length()
        var written = 0L
        file.inputStream().use { fis ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = fis.read(buf)
                if (n < 0) break
                sink.write(buf, 0, n)
                written += n
                onProgress(written, total)
            }
            sink.flush()
        }
        // 实际写出的字节数少于声明的 Content-Length（file.length()）时视为失败
        if (written < total) {
            throw IOException("附件上传不完整：$written / $total")
        }
    }
}
