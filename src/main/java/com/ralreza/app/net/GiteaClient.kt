/*
 * Wraps the Gitea REST API v1 in blocking calls. Each public method builds its URL with api and
 * repoPath, makes a request through request or get, and runs it through send. send executes on one
 * of three OkHttp clients and maps HTTP, I/O and JSON failures to ApiException. List endpoints
 * loop through pages, and lookups that may be absent wrap send in orNull404 so a 404 becomes null.
 * Byte downloads carry the token only when tokenFor finds the target on the base address's host
 * and port, and JSON objects are mapped by toRepo, toRelease and toAsset.
 */
package com.ralreza.app.net

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 仓库根目录下的应用元数据文件（packageName、label）。 */
private const val META_FILE = "ralreza.json"
/**
 * Page size requested from every list endpoint; pages also uses it to spot the last page when the
 * server sends no X-Total-Count.
 */
private const val PAGE_LIMIT = 50
/**
 * Content type for every JSON request body built by toBody; OCTET_TYPE below is only used for the
 * uploaded attachment part.
 */
private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
private val OCTET_TYPE = "application/octet-stream".toMediaType()

/** Gitea REST 客户端：所有方法阻塞执行，失败抛出 [ApiException]。 */
class GiteaClient {
    // Default client for ordinary calls; probeHttp and uploadHttp are derived from it with
    // newBuilder and keep every setting they don't override.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // A LAN primary that is out of reach must fail fast so the backup address gets its turn.
    private val probeHttp = http.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    // Gitea stores the whole attachment before it answers, so a large APK needs a longer wait.
    private val uploadHttp = http.newBuilder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 探测主机，返回 Gitea 版本号。 */
    fun probe(url: String): String {
        // The version endpoint is called without a token on the short-timeout client; a missing or
        // JSON-null "version" comes back from str as "".
        val version = send(get(api(url, "/version"), null), probeHttp) { it.json().str("version") }
        // A 200 from some other web server is not a usable host.
        if (version.isBlank()) throw ApiException(ErrKind.OTHER, "该地址不是 Gitea 服务")
        return version
    }

    /** 校验令牌，返回令牌所属用户。 */
    fun verifyToken(url: String, token: String): GiteaUser =
        send(get(api(url, "/user"), token)) { r -> r.json().let { GiteaUser(it.str("login"), it.str("full_name")) } }

    /** 用账号密码（Basic 认证）创建访问令牌，返回令牌值。 */
    fun createToken(url: String, username: String, password: String, name: String, scopes: List<String>): String {
        // Token creation authenticates with Basic credentials instead of a token, so request gets
        // null and the Authorization header is set by hand; UTF-8 keeps non-ASCII passwords
        // intact.
        val body = JSONObject().put("name", name).put("scopes", JSONArray(scopes))
        val req = request(api(url, "/users/${seg(username)}/tokens"), null)
            .header("Authorization", Credentials.basic(username, password, Charsets.UTF_8))
            .post(body.toBody())
            .build()
        // The new token's value is read from the "sha1" field; str yields "" if the field is
        // absent.
        return send(req) { it.json().str("sha1") }
    }

    /** 判断错误是否为令牌名已被占用。 */
    fun isTokenNameConflict(e: ApiException): Boolean = e.message?.contains("has been used already") == true

    /** 当前账号可见的全部仓库（逐页拉取）。 */
    fun listRepos(url: String, token: String): List<GiteaRepo> =
        pages(url, token, "/user/repos", ::toRepo)

    /** 仓库的全部 Release，按 Gitea 的顺序（新的在前）。 */
    fun listReleases(url: String, token: String, owner: String, repo: String): List<GiteaRelease> =
        pages(url, token, repoPath(owner, repo, "/releases"), ::toRelease)

    /** 最新 Release；仓库没有 Release 时为 null。 */
    fun latestRelease(url: String, token: String, owner: String, repo: String): GiteaRelease? = orNull404 {
        // Only a 404, meaning the repository has no release, becomes null; every other error still
        // propagates.
        send(get(api(url, repoPath(owner, repo, "/releases/latest")), token)) { toRelease(it.json()) }
    }

    /** 仓库根目录的 README（优先 .md）；没有时为 null。 */
    fun getReadme(url: String, token: String, owner: String, repo: String): GiteaReadme? {
        // Gitea has no README endpoint, so the root listing is searched instead.
        val files = orNull404 {
            // Only entries whose type is "file" (entries with no type count as files) and whose
            // name starts with README in any case are kept; a 404 on the listing makes the whole
            // method return null.
            send(get(api(url, repoPath(owner, repo, "/contents")), token)) { r ->
                val arr = JSONArray(r.text())
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .filter { it.optString("type", "file") == "file" && it.str("name").startsWith("README", ignoreCase = true) }
            }
        } ?: return null
        // Example: with README.txt and readme.MD both present, readme.MD wins; with only
        // README.txt it is used; an empty match list returns null.
        val f = files.firstOrNull { it.str("name").endsWith(".md", ignoreCase = true) } ?: files.firstOrNull() ?: return null
        // A blank path falls back to the name, which for a root entry points at the same file.
        val path = f.str("path").ifBlank { f.str("name") }
        // The content is fetched with getRawFile and decoded as UTF-8; a failure at this step
        // throws instead of returning null.
        return GiteaReadme(f.str("name"), path, getRawFile(url, token, owner, repo, path).toString(Charsets.UTF_8))
    }

    /** 读取一个绝对地址（如 README 里的外链图片）；令牌只发给 [url] 所在的主机。 */
    fun fetchUrlBytes(ref: String, url: String, token: String): ByteArray =
        send(get(ref, tokenFor(url, ref, token))) { it.body!!.bytes() }

    /** 读取仓库中的一个文件（原始字节）。 */
    fun getRawFile(url: String, token: String, owner: String, repo: String, path: String): ByteArray =
        send(get(api(url, repoPath(owner, repo, "/raw/" + filePath(path))), token)) { it.body!!.bytes() }

    /** 仓库头像，缓存到 [cacheDir]；仓库没有头像时为 null。 */
    fun getRepoIconFile(url: String, token: String, owner: String, repo: String, avatarUrl: String, cacheDir: File): File? {
        // A blank avatar URL returns null without any request.
        if (avatarUrl.isBlank()) return null
        // The URL's hash is in the name, so a changed avatar becomes a new file rather than a stale hit.
        val file = File(cacheDir, "${owner}_${repo}_${Integer.toHexString(avatarUrl.hashCode())}")
        // Any file with a nonzero length counts as cached; a missing or empty file (length 0) is
        // fetched again.
        if (file.length() > 0) return file
        // resolve makes a relative avatar path absolute against the base address; the token only
        // goes along if the result is on the same host and port.
        val target = resolve(url, avatarUrl)
        val bytes = send(get(target, tokenFor(url, target, token))) { it.body!!.bytes() }
        // The directory is created before writing, so a missing cache directory does not make
        // writeBytes fail.
        cacheDir.mkdirs()
        file.writeBytes(bytes)
        return file
    }

    /** 读取仓库的应用元数据；缺失或无法读取时为 null。 */
    fun getAppMeta(url: String, token: String, owner: String, repo: String): JSONObject? =
        // The caller has no catch, so every failure (missing file, bad JSON, network) becomes null.
        runCatching { send(get(api(url, repoPath(owner, repo, "/raw/$META_FILE")), token)) { it.json() } }.getOrNull()

    /** 写入或更新应用元数据文件；内容未变时不提交。 */
    fun ensureAppMeta(url: String, token: String, owner: String, repo: String, packageName: String, label: String) {
        // The same contents-API URL serves both the read and the write below.
        val target = api(url, repoPath(owner, repo, "/contents/$META_FILE"))
        // current is the contents entry for the file, or null when the file doesn't exist yet;
        // that null also selects POST below.
        val current = orNull404 { send(get(target, token)) { it.json() } }
        // The stored JSON is base64 in "content"; if decoding or parsing fails, old is null and
        // the file is rewritten.
        val old = current?.let { runCatching { JSONObject(it.str("content").decodeBase64()!!.utf8()) }.getOrNull() }
        // Nothing is committed when both fields already match, so repeated calls don't pile up
        // commits.
        if (old != null && old.str("packageName") == packageName && old.str("label") == label) return
        // toString(2) pretty-prints the file with two-space indentation.
        val text = JSONObject().put("packageName", packageName).put("label", label).toString(2)
        val body = JSONObject().put("content", text.encodeUtf8().base64()).put("message", "更新应用元数据")
        // Gitea creates a file with POST and replaces one with PUT, which needs the current blob sha.
        val req = if (current == null) request(target, token).post(body.toBody())
        else request(target, token).put(body.put("sha", current.str("sha")).toBody())
        // The response body is not needed, but send still throws on any non-2xx status.
        send(req.build()) { }
    }

    /** 在当前账号下创建仓库。 */
    fun createRepo(url: String, token: String, name: String, description: String, private: Boolean): GiteaRepo {
        // The new repository's name, description and visibility go in one JSON body; the created
        // repository is mapped from the response.
        val body = JSONObject().put("name", name).put("description", description).put("private", private)
        return send(request(api(url, "/user/repos"), token).post(body.toBody()).build()) { toRepo(it.json()) }
    }

    /** 创建 Release（tag 不存在时由 Gitea 在默认分支上创建）。 */
    fun createRelease(url: String, token: String, owner: String, repo: String, tagName: String, title: String, body: String): GiteaRelease {
        // Gitea's field names: tag_name for the tag, name for the title and body for the release
        // notes.
        val json = JSONObject().put("tag_name", tagName).put("name", title).put("body", body)
        val req = request(api(url, repoPath(owner, repo, "/releases")), token).post(json.toBody()).build()
        return send(req) { toRelease(it.json()) }
    }

    /** 删除 Release（git tag 保留）。 */
    fun deleteRelease(url: String, token: String, owner: String, repo: String, releaseId: Long) {
        // The release is addressed by its numeric id; the empty reader only discards a successful
        // response.
        send(request(api(url, repoPath(owner, repo, "/releases/$releaseId")), token).delete().build()) { }
    }

    /** 查询 tag；不存在时为 null。 */
    fun getTag(url: String, token: String, owner: String, repo: String, tag: String): JSONObject? = orNull404 {
        // filePath encodes each part of the tag separately, so a tag containing "/" keeps its
        // slashes while each part is percent-encoded.
        send(get(api(url, repoPath(owner, repo, "/tags/" + filePath(tag))), token)) { it.json() }
    }

    /** 上传 Release 附件；[onCall] 在执行前拿到 Call，便于取消。 */
    fun uploadAsset(
        url: String, token: String, owner: String, repo: String, releaseId: Long, file: File,
        onProgress: (Long, Long) -> Unit, onCall: (Call) -> Unit = NoOpCallAction,
    ): GiteaAsset {
        // The file's request body is wrapped together with the file and onProgress, so upload
        // progress goes to the caller.
        val part = CountingRequestBody(file.asRequestBody(OCTET_TYPE), file, onProgress)
        // A multipart form with a single part named "attachment" carrying the file name.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("attachment", file.name, part)
            .build()
        // The file name is also sent as the name query parameter, encoded by seg so spaces become
        // %20.
        val target = api(url, repoPath(owner, repo, "/releases/$releaseId/assets?name=${seg(file.name)}"))
        // uploadHttp supplies the longer write and read timeouts, and onCall receives the Call
        // before it runs so the caller can cancel it mid-upload.
        return send(request(target, token).post(body).build(), uploadHttp, onCall) { toAsset(it.json()) }
    }

    /** 下载 Release 附件到 [dest]，进度为（已收，总数；未知时 0）。 */
    fun downloadAsset(
        url: String, token: String, owner: String, repo: String, releaseId: Long, assetId: Long,
        dest: File, onProgress: (Long, Long) -> Unit,
    ) {
        // browser_download_url is built from the server's ROOT_URL, which may be a host this address
        // doesn't reach (LAN vs DDNS); the attachment's uuid route on the address in use always is.
        val link = send(get(api(url, repoPath(owner, repo, "/releases/$releaseId/assets/$assetId")), token)) {
            // The asset's metadata is fetched first only to work out the download link.
            val asset = it.json()
            // The base URL's trailing slashes are trimmed so the join never has a doubled slash; a
            // blank uuid falls back to browser_download_url.
            asset.str("uuid").takeIf(String::isNotBlank)?.let { uuid -> "${url.trimEnd('/')}/attachments/$uuid" }
                ?: asset.str("browser_download_url")
        }
        // A relative link is made absolute; if the base address doesn't parse, the link is used as
        // given.
        val target = resolve(url, link)
        // The token goes along only when the link's host and port match the base address.
        send(get(target, tokenFor(url, target, token))) { r ->
            val body = r.body!!
            // contentLength is -1 when the server sends no length, so it is reported as 0.
            val total = body.contentLength().coerceAtLeast(0)
            var received = 0L
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at the end of the stream; any non-negative count is
                        // written and added to received.
                        if (n < 0) break
                        out.write(buf, 0, n)
                        received += n
                        // Progress is reported after each read, so the number of callbacks depends
                        // on how the stream splits the data, not only on the 64 KiB buffer.
                        onProgress(received, total)
                    }
                }
            }
        }
    }

    /** 执行请求并读取响应；HTTP、网络与解析错误都转为 [ApiException]。 */
    private fun <T> send(
        req: Request, client: OkHttpClient = http, onCall: (Call) -> Unit = NoOpCallAction, read: (Response) -> T,
    ): T {
        // The call comes from the chosen client, so callers pick the timeouts by passing http,
        // probeHttp or uploadHttp.
        val call = client.newCall(req)
        // Handed out before execute() so the caller can cancel a call while it runs.
        onCall(call)
        return try {
            // use closes the response on every path, including when read throws.
            call.execute().use { r ->
                if (!r.isSuccessful) throw httpError(r.code, r.body?.string().orEmpty())
                // read runs inside use, so it must consume the body before send returns; anything
                // that keeps the Response or its stream would find it closed.
                read(r)
            }
        } catch (e: IOException) {
            // I/O failures from execute and from reading the body inside read are both mapped by
            // netError.
            throw netError(e)
        } catch (e: JSONException) {
            // Parse errors in read are reported without the parser's detail.
            throw ApiException(ErrKind.OTHER, "服务器返回的数据无法解析")
        }
    }

    /** 逐页拉取列表，直到空页、取满 X-Total-Count，或（无总数时）不满一页。 */
    private fun <T> pages(url: String, token: String, path: String, map: (JSONObject) -> T): List<T> {
        val out = mutableListOf<T>()
        // Gitea numbers pages from 1.
        var page = 1
        while (true) {
            // The post-increment sends the current page number and moves to the next;
            // X-Total-Count becomes null if it is missing or not a number.
            val (items, total) = send(get(api(url, "$path?page=${page++}&limit=$PAGE_LIMIT"), token)) { r ->
                val arr = JSONArray(r.text())
                (0 until arr.length()).map { map(arr.getJSONObject(it)) } to r.header("X-Total-Count")?.toIntOrNull()
            }
            // Example: with total 120 and limit 50, pages of 50, 50 and 20 arrive and the loop
            // stops when out reaches 120; with no total, a 20-item page ends it, while a full last
            // page costs one more empty request.
            out += items
            // The server may cap limit below ours, so a known total beats the page size.
            if (items.isEmpty() || (total != null && out.size >= total) || (total == null && items.size < PAGE_LIMIT)) return out
        }
    }

    /** HTTP 状态码转为 [ApiException]，保留服务器的 message。 */
    private fun httpError(code: Int, body: String): ApiException {
        // Callers read Gitea's own text (e.g. the token-name conflict), so it stays in the message.
        val server = runCatching { JSONObject(body).str("message") }.getOrDefault("")
        // 401, 403 and 404 match exactly, every status of 500 or more counts as SERVER, and the
        // rest (such as 400, 409, 422) fall to OTHER.
        val (kind, text) = when {
            code == 401 -> ErrKind.AUTH to "认证失败：令牌或密码无效"
            code == 403 -> ErrKind.FORBIDDEN to "无权限"
            code == 404 -> ErrKind.NOT_FOUND to "资源不存在"
            code >= 500 -> ErrKind.SERVER to "服务器错误 (HTTP $code)"
            else -> ErrKind.OTHER to "请求失败 (HTTP $code)"
        }
        // Example: a 422 whose body is {"message":"x"} gives "请求失败 (HTTP 422)：x"; a body that
        // isn't JSON or has no message gives only the fixed text.
        return ApiException(kind, if (server.isBlank()) text else "$text：$server")
    }

    /** 网络异常转为 [ApiException]。 */
    private fun netError(e: IOException): ApiException = when {
        // Certificate failures arrive wrapped in SSLHandshakeException, so the cause chain is searched.
        generateSequence<Throwable>(e) { it.cause }.any { it is SSLException || it is GeneralSecurityException } ->
            ApiException(ErrKind.TLS, "TLS 握手失败（仅支持系统信任证书）")
        // The TLS check above runs first, so only failures with no SSL or security exception in
        // their cause chain reach these cases.
        e is UnknownHostException -> ApiException(ErrKind.CONNECTION, "无法连接主机：域名无法解析")
        // SocketTimeoutException is a subclass, so connect and read timeouts land here, as does an
        // expired call timeout on probeHttp.
        e is InterruptedIOException -> ApiException(ErrKind.CONNECTION, "连接超时")
        e is ConnectException -> ApiException(ErrKind.CONNECTION, "无法连接主机")
        else -> ApiException(ErrKind.CONNECTION, "网络错误：${e.message ?: e.javaClass.simpleName}")
    }

    // Only NOT_FOUND becomes null; other ApiException kinds are rethrown unchanged and any other
    // exception passes straight through.
    private fun <T> orNull404(block: () -> T): T? = try {
        block()
    } catch (e: ApiException) {
        if (e.kind == ErrKind.NOT_FOUND) null else throw e
    }

    private fun request(u: String, token: String?): Request.Builder {
        // An address that doesn't parse as an http or https URL fails here, before any network
        // access.
        val parsed = u.toHttpUrlOrNull() ?: throw ApiException(ErrKind.OTHER, "地址格式无效")
        // Gitea's "token <value>" scheme; with a null token no header is added, which lets
        // createToken set Basic auth instead.
        return Request.Builder().url(parsed).apply { if (token != null) header("Authorization", "token $token") }
    }

    private fun get(u: String, token: String?): Request = request(u, token).build()

    // Trailing slashes are trimmed so a base with or without a final "/" gives the same API root,
    // e.g. base + "/api/v1/version".
    private fun api(url: String, path: String) = url.trimEnd('/') + "/api/v1" + path

    // Owner and repository are each encoded as a single path segment.
    private fun repoPath(owner: String, repo: String, tail: String) = "/repos/${seg(owner)}/${seg(repo)}$tail"

    // An absolute target resolves to itself; when the base can't be parsed or the target can't be
    // resolved, the target is returned as given.
    private fun resolve(url: String, target: String): String =
        url.toHttpUrlOrNull()?.resolve(target)?.toString() ?: target

    // The token goes only to the server it belongs to, never to a foreign avatar or download host.
    private fun tokenFor(url: String, target: String, token: String): String? {
        val a = url.toHttpUrlOrNull()
        val b = target.toHttpUrlOrNull()
        // Example: a target on the same host but port 443 while the base uses 3000 gets no token;
        // if either URL fails to parse, the result is null.
        return token.takeIf { a != null && b != null && a.host == b.host && a.port == b.port }
    }
}

/**
 * URLEncoder uses form encoding, which turns spaces into "+", so they are rewritten to %20; it
 * also encodes "/", so a name can't add path levels.
 */
private fun seg(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/**
 * Leading and trailing slashes are dropped and each part is encoded, e.g. "/docs/a b.md" becomes
 * "docs/a%20b.md".
 */
private fun filePath(path: String): String = path.trim('/').split('/').joinToString("/") { seg(it) }

/**
 * optString alone would return the text "null" for a JSON null, so isNull is checked first; a
 * missing key also gives "".
 */
private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

private fun JSONObject.toBody(): RequestBody = toString().toRequestBody(JSON_TYPE)

/**
 * string() reads the whole body into memory, and a body can be read only once.
 */
private fun Response.text(): String = body!!.string()

private fun Response.json(): JSONObject = JSONObject(text())

/**
 * optLong gives 0 for a missing id or size.
 */
private fun toAsset(o: JSONObject) = GiteaAsset(o.optLong("id"), o.str("name"), o.optLong("size"))

/**
 * A repository without an owner object gets an empty owner login.
 */
private fun toRepo(o: JSONObject) = GiteaRepo(
    o.optLong("id"), o.str("name"), o.str("full_name"), o.optJSONObject("owner")?.str("login").orEmpty(),
    o.str("description"), o.optBoolean("private"), o.str("updated_at"), o.str("avatar_url"),
)

private fun toRelease(o: JSONObject): GiteaRelease {
    // A release with no assets array gets an empty asset list rather than failing.
    val assets = o.optJSONArray("assets") ?: JSONArray()
    return GiteaRelease(
        o.optLong("id"), o.str("tag_name"), o.str("name"), o.str("body"), o.str("created_at"),
        (0 until assets.length()).map { toAsset(assets.getJSONObject(it)) },
    )
}
