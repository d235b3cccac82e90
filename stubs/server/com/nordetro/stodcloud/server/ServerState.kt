// Stand-in for the self-hosted server: the records it keeps in memory (see StandInServer).
package com.nordetro.stodcloud.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** A chat user: the owner (kind "owner") or a staff member (kind "staff", signs in by e-mail link). */
data class ChatUser(val id: Int, var displayName: String, val kind: String, val email: String? = null)

/** A drive folder; parentId null is the root. */
data class Folder(val id: Int, var name: String, val parentId: Int?, val createdAt: String)

/** A drive file with its bytes; photos are the image files among them. */
class StoredFile(
    val id: Int,
    var name: String,
    var folderId: Int?,
    val mime: String,
    val bytes: ByteArray,
    val createdAt: String,
    var starred: Boolean = false,
) {
    val size: Long get() = bytes.size.toLong()
    override fun toString() = "StoredFile(id=$id, name=$name, folderId=$folderId, mime=$mime, size=$size)"
}

data class PhotoAlbum(val id: Int, var name: String, val createdAt: String, val photoIds: MutableList<Int> = mutableListOf())

data class Document(val id: Int, var title: String, var content: String, var updatedAt: String)

data class Note(val id: Int, var title: String, var content: String, var pinned: Boolean, var updatedAt: String)

/**
 * A calendar event (the series). freq: none/daily/weekly/monthly/yearly; endType: never/until/count.
 * overrides is keyed by an occurrence's original start ("this" edits and cancellations).
 */
data class CalendarEvent(
    val id: Int,
    var title: String,
    var description: String?,
    var locationType: String?,
    var locationText: String?,
    var start: LocalDateTime,
    var end: LocalDateTime,
    var allDay: Boolean = false,
    var reminderMinutesBefore: Int? = null,
    var freq: String = "none",
    var interval: Int = 1,
    var byday: String? = null,
    var endType: String = "never",
    var until: LocalDate? = null,
    var count: Int? = null,
    val overrides: MutableMap<LocalDateTime, OccurrenceOverride> = mutableMapOf(),
)

data class OccurrenceOverride(
    var cancelled: Boolean = false,
    var title: String? = null,
    var description: String? = null,
    var locationType: String? = null,
    var locationText: String? = null,
    var start: LocalDateTime? = null,
    var end: LocalDateTime? = null,
)

data class BookingSettings(
    var configured: Boolean = false,
    var meetingDurationMinutes: Int = 30,
    var bufferMinutes: Int = 0,
    var bookingLinkSlug: String = "",
    var minNoticeHours: Int = 2,
    var maxAdvanceDays: Int = 30,
)

/** weekday: 0 = Sunday … 6 = Saturday. */
data class AvailabilityRule(val weekday: Int, val startTime: LocalTime, val endTime: LocalTime)

data class AvailabilityOverride(val date: LocalDate, val isBlocked: Boolean, val startTime: LocalTime?, val endTime: LocalTime?)

data class Channel(val id: Int, val isDm: Boolean, var name: String?, val memberIds: MutableList<Int>)

/** A chat message; type text/file/image/audio, attachments keep their bytes. */
class Message(
    val id: Int,
    val channelId: Int,
    val senderId: Int,
    val body: String,
    val createdAt: String,
    val type: String = "text",
    val attachmentName: String? = null,
    val attachmentMime: String? = null,
    val attachmentBytes: ByteArray? = null,
    val attachmentDuration: Int? = null,
) {
    override fun toString() = "Message(id=$id, channelId=$channelId, senderId=$senderId, type=$type, body=$body)"
}

data class PushToken(val chatUserId: Int, val token: String)
