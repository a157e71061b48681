/*
 * Stands in for Google Drive's v3 REST API on www.googleapis.com, as the Drive client library calls it: files.list
 * (q, orderBy, pageSize, pageToken), files.create (folders and other metadata, and uploadType=multipart or media
 * uploads), files.update (metadata and uploads), files.delete and files.get (metadata, or alt=media for the content,
 * also at /download/drive/v3/files, with Range). Each signed-in account has its own drive, kept in memory while the server runs; md5Checksum, size,
 * modifiedTime, parents and appProperties come from what was stored. A request without an access token of the sign-in
 * stand-in (com.brivonor.stubs.signin) gets 401, as Drive answers.
 */
package com.brivonor.stubs.server

import com.brivonor.stubs.signin.GoogleSignInStandIn
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal class DriveService {

    private class DriveFile(
        val id: String,
        var name: String,
        var mimeType: String,
        var parents: List<String>,
        var appProperties: Map<String, String>,
        var content: ByteArray?,
        val createdTime: Long,
        var modifiedTime: Long
    )

    private class Drive(val rootId: String) {
        val files = mutableListOf<DriveFile>()
    }

    private class DriveError(val code: Int, override val message: String, val reason: String) : Exception(message)

    private val drives = HashMap<String, Drive>()
    private var lastTime = 0L

    fun handle(request: StandInRequest) {
        val token = request.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val account = GoogleSignInStandIn.accountOf(token)
        if (account == null) {
            val message = if (token == null) {
                "Request is missing required authentication credential. Expected OAuth 2 access token, login cookie " +
                    "or other valid authentication credential."
            } else {
                "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other " +
                    "valid authentication credential."
            }
            respondError(request, DriveError(401, message, if (token == null) "required" else "authError"),
                mapOf("WWW-Authenticate" to "Bearer realm=\"https://accounts.google.com/\""))
            return
        }
        val body = request.body()
        try {
            synchronized(this) {
                val drive = drives.getOrPut(account) { Drive(newId()) }
                route(request, drive, body)
            }
        } catch (e: DriveError) {
            respondError(request, e)
        }
    }

    private fun route(request: StandInRequest, drive: Drive, body: ByteArray) {
        val path = request.path
        val fileId = path.removePrefix("/download").removePrefix("/upload").removePrefix("/drive/v3/files/")
            .takeIf { it != path && it.isNotEmpty() && !it.contains('/') }
        when {
            path == "/drive/v3/files" && request.method == "GET" -> list(request, drive)
            path == "/drive/v3/files" && request.method == "POST" -> {
                val file = create(drive, metadata(body), null, null)
                request.respondJson(200, json(file).toString())
            }
            path == "/upload/drive/v3/files" && request.method == "POST" -> {
                val (metadata, media) = upload(request, body)
                request.respondJson(200, json(create(drive, metadata, media.first, media.second)).toString())
            }
            fileId != null && path.startsWith("/upload/") && request.method in listOf("PATCH", "PUT") -> {
                val (metadata, media) = upload(request, body)
                request.respondJson(200, json(update(drive, find(drive, fileId), metadata, media.first, media.second)).toString())
            }
            fileId != null && request.method == "PATCH" -> {
                request.respondJson(200, json(update(drive, find(drive, fileId), metadata(body), null, null)).toString())
            }
            fileId != null && request.method == "GET" || fileId != null && request.method == "HEAD" -> {
                val file = find(drive, fileId!!)
                if (request.query["alt"] == "media") {
                    val content = file.content
                        ?: throw DriveError(403, "Only files with binary content can be downloaded.", "fileNotDownloadable")
                    request.respondMedia(file.mimeType, content)
                } else {
                    // All fields are returned here whatever the fields parameter asks for, while
                    // Drive's files.get gives only kind, id, name and mimeType by default.
                    request.respondJson(200, json(file).toString())
                }
            }
            fileId != null && request.method == "DELETE" -> {
                delete(drive, find(drive, fileId))
                request.respond(204, null, ByteArray(0))
            }
            else -> throw DriveError(404, "Not Found", "notFound")
        }
    }

    private fun list(request: StandInRequest, drive: Drive) {
        val query = request.query["q"]?.takeIf { it.isNotBlank() }?.let { DriveQuery(it, drive.rootId) }
        var files = drive.files.filter { query == null || query.matches(it.name, it.mimeType, it.parents) }
        request.query["orderBy"]?.takeIf { it.isNotBlank() }?.let { orderBy ->
            val comparators = orderBy.split(',').map { key ->
                val parts = key.trim().split(Regex("\\s+"))
                // Only these four keys are known here, and Drive's other keys, such as
                // quotaBytesUsed, starred, recency or viewedByMeTime, give 400 in this stub.
                val comparator: Comparator<DriveFile> = when (parts[0]) {
                    "modifiedTime" -> compareBy { it.modifiedTime }
                    "createdTime" -> compareBy { it.createdTime }
                    "name" -> compareBy { it.name }
                    "folder" -> compareBy { it.mimeType != FOLDER }
                    else -> throw DriveError(400, "Invalid Value", "invalid")
                }
                if (parts.getOrNull(1).equals("desc", ignoreCase = true)) comparator.reversed() else comparator
            }
            files = files.sortedWith(comparators.reduce { a, b -> a.then(b) })
        }
        val pageSize = (request.query["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        // The page token here is the offset of the page's first file, unlike Drive's opaque
        // tokens, so a token kept across changes to the drive can skip or repeat files.
        val start = request.query["pageToken"]?.takeIf { it.isNotEmpty() }?.let {
            it.toIntOrNull() ?: throw DriveError(400, "Invalid Value", "invalid")
        } ?: 0
        val page = files.drop(start).take(pageSize)
        val result = JsonObject()
        result.addProperty("kind", "drive#fileList")
        if (start + pageSize < files.size) result.addProperty("nextPageToken", (start + pageSize).toString())
        result.addProperty("incompleteSearch", false)
        // Each file is given with all its fields and the fields parameter is ignored, unlike
        // Drive, which without fields lists only kind, id, name and mimeType.
        result.add("files", JsonArray().apply { page.forEach { add(json(it)) } })
        request.respondJson(200, result.toString())
    }

    private fun create(drive: Drive, metadata: JsonObject, media: ByteArray?, mediaType: String?): DriveFile {
        val now = now()
        // Any number of parents is kept here, while Drive lets a file have only one.
        val parents = metadata.getAsJsonArray("parents")?.map { resolve(drive, it.asString) } ?: listOf(drive.rootId)
        parents.filter { it != drive.rootId }.forEach { find(drive, it) }
        val file = DriveFile(
            id = newId(),
            name = metadata.get("name")?.asString ?: "Untitled",
            mimeType = metadata.get("mimeType")?.asString ?: mediaType ?: "application/octet-stream",
            parents = parents,
            appProperties = mergeProperties(emptyMap(), metadata.getAsJsonObject("appProperties")),
            content = media ?: if (metadata.get("mimeType")?.asString == FOLDER) null else ByteArray(0),
            createdTime = now,
            modifiedTime = now
        )
        drive.files.add(file)
        return file
    }

    private fun update(drive: Drive, file: DriveFile, metadata: JsonObject, media: ByteArray?, mediaType: String?): DriveFile {
        // Only name, mimeType, appProperties and the media change a file here; other writable
        // fields such as trashed or description, and the addParents and removeParents parameters,
        // are ignored, unlike Drive.
        metadata.get("name")?.let { file.name = it.asString }
        metadata.get("mimeType")?.let { file.mimeType = it.asString }
        file.appProperties = mergeProperties(file.appProperties, metadata.getAsJsonObject("appProperties"))
        if (media != null) {
            file.content = media
            if (metadata.get("mimeType") == null && mediaType != null) file.mimeType = mediaType
        }
        file.modifiedTime = now()
        return file
    }

    /** Deletes [file] for good, and with a folder everything in it. */
    private fun delete(drive: Drive, file: DriveFile) {
        drive.files.remove(file)
        drive.files.filter { file.id in it.parents }.forEach { delete(drive, it) }
    }

    /** Splits an upload into its metadata and its media (bytes and content type), by its uploadType. */
    private fun upload(request: StandInRequest, body: ByteArray): Pair<JsonObject, Pair<ByteArray, String?>> {
        val contentType = request.header("Content-Type")
        // uploadType=resumable, which Drive accepts, gets 400 here.
        return when (request.query["uploadType"]) {
            "media" -> JsonObject() to (body to contentType)
            "multipart" -> {
                val boundary = contentType?.split(';')?.map { it.trim() }
                    ?.firstOrNull { it.startsWith("boundary=") }?.removePrefix("boundary=")?.trim('"')
                    ?: throw DriveError(400, "Missing multipart boundary", "badContent")
                val parts = multipartParts(body, boundary)
                if (parts.size != 2) throw DriveError(400, "A multipart upload has a metadata part and a media part", "badContent")
                metadata(parts[0].second) to (parts[1].second to parts[1].first["content-type"])
            }
            else -> throw DriveError(400, "Invalid upload type: ${request.query["uploadType"]}", "invalid")
        }
    }

    /** The parts of a multipart body: each part's headers (lower-case names) and its bytes. */
    private fun multipartParts(body: ByteArray, boundary: String): List<Pair<Map<String, String>, ByteArray>> {
        val delimiter = "--$boundary".toByteArray()
        val starts = mutableListOf<Int>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            starts.add(at)
            at = indexOf(body, delimiter, at + delimiter.size)
        }
        return starts.zipWithNext().map { (from, to) ->
            val partStart = from + delimiter.size + 2 // after the delimiter's CRLF
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
            val headers = String(body, partStart, headerEnd - partStart).split("\r\n").filter { it.contains(':') }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            headers to body.copyOfRange(headerEnd + 4, to - 2) // the CRLF before the next delimiter isn't content
        }
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..bytes.size - pattern.size) {
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun metadata(bytes: ByteArray): JsonObject =
        if (bytes.isEmpty()) JsonObject() else runCatching { JsonParser.parseString(String(bytes)).asJsonObject }
            .getOrElse { throw DriveError(400, "Invalid JSON payload received.", "parseError") }

    /** Drive keeps the appProperties it had, sets those given, and drops those given as null. */
    private fun mergeProperties(current: Map<String, String>, given: JsonObject?): Map<String, String> {
        val merged = current.toMutableMap()
        given?.entrySet()?.forEach { (key, value) ->
            if (value.isJsonNull) merged.remove(key) else merged[key] = value.asString
        }
        return merged
    }

    private fun find(drive: Drive, id: String): DriveFile =
        drive.files.firstOrNull { it.id == id } ?: throw DriveError(404, "File not found: $id.", "notFound")

    private fun resolve(drive: Drive, id: String) = if (id == "root") drive.rootId else id

    private fun json(file: DriveFile) = JsonObject().apply {
        addProperty("kind", "drive#file")
        addProperty("id", file.id)
        addProperty("name", file.name)
        addProperty("mimeType", file.mimeType)
        add("parents", JsonArray().apply { file.parents.forEach { add(it) } })
        if (file.appProperties.isNotEmpty()) {
            add("appProperties", JsonObject().apply { file.appProperties.forEach { (k, v) -> addProperty(k, v) } })
        }
        file.content?.let { content ->
            addProperty("md5Checksum", MessageDigest.getInstance("MD5").digest(content).joinToString("") { "%02x".format(it) })
            addProperty("size", content.size.toString())
        }
        // Always false here, since deletion is permanent and there is no trash as in Drive.
        addProperty("trashed", false)
        addProperty("createdTime", time(file.createdTime))
        addProperty("modifiedTime", time(file.modifiedTime))
    }

    private fun respondError(request: StandInRequest, error: DriveError, headers: Map<String, String> = emptyMap()) {
        val status = when (error.code) {
            400 -> "INVALID_ARGUMENT"; 401 -> "UNAUTHENTICATED"; 403 -> "PERMISSION_DENIED"; else -> "NOT_FOUND"
        }
        val body = JsonObject().apply {
            add("error", JsonObject().apply {
                addProperty("code", error.code)
                addProperty("message", error.message)
                add("errors", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("message", error.message)
                        addProperty("domain", "global")
                        addProperty("reason", error.reason)
                    })
                })
                addProperty("status", status)
            })
        }
        request.respond(error.code, "application/json; charset=UTF-8", body.toString().toByteArray(), headers)
    }

    /** The clock, made to move on between two changes in the same millisecond so that modifiedTime orders them. */
    private fun now(): Long {
        lastTime = maxOf(System.currentTimeMillis(), lastTime + 1)
        return lastTime
    }

    private fun time(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))

    private fun newId() = "1" + UUID.randomUUID().toString().replace("-", "")

    /**
     * A Drive search query (the `q` parameter): comparisons of name, mimeType and trashed with =, != or contains,
     * `'id' in parents`, joined by and, or, not and parentheses.
     */
    private class DriveQuery(text: String, private val rootId: String) {
        private class Token(val text: String, val quoted: Boolean)
        private class Fields(val name: String, val mimeType: String, val parents: List<String>)

        private val tokens = tokenize(text)
        private var pos = 0
        private val predicate: (Fields) -> Boolean = parseOr().also { if (pos != tokens.size) invalid() }

        fun matches(name: String, mimeType: String, parents: List<String>) = predicate(Fields(name, mimeType, parents))

        private fun parseOr(): (Fields) -> Boolean {
            var left = parseAnd()
            while (peekWord("or")) {
                pos++
                val a = left; val b = parseAnd()
                left = { a(it) || b(it) }
            }
            return left
        }

        private fun parseAnd(): (Fields) -> Boolean {
            var left = parseUnary()
            while (peekWord("and")) {
                pos++
                val a = left; val b = parseUnary()
                left = { a(it) && b(it) }
            }
            return left
        }

        private fun parseUnary(): (Fields) -> Boolean {
            if (peekWord("not")) {
                pos++
                val inner = parseUnary()
                return { !inner(it) }
            }
            if (peek()?.let { !it.quoted && it.text == "(" } == true) {
                pos++
                val inner = parseOr()
                if (next().text != ")") invalid()
                return inner
            }
            val first = next()
            val operator = next()
            if (first.quoted) {
                // 'id' in parents
                if (operator.text != "in" || next().text != "parents") invalid()
                val id = if (first.text == "root") rootId else first.text
                return { id in it.parents }
            }
            val value = next()
            // Only name, mimeType, trashed and parents can be queried here, and Drive's other
            // terms, such as modifiedTime, fullText, starred or appProperties has, give 400.
            return when (first.text) {
                "name" -> compare(operator.text, value) { it.name }
                "mimeType" -> compare(operator.text, value) { it.mimeType }
                "trashed" -> {
                    // Deleted files are gone for good here, so every file is untrashed.
                    val wanted = value.text.toBooleanStrictOrNull() ?: invalid()
                    when (operator.text) { "=" -> { _ -> !wanted }; "!=" -> { _ -> wanted }; else -> invalid() }
                }
                else -> invalid()
            }
        }

        private fun compare(operator: String, value: Token, field: (Fields) -> String): (Fields) -> Boolean {
            if (!value.quoted) invalid()
            return when (operator) {
                "=" -> { f -> field(f) == value.text }
                "!=" -> { f -> field(f) != value.text }
                "contains" -> { f -> field(f).contains(value.text, ignoreCase = true) }
                else -> invalid()
            }
        }

        private fun peek() = tokens.getOrNull(pos)
        private fun peekWord(word: String) = peek()?.let { !it.quoted && it.text.equals(word, ignoreCase = true) } == true
        private fun next() = tokens.getOrNull(pos++) ?: invalid()
        private fun invalid(): Nothing = throw DriveError(400, "Invalid Value", "invalid")

        private fun tokenize(text: String): List<Token> {
            val result = mutableListOf<Token>()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c.isWhitespace() -> i++
                    c == '(' || c == ')' || c == '=' -> { result.add(Token(c.toString(), false)); i++ }
                    c == '!' && text.getOrNull(i + 1) == '=' -> { result.add(Token("!=", false)); i += 2 }
                    c == '\'' -> {
                        val value = StringBuilder()
                        i++
                        while (i < text.length && text[i] != '\'') {
                            if (text[i] == '\\' && i + 1 < text.length) i++
                            value.append(text[i++])
                        }
                        if (i >= text.length) invalid()
                        i++
                        result.add(Token(value.toString(), true))
                    }
                    else -> {
                        val start = i
                        while (i < text.length && !text[i].isWhitespace() && text[i] !in "()='!") i++
                        if (start == i) invalid()
                        result.add(Token(text.substring(start, i), false))
                    }
                }
            }
            return result
        }
    }

    private companion object {
        const val FOLDER = "application/vnd.google-apps.folder"
    }
}
