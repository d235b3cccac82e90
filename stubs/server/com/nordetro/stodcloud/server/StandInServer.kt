// Stand-in for the self-hosted server the app is a client of (that server cannot be had here).
// Written from the app's own calls (network/StodApi.kt, network/*.kt, ui/chat frames, CallController),
// on okhttp's MockWebServer: a Dispatcher serves /api/…, /chat-ws upgrades to the chat WebSocket.
// Everything lives in memory, file bytes included; the state is public so tests can seed and check it.
package com.nordetro.stodcloud.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLConnection
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(
    val ownerUsername: String,
    val ownerPassword: String,
    val ownerDisplayName: String = "Owner",
    var appVersionCode: Int = 1,
    var appVersionName: String = "1.0",
    /** Blank: the server's own <root>/downloads/stodcloud.apk. */
    var apkUrl: String = "",
) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val turnSecret = token()
    private var web: MockWebServer? = null
    private var seq = 0
    private var lastStamp = LocalDateTime.MIN

    // ---------- State (public: tests seed and check it; guard with synchronized(server) if racing) ----------
    val users = mutableListOf<ChatUser>()
    val ownerChatUserId: Int = newId().also { users += ChatUser(it, ownerDisplayName, "owner") }
    val folders = mutableListOf<Folder>()
    val files = mutableListOf<StoredFile>()
    val albums = mutableListOf<PhotoAlbum>()
    val documents = mutableListOf<Document>()
    val notes = mutableListOf<Note>()
    val events = mutableListOf<CalendarEvent>()
    /** Occurrence ids, stable per (event id, original start). */
    val occurrenceIds = mutableMapOf<Pair<Int, LocalDateTime>, Int>()
    val booking = BookingSettings()
    val availabilityRules = mutableListOf<AvailabilityRule>()
    val availabilityOverrides = mutableListOf<AvailabilityOverride>()
    val channels = mutableListOf<Channel>()
    val messages = mutableListOf<Message>()
    /** (channel id, chat user id) → last read message id. */
    val reads = mutableMapOf<Pair<Int, Int>, Int>()
    val pushTokens = mutableListOf<PushToken>()
    /** X-Chat-Token → staff chat user id. */
    val chatTokens = mutableMapOf<String, Int>()
    /** One-time sign-in link tokens → staff chat user id. */
    val signInTokens = mutableMapOf<String, Int>()
    /** One-time WebSocket tickets → chat user id. */
    val wsTickets = mutableMapOf<String, Int>()
    /** The last staff sign-in link made by chat/staff_login_request.php (also printed). */
    @Volatile var lastSignInLink: String? = null
        private set
    val sockets = mutableMapOf<WebSocket, Int>()

    // ---------- Lifecycle ----------
    fun start(port: Int = 0): StandInServer {
        web = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
        return this
    }

    val port: Int get() = web!!.port
    val rootUrl: String get() = "http://127.0.0.1:$port/"
    val baseUrl: String get() = "${rootUrl}api/"

    fun shutdown() {
        synchronized(this) { sockets.keys.toList() }.forEach { it.close(1001, null) }
        web?.shutdown()
    }

    // ---------- Seeding ----------
    @Synchronized fun newId(): Int = ++seq

    @Synchronized fun addStaff(email: String, displayName: String): Int =
        newId().also { users += ChatUser(it, displayName, "staff", email) }

    @Synchronized fun addFolder(name: String, parentId: Int? = null) =
        Folder(newId(), name, parentId, now()).also { folders += it }

    @Synchronized fun addFile(name: String, bytes: ByteArray, mime: String? = null, folderId: Int? = null) =
        StoredFile(newId(), name, folderId, mimeOf(mime, name, bytes), bytes, now()).also { files += it }

    @Synchronized fun addNote(title: String, content: String = "", pinned: Boolean = false) =
        Note(newId(), title, content, pinned, stamp()).also { notes += it }

    @Synchronized fun addDocument(title: String, content: String = "") =
        Document(newId(), title, content, stamp()).also { documents += it }

    /** The DM channel of two chat users, made when missing. */
    @Synchronized fun dm(a: Int, b: Int): Channel =
        channels.firstOrNull { it.isDm && it.memberIds.toSet() == setOf(a, b) }
            ?: Channel(newId(), true, null, mutableListOf(a, b)).also { channels += it }

    /** Stores a text message and sends it live (new_message) to the channel's members, as send_message does. */
    @Synchronized fun postMessage(senderId: Int, channelId: Int, body: String): Message {
        val m = Message(newId(), channelId, senderId, body, now())
        messages += m
        markRead(channelId, senderId, m.id, notify = false)
        channel(channelId).memberIds.forEach { send(it, mapOf("type" to "new_message", "message" to messageJson(m))) }
        return m
    }

    // ---------- HTTP ----------
    private class Fail(message: String, val code: Int = 200) : Exception(message)
    private fun fail(message: String, code: Int = 200): Nothing = throw Fail(message, code)

    private inner class Req(val raw: RecordedRequest, val url: HttpUrl) {
        val json: JsonObject by lazy {
            val text = raw.body.readUtf8()
            if (text.isBlank()) JsonObject()
            else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { fail("Invalid JSON body.") }
        }
        fun q(name: String) = url.queryParameter(name)
        fun qInt(name: String) = q(name)?.toIntOrNull()
        fun str(k: String) = json.get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
        fun int(k: String) = str(k)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
        fun bool(k: String) = str(k)?.let { it == "true" || it == "1" }
        fun need(k: String) = int(k) ?: fail("Missing $k.")

        /** Multipart form parts by name: (file name, content type, bytes). */
        val parts: Map<String, Triple<String?, String?, ByteArray>> by lazy {
            val boundary = raw.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
                ?: fail("Expected a multipart upload.")
            val out = mutableMapOf<String, Triple<String?, String?, ByteArray>>()
            MultipartReader(raw.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val cd = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                    out[name] = Triple(fileName, part.headers["Content-Type"], part.body.readByteArray())
                }
            }
            out
        }
        fun field(name: String) = parts[name]?.third?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }

        /** The owner by HTTP Basic; anything else is 401. */
        fun owner(): Int {
            if (raw.getHeader("Authorization") == Credentials.basic(ownerUsername, ownerPassword)) return ownerChatUserId
            if (raw.getHeader("X-Chat-Token")?.let { chatTokens[it] } != null) fail("Only the owner can do this.", 403)
            fail("Unauthorized", 401)
        }
        /** A chat user: the owner by Basic, or staff by X-Chat-Token. */
        fun chatUser(): Int = raw.getHeader("X-Chat-Token")?.let { chatTokens[it] ?: fail("Unauthorized", 401) } ?: owner()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(404, mapOf("status" to "error", "message" to "Not found"))
        if (url.encodedPath == "/chat-ws") return MockResponse().withWebSocketUpgrade(SocketListener())
        return synchronized(this) {
            try {
                val path = url.encodedPath.removePrefix("/api/")
                if (path == url.encodedPath) fail("Not found", 404)
                route(path, request.method ?: "GET", Req(request, url))
            } catch (f: Fail) {
                json(f.code, mapOf("status" to "error", "message" to f.message))
                    .apply { if (f.code == 401) setHeader("WWW-Authenticate", "Basic realm=\"stod\"") }
            } catch (e: Exception) {
                json(400, mapOf("status" to "error", "message" to "Bad request: ${e.message}"))
            }
        }
    }

    private fun route(path: String, method: String, r: Req): MockResponse = when (path) {
        "ping.php" -> { r.chatUser(); ok() }
        "app_version.php" -> json(200, mapOf("version_code" to appVersionCode, "version_name" to appVersionName,
            "apk_url" to apkUrl.ifBlank { "${rootUrl}downloads/stodcloud.apk" }, "notes" to null))
        // drive
        "drive/list.php" -> { r.owner(); driveList(r) }
        "drive/upload.php" -> { r.owner(); driveUpload(r) }
        "drive/download.php" -> { r.owner(); download(r.qInt("id")) }
        "drive/delete.php" -> { r.owner(); deleteFile(r.need("id")); ok() }
        "drive/delete_folder.php" -> { r.owner(); deleteFolder(folder(r.need("id"))); ok() }
        "drive/mkdir.php" -> { r.owner(); mkdir(r) }
        // photos
        "photos/list.php" -> { r.owner(); ok("photos" to photos().sortedByDescending { it.id }.map(::photoJson)) }
        "photos/upload.php" -> { r.owner(); photoUpload(r) }
        "photos/albums.php" -> { r.owner(); albumsCall(r, method) }
        "photos/album.php" -> { r.owner(); album(r.qInt("id")).let { a ->
            ok("album" to mapOf("id" to a.id, "name" to a.name), "photos" to a.photoIds.mapNotNull(::fileOrNull).map(::photoJson)) } }
        "photos/album_add.php" -> { r.owner(); albumAdd(r) }
        "photos/album_remove.php" -> { r.owner(); album(r.need("album_id")).photoIds.remove(r.need("file_id")); ok() }
        "photos/album_delete.php" -> { r.owner(); albums.remove(album(r.int("album_id") ?: r.need("id"))); ok() }
        // documents
        "documents/list.php" -> { r.owner(); ok("documents" to documents.sortedByDescending { it.updatedAt }
            .map { mapOf("id" to it.id, "title" to it.title, "updated_at" to it.updatedAt) }) }
        "documents/create.php" -> { r.owner(); addDocument("Untitled Document").let { ok("id" to it.id, "title" to it.title) } }
        "documents/get.php" -> { r.owner(); document(r.qInt("id")).let {
            ok("id" to it.id, "title" to it.title, "content" to it.content, "updated_at" to it.updatedAt) } }
        "documents/save.php" -> { r.owner(); document(r.need("id")).let { d ->
            r.str("title")?.let { d.title = it.trim().ifEmpty { "Untitled Document" } }
            r.str("content")?.let { d.content = it }
            d.updatedAt = stamp()
            ok("updated_at" to d.updatedAt) } }
        "documents/delete.php" -> { r.owner(); documents.remove(document(r.need("id"))); ok() }
        // notes
        "notes/list.php" -> { r.owner(); ok("notes" to notes.sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt })
            .map { mapOf("id" to it.id, "title" to it.title, "preview" to preview(it.content), "pinned" to it.pinned, "updated_at" to it.updatedAt) }) }
        "notes/create.php" -> { r.owner(); addNote("Untitled Note").let { ok("id" to it.id, "title" to it.title) } }
        "notes/get.php" -> { r.owner(); note(r.qInt("id")).let {
            ok("id" to it.id, "title" to it.title, "content" to it.content, "pinned" to it.pinned, "updated_at" to it.updatedAt) } }
        "notes/save.php" -> { r.owner(); note(r.need("id")).let { n ->
            r.str("title")?.let { n.title = it }
            r.str("content")?.let { n.content = it }
            r.bool("pinned")?.let { n.pinned = it }
            n.updatedAt = stamp()
            ok("updated_at" to n.updatedAt) } }
        "notes/delete.php" -> { r.owner(); notes.remove(note(r.need("id"))); ok() }
        // calendar
        "calendar/list.php" -> { r.owner(); calendarList(r) }
        "calendar/get.php" -> { r.owner(); calendarGet(r) }
        "calendar/create.php" -> { r.owner(); calendarCreate(r) }
        "calendar/save.php" -> { r.owner(); calendarSave(r) }
        "calendar/delete.php" -> { r.owner(); calendarDelete(r) }
        // booking
        "booking/settings_get.php" -> { r.owner(); with(booking) {
            ok("configured" to configured, "meeting_duration_minutes" to meetingDurationMinutes, "buffer_minutes" to bufferMinutes,
                "booking_link_slug" to bookingLinkSlug, "min_notice_hours" to minNoticeHours, "max_advance_days" to maxAdvanceDays) } }
        "booking/settings_save.php" -> { r.owner(); bookingSave(r) }
        "booking/availability_list.php" -> { r.owner(); ok(
            "rules" to availabilityRules.sortedWith(compareBy({ it.weekday }, { it.startTime }))
                .map { mapOf("weekday" to it.weekday, "start_time" to time(it.startTime), "end_time" to time(it.endTime)) },
            "overrides" to availabilityOverrides.sortedBy { it.date }.map {
                mapOf("date" to it.date.toString(), "is_blocked" to it.isBlocked, "start_time" to it.startTime?.let(::time), "end_time" to it.endTime?.let(::time))
            }) }
        "booking/availability_save.php" -> { r.owner(); availabilitySave(r) }
        // chat
        "chat/staff_login_request.php" -> staffLoginRequest(r)
        "chat/staff_verify.php" -> staffVerify(r)
        "chat/directory.php" -> { val me = r.chatUser(); ok("me" to mapOf("id" to me, "display_name" to user(me).displayName),
            "users" to users.filter { it.id != me }.map { mapOf("id" to it.id, "display_name" to it.displayName, "kind" to it.kind) }) }
        "chat/channels.php" -> { val me = r.chatUser(); ok("channels" to channelList(me)) }
        "chat/create_channel.php" -> createChannel(r.chatUser(), r)
        "chat/create_dm.php" -> { val me = r.chatUser(); val other = r.need("with_chat_user_id")
            if (other == me || users.none { it.id == other }) fail("No such user.")
            ok("channel_id" to dm(me, other).id) }
        "chat/messages.php" -> chatMessages(r.chatUser(), r)
        "chat/download_attachment.php" -> { val me = r.chatUser()
            val m = messages.firstOrNull { it.id == r.qInt("message_id") && it.attachmentBytes != null } ?: fail("Not found", 404)
            member(channel(m.channelId), me)
            bytes(m.attachmentBytes!!, m.attachmentMime ?: "application/octet-stream", m.attachmentName ?: "attachment") }
        "chat/upload_attachment.php" -> uploadAttachment(r.chatUser(), r)
        "chat/ws_ticket.php" -> { val me = r.chatUser(); ok("ticket" to token().also { wsTickets[it] = me }) }
        "chat/turn_credentials.php" -> turnCredentials(r.chatUser())
        "chat/register_push_token.php" -> { val me = r.chatUser()
            val t = r.str("fcm_token")?.trim().orEmpty().ifEmpty { fail("Missing fcm_token.") }
            if (pushTokens.none { it.chatUserId == me && it.token == t }) pushTokens += PushToken(me, t)
            ok() }
        else -> fail("Not found", 404)
    }

    // ---------- Drive and photos ----------
    private fun folder(id: Int?) = folders.firstOrNull { it.id == id } ?: fail("Folder not found.")
    private fun fileOrNull(id: Int?) = files.firstOrNull { it.id == id }
    private fun photos() = files.filter { it.mime.startsWith("image/") }

    private fun fileJson(f: StoredFile) = mapOf("id" to f.id, "name" to f.name, "size" to f.size, "mime" to f.mime,
        "starred" to f.starred, "folder_id" to f.folderId, "created_at" to f.createdAt)
    private fun photoJson(f: StoredFile) = mapOf("id" to f.id, "name" to f.name, "mime" to f.mime, "size" to f.size, "created_at" to f.createdAt)
    private fun crumb(f: Folder) = mapOf("id" to f.id, "name" to f.name)

    private fun driveList(r: Req): MockResponse {
        val q = r.q("q")?.trim().orEmpty()
        if (q.isNotEmpty()) return ok("mode" to "search", "folder" to null, "breadcrumb" to emptyList<Any>(),
            "folders" to folders.filter { it.name.contains(q, true) }.sortedBy { it.name.lowercase() }.map { folderJson(it) },
            "files" to files.filter { it.name.contains(q, true) }.sortedBy { it.name.lowercase() }.map(::fileJson))
        val id = r.q("folder_id")?.takeIf { it.isNotBlank() }?.let { it.toIntOrNull() ?: fail("Folder not found.") }
        val current = id?.let(::folder)
        val path = generateSequence(current) { f -> f.parentId?.let(::folder) }.toList().reversed()
        return ok("mode" to if (current == null) "root" else "folder", "folder" to current?.let(::crumb),
            "breadcrumb" to path.map(::crumb),
            "folders" to folders.filter { it.parentId == id }.sortedBy { it.name.lowercase() }.map { folderJson(it) },
            "files" to files.filter { it.folderId == id }.sortedBy { it.name.lowercase() }.map(::fileJson))
    }
    private fun folderJson(f: Folder) = mapOf("id" to f.id, "name" to f.name, "created_at" to f.createdAt)

    private fun mkdir(r: Req): MockResponse {
        val name = r.str("name")?.trim().orEmpty().ifEmpty { fail("Folder name is required.") }
        if ('/' in name || '\\' in name) fail("Folder name cannot contain slashes.")
        val parent = r.str("folder_id")?.takeIf { it.isNotBlank() }?.let { folder(r.int("folder_id")).id }
        if (folders.any { it.parentId == parent && it.name.equals(name, true) }) fail("A folder with that name already exists.")
        val f = addFolder(name, parent)
        return ok("id" to f.id, "name" to f.name)
    }

    /** The uploaded file part: (safe name, mime, bytes). */
    private fun upload(r: Req): Triple<String, String, ByteArray> {
        val (fileName, type, data) = r.parts["file"] ?: fail("No file was uploaded.")
        val name = fileName?.substringAfterLast('/')?.substringAfterLast('\\')?.trim().orEmpty().ifEmpty { "file" }
        return Triple(name, mimeOf(type, name, data), data)
    }

    private fun driveUpload(r: Req): MockResponse {
        val folderId = r.field("folder_id")?.let { folder(it.toIntOrNull()).id }
        val (name, mime, data) = upload(r)
        val f = addFile(name, data, mime, folderId)
        return ok("file" to mapOf("id" to f.id, "name" to f.name, "size" to f.size, "mime" to f.mime, "folder_id" to f.folderId))
    }

    private fun photoUpload(r: Req): MockResponse {
        val (name, mime, data) = upload(r)
        if (!mime.startsWith("image/")) fail("Only images can be uploaded to Photos.")
        return ok("id" to addFile(name, data, mime).id)
    }

    private fun download(id: Int?): MockResponse {
        val f = fileOrNull(id) ?: fail("File not found.", 404)
        return bytes(f.bytes, f.mime, f.name)
    }

    private fun deleteFile(id: Int) {
        files.remove(fileOrNull(id) ?: fail("File not found."))
        albums.forEach { it.photoIds.remove(id) }
    }

    private fun deleteFolder(f: Folder) {
        folders.filter { it.parentId == f.id }.forEach(::deleteFolder)
        files.filter { it.folderId == f.id }.forEach { deleteFile(it.id) }
        folders.remove(f)
    }

    private fun album(id: Int?) = albums.firstOrNull { it.id == id } ?: fail("Album not found.")

    private fun albumsCall(r: Req, method: String): MockResponse {
        var created: PhotoAlbum? = null
        if (method == "POST") {
            val name = r.str("name")?.trim().orEmpty().ifEmpty { fail("Album name is required.") }
            created = PhotoAlbum(newId(), name, now()).also { albums += it }
        }
        return ok("albums" to albums.sortedByDescending { it.id }.map { a ->
            val ids = a.photoIds.filter { fileOrNull(it) != null }
            mapOf("id" to a.id, "name" to a.name, "photo_count" to ids.size, "cover_id" to ids.lastOrNull(), "created_at" to a.createdAt)
        }, "id" to created?.id, "name" to created?.name)
    }

    private fun albumAdd(r: Req): MockResponse {
        val a = album(r.need("album_id"))
        val f = fileOrNull(r.need("file_id"))?.takeIf { it.mime.startsWith("image/") } ?: fail("Photo not found.")
        if (f.id !in a.photoIds) a.photoIds += f.id
        return ok()
    }

    // ---------- Documents and notes ----------
    private fun document(id: Int?) = documents.firstOrNull { it.id == id } ?: fail("Document not found.")
    private fun note(id: Int?) = notes.firstOrNull { it.id == id } ?: fail("Note not found.")
    private fun preview(content: String) =
        content.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(120)

    // ---------- Calendar ----------
    private fun event(id: Int?) = events.firstOrNull { it.id == id } ?: fail("Event not found.")
    private fun occurrenceId(e: CalendarEvent, original: LocalDateTime) = occurrenceIds.getOrPut(e.id to original) { newId() }

    private fun calendarList(r: Req): MockResponse {
        val from = parseDateTime(r.q("start")) ?: fail("start is required.")
        val endArg = r.q("end")?.trim() ?: fail("end is required.")
        // A bare end date takes in that whole day.
        val to = parseDateTime(endArg)?.let { if (endArg.length == 10) it.plusDays(1) else it } ?: fail("end is required.")
        val occs = events.flatMap { it.occurrencesIn(from, to) }.sortedBy { it.start }
        return ok("occurrences" to occs.map { o -> mapOf("occurrence_id" to occurrenceId(o.event, o.originalStart),
            "event_id" to o.event.id, "title" to o.title, "description" to o.description, "location_type" to o.locationType,
            "location_text" to o.locationText, "start_at" to o.start.fmt(), "end_at" to o.end.fmt(), "all_day" to o.event.allDay,
            "reminder_minutes_before" to o.event.reminderMinutesBefore, "is_recurring" to (o.event.freq != "none")) })
    }

    private fun calendarGet(r: Req): MockResponse {
        val e = event(r.qInt("id"))
        val occ = r.q("occurrence_start")?.let { s ->
            val original = parseDateTime(s)?.let(e::findOccurrence) ?: fail("Occurrence not found.")
            val ov = e.overrides[original]
            val o = Occurrence(e, original, ov)
            mapOf("occurrence_id" to occurrenceId(e, original), "occurrence_start" to o.start.fmt(), "occurrence_end" to o.end.fmt(),
                "is_cancelled" to (ov?.cancelled == true), "override_title" to ov?.title, "override_description" to ov?.description,
                "override_location_type" to ov?.locationType, "override_location_text" to ov?.locationText)
        }
        return ok("id" to e.id, "title" to e.title, "description" to e.description, "location_type" to e.locationType,
            "location_text" to e.locationText, "start_at" to e.start.fmt(), "end_at" to e.end.fmt(), "all_day" to e.allDay,
            "recurrence_freq" to e.freq, "recurrence_interval" to e.interval, "recurrence_byday" to e.byday,
            "recurrence_end_type" to e.endType, "recurrence_until" to e.until?.toString(), "recurrence_count" to e.count,
            "reminder_minutes_before" to e.reminderMinutesBefore, "occurrence" to occ)
    }

    /** Writes the series fields of a create/save body into [e] (absent values are null, as the app's converter drops nulls). */
    private fun applySeries(e: CalendarEvent, r: Req) {
        e.title = r.str("title")?.trim().orEmpty()
        e.description = r.str("description")
        e.locationType = r.str("location_type") ?: "none"
        e.locationText = r.str("location_text")
        e.start = parseDateTime(r.str("start_at")) ?: fail("A valid start is required.")
        e.end = parseDateTime(r.str("end_at")) ?: fail("A valid end is required.")
        if (e.end < e.start) fail("The event cannot end before it starts.")
        e.allDay = r.bool("all_day") ?: false
        e.reminderMinutesBefore = r.int("reminder_minutes_before")
        e.freq = r.str("recurrence_freq") ?: "none"
        if (e.freq !in setOf("none", "daily", "weekly", "monthly", "yearly")) fail("Unknown recurrence: ${e.freq}.")
        e.interval = r.int("recurrence_interval") ?: 1
        if (e.interval < 1) fail("The repeat interval must be at least 1.")
        e.byday = r.str("recurrence_byday")?.takeIf { it.isNotBlank() }
        if (parseByDay(e.byday) == null) fail("Unknown week days: ${e.byday}.")
        e.endType = r.str("recurrence_end_type") ?: "never"
        e.until = r.str("recurrence_until")?.let { parseDateTime(it)?.toLocalDate() ?: fail("Invalid repeat-until date.") }
        e.count = r.int("recurrence_count")
        when (e.endType) {
            "never" -> {}
            "until" -> if (e.until == null) fail("A repeat-until date is required.")
            "count" -> if ((e.count ?: 0) < 1) fail("The repeat count must be at least 1.")
            else -> fail("Unknown recurrence end: ${e.endType}.")
        }
    }

    private fun calendarCreate(r: Req): MockResponse {
        val e = CalendarEvent(0, "", null, null, null, LocalDateTime.MIN, LocalDateTime.MIN)
        applySeries(e, r)
        val stored = e.copy(id = newId())
        events += stored
        return ok("id" to stored.id)
    }

    /** The original start of the occurrence named by the body's occurrence_start. */
    private fun occurrenceOf(e: CalendarEvent, r: Req) =
        parseDateTime(r.str("occurrence_start"))?.let(e::findOccurrence) ?: fail("Occurrence not found.")

    private fun calendarSave(r: Req): MockResponse {
        val e = event(r.need("id"))
        if (r.str("edit_scope") == "this") {
            val original = occurrenceOf(e, r)
            val ov = e.overrides.getOrPut(original) { OccurrenceOverride() }
            ov.title = r.str("title"); ov.description = r.str("description")
            ov.locationType = r.str("location_type"); ov.locationText = r.str("location_text")
            ov.start = parseDateTime(r.str("start_at")) ?: ov.start
            ov.end = parseDateTime(r.str("end_at")) ?: ov.end
            val o = Occurrence(e, original, ov)
            if (o.end < o.start) fail("The event cannot end before it starts.")
        } else {
            // Checked on a copy first, so a refused save leaves the event as it was.
            applySeries(e.copy(), r)
            applySeries(e, r)
        }
        return ok()
    }

    private fun calendarDelete(r: Req): MockResponse {
        val e = event(r.need("id"))
        if (r.str("edit_scope") == "this") e.overrides.getOrPut(occurrenceOf(e, r)) { OccurrenceOverride() }.cancelled = true
        else events.remove(e)
        return ok()
    }

    // ---------- Booking ----------
    private fun bookingSave(r: Req): MockResponse {
        val duration = r.int("meeting_duration_minutes") ?: booking.meetingDurationMinutes
        val buffer = r.int("buffer_minutes") ?: booking.bufferMinutes
        val slug = r.str("booking_link_slug")?.trim() ?: booking.bookingLinkSlug
        val notice = r.int("min_notice_hours") ?: booking.minNoticeHours
        val advance = r.int("max_advance_days") ?: booking.maxAdvanceDays
        if (!Regex("^[a-z0-9-]{3,60}$").matches(slug)) fail("Link must be 3-60 characters: lowercase letters, numbers, hyphens only.")
        if (duration < 5 || buffer < 0 || notice < 0 || advance < 1) fail("Invalid booking settings.")
        booking.apply {
            configured = true; meetingDurationMinutes = duration; bufferMinutes = buffer
            bookingLinkSlug = slug; minNoticeHours = notice; maxAdvanceDays = advance
        }
        return ok()
    }

    private fun availabilitySave(r: Req): MockResponse {
        fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
        fun t(s: String?) = s?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() } ?: fail("Invalid time: $s.")
        fun list(k: String) = r.json.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map(JsonElement::getAsJsonObject).orEmpty()
        val rules = list("rules").map { o ->
            val day = o.s("weekday")?.toDoubleOrNull()?.toInt()?.takeIf { it in 0..6 } ?: fail("Invalid weekday.")
            AvailabilityRule(day, t(o.s("start_time")), t(o.s("end_time"))).also {
                if (it.endTime <= it.startTime) fail("A day's hours must end after they start.")
            }
        }
        val overrides = list("overrides").map { o ->
            val date = runCatching { LocalDate.parse(o.s("date")) }.getOrNull() ?: fail("Invalid date.")
            val blocked = o.s("is_blocked").let { it == "true" || it == "1" }
            if (blocked) AvailabilityOverride(date, true, null, null)
            else AvailabilityOverride(date, false, t(o.s("start_time")), t(o.s("end_time"))).also {
                if (it.endTime!! <= it.startTime!!) fail("An override's hours must end after they start.")
            }
        }
        availabilityRules.clear(); availabilityRules += rules
        availabilityOverrides.clear(); availabilityOverrides += overrides
        return ok()
    }

    private fun time(t: LocalTime) = "%02d:%02d:%02d".format(t.hour, t.minute, t.second)

    // ---------- Chat (HTTP) ----------
    private fun user(id: Int) = users.first { it.id == id }
    private fun channel(id: Int?) = channels.firstOrNull { it.id == id } ?: fail("Channel not found.")
    private fun member(c: Channel, me: Int) = c.also { if (me !in it.memberIds) fail("You are not in this channel.", 403) }

    private fun staffLoginRequest(r: Req): MockResponse {
        val email = r.str("email")?.trim().orEmpty().ifEmpty { fail("E-mail is required.") }
        val staff = users.firstOrNull { it.kind == "staff" && it.email.equals(email, true) }
            ?: fail("No staff account uses that e-mail address.")
        val t = token().also { signInTokens[it] = staff.id }
        // The host and port the request came in on, as the app reached the server.
        val link = "${r.url.scheme}://${r.raw.getHeader("Host") ?: "127.0.0.1:$port"}/staff-login?token=$t"
        lastSignInLink = link
        println("[stand-in server] sign-in link for ${staff.email}: $link")
        return ok("message" to "A sign-in link was sent to ${staff.email}.")
    }

    private fun staffVerify(r: Req): MockResponse {
        val id = r.q("token")?.let { signInTokens.remove(it) } ?: fail("This sign-in link is invalid or has expired.")
        val chatToken = token().also { chatTokens[it] = id }
        return ok("chat_token" to chatToken, "chat_user_id" to id, "display_name" to user(id).displayName)
    }

    private fun channelList(me: Int) = channels.filter { me in it.memberIds }.map { c ->
        val msgs = messages.filter { it.channelId == c.id }
        val last = msgs.lastOrNull()
        val read = reads[c.id to me] ?: 0
        val other = if (c.isDm) c.memberIds.firstOrNull { it != me } else null
        Triple(last?.id ?: c.id, c, mapOf("id" to c.id, "is_dm" to c.isDm, "name" to (other?.let { user(it).displayName } ?: c.name),
            "dm_other_id" to other, "last_body" to last?.body, "last_at" to last?.createdAt,
            "unread_count" to msgs.count { it.id > read && it.senderId != me }))
    }.sortedByDescending { it.first }.map { it.third }

    private fun createChannel(me: Int, r: Req): MockResponse {
        val name = r.str("name")?.trim().orEmpty().ifEmpty { fail("Channel name is required.") }
        val ids = r.json.get("member_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
        if (ids.any { id -> users.none { it.id == id } }) fail("No such user.")
        val c = Channel(newId(), false, name, (listOf(me) + ids).distinct().toMutableList())
        channels += c
        return ok("channel_id" to c.id)
    }

    private fun chatMessages(me: Int, r: Req): MockResponse {
        val c = member(channel(r.qInt("channel_id")), me)
        val before = r.qInt("before_id") ?: Int.MAX_VALUE
        val page = messages.filter { it.channelId == c.id && it.id < before }.takeLast(50)
        return ok("messages" to page.map(::messageJson),
            "member_reads" to c.memberIds.map { mapOf("chat_user_id" to it, "last_read_message_id" to (reads[c.id to it] ?: 0)) })
    }

    private fun uploadAttachment(me: Int, r: Req): MockResponse {
        val c = member(channel(r.field("channel_id")?.toIntOrNull()), me)
        val (name, mime, data) = upload(r)
        if (data.isEmpty()) fail("The file is empty.")
        if (data.size > 25 * 1024 * 1024) fail("File is too large (25MB limit).")
        val type = when {
            r.field("type") == "audio" -> "audio"
            mime.startsWith("image/") -> "image"
            else -> "file"
        }
        val m = Message(newId(), c.id, me, if (type == "audio") "Voice message" else name, now(), type, name, mime, data,
            r.field("duration")?.toIntOrNull())
        messages += m
        markRead(c.id, me, m.id, notify = false)
        return ok("chat_message" to messageJson(m))
    }

    private fun turnCredentials(me: Int): MockResponse {
        // The usual TURN REST scheme: username "<expiry>:<user>", credential HMAC-SHA1 of it.
        val ttl = 86400
        val username = "${System.currentTimeMillis() / 1000 + ttl}:$me"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret.toByteArray(), "HmacSHA1")) }
        return ok("username" to username, "credential" to Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())),
            "ttl" to ttl, "urls" to listOf("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp"))
    }

    private fun messageJson(m: Message) = mapOf("id" to m.id, "channel_id" to m.channelId, "sender_id" to m.senderId,
        "body" to m.body, "created_at" to m.createdAt, "sender_name" to user(m.senderId).displayName, "type" to m.type,
        "attachment_original_name" to m.attachmentName, "attachment_mime" to m.attachmentMime,
        "attachment_size" to m.attachmentBytes?.size, "attachment_duration" to m.attachmentDuration)

    /** Moves a reader's mark forward only; with [notify] sends read_receipt to the channel's members. */
    private fun markRead(channelId: Int, userId: Int, messageId: Int, notify: Boolean) {
        val last = maxOf(reads[channelId to userId] ?: 0, messageId)
        reads[channelId to userId] = last
        if (notify) channel(channelId).memberIds.forEach {
            send(it, mapOf("type" to "read_receipt", "channel_id" to channelId, "chat_user_id" to userId, "last_read_message_id" to last))
        }
    }

    // ---------- Chat WebSocket (/chat-ws) ----------
    private fun send(userId: Int, frame: Any) {
        val text = gson.toJson(frame)
        sockets.filterValues { it == userId }.keys.forEach { it.send(text) }
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@StandInServer) {
                try {
                    frame(webSocket, JsonParser.parseString(text).asJsonObject)
                } catch (e: Exception) {
                    webSocket.send(gson.toJson(mapOf("type" to "error", "message" to (e.message ?: "Bad frame."))))
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(webSocket: WebSocket) = synchronized(this@StandInServer) { sockets.remove(webSocket); Unit }
    }

    private fun frame(ws: WebSocket, f: JsonObject) {
        fun int(k: String) = f.get(k)?.takeUnless { it.isJsonNull }?.asInt
        val type = f.get("type")?.asString
        if (type == "auth") {
            val id = f.get("ticket")?.takeUnless { it.isJsonNull }?.asString?.let { wsTickets.remove(it) }
            if (id == null) {
                ws.send(gson.toJson(mapOf("type" to "error", "message" to "Invalid ticket.")))
                ws.close(4001, "invalid ticket")
                return
            }
            sockets[ws] = id
            ws.send(gson.toJson(mapOf("type" to "auth_ok")))
            return
        }
        val me = sockets[ws] ?: fail("Not authenticated.")
        val c = member(channel(int("channel_id")), me)
        when (type) {
            "send_message" -> postMessage(me, c.id, f.get("body")?.asString?.trim().orEmpty().ifEmpty { fail("Empty message.") })
            "mark_read" -> {
                val id = int("message_id")?.takeIf { id -> messages.any { it.id == id && it.channelId == c.id } } ?: fail("Message not found.")
                markRead(c.id, me, id, notify = true)
            }
            "attachment_sent" -> {
                val m = messages.firstOrNull { it.id == int("message_id") && it.channelId == c.id && it.senderId == me }
                    ?: fail("Message not found.")
                c.memberIds.filter { it != me }.forEach { send(it, mapOf("type" to "new_message", "message" to messageJson(m))) }
            }
            "call_invite", "call_answer", "ice_candidate", "call_end", "call_reject" -> {
                val to = int("to_chat_user_id")?.takeIf { it in c.memberIds && it != me } ?: fail("No such call peer.")
                f.addProperty("from_chat_user_id", me)
                f.addProperty("from_display_name", user(me).displayName)
                f.addProperty("channel_id", c.id)
                send(to, f)
            }
            else -> fail("Unknown frame type: $type.")
        }
    }

    // ---------- Helpers ----------
    private fun now() = LocalDateTime.now().withNano(0).fmt()

    /** A save time that moves on with every call, even within one second. */
    private fun stamp(): String {
        var t = LocalDateTime.now().withNano(0)
        if (t <= lastStamp) t = lastStamp.plusSeconds(1)
        lastStamp = t
        return t.fmt()
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun mimeOf(given: String?, name: String, data: ByteArray): String {
        val declared = given?.substringBefore(';')?.trim()?.lowercase()
        if (!declared.isNullOrEmpty() && declared != "application/octet-stream") return declared
        return URLConnection.guessContentTypeFromName(name)
            ?: runCatching { URLConnection.guessContentTypeFromStream(data.inputStream()) }.getOrNull()
            ?: "application/octet-stream"
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun ok(vararg fields: Pair<String, Any?>) = json(200, linkedMapOf<String, Any?>("status" to "ok", *fields))

    private fun bytes(data: ByteArray, mime: String, name: String) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", mime)
        .setHeader("Content-Disposition", "attachment; filename=\"${name.replace("\"", "")}\"")
        .setBody(Buffer().write(data))
}
