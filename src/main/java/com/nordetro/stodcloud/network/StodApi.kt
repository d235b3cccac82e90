/*
 * Declares the Retrofit service for the server's PHP endpoints, grouped by feature: health, drive,
 * photos and albums, chat, booking, calendar, documents and notes. Every call is a suspend
 * function, so it must run in a coroutine. A reply decoded straight into a response type is thrown
 * as an HttpException on a non-2xx status. The two streaming downloads return
 * Response<ResponseBody> instead, leaving the status check and closing the body to the caller.
 * Most writes send a Map that the Retrofit instance's converter serializes, so key names are
 * checked only by the server.
 */
package com.nordetro.stodcloud.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

interface StodApi {

    // ---------- Health / Version ----------
    @GET("ping.php")
    suspend fun ping(): SimpleStatus

    @GET("app_version.php")
    suspend fun appVersion(): AppVersionInfo


    // ---------- Drive ----------
    @GET("drive/list.php")
    suspend fun driveList(
        @Query("folder_id") folderId: Int? = null,
        @Query("q") query: String? = null
    ): DriveListResponse

    /**
     * folder_id travels as its own form part next to the file, so the caller wraps it in a
     * RequestBody; null (the root folder) leaves the part out.
     */
    @Multipart
    @POST("drive/upload.php")
    suspend fun driveUpload(
        @Part file: MultipartBody.Part,
        @Part("folder_id") folderId: RequestBody?
    ): UploadResponse

    @Streaming
    @GET("drive/download.php")
    suspend fun driveDownload(@Query("id") id: Int): Response<ResponseBody>

    /**
     * Both delete calls take a map of integer fields whose key names are set by the caller and not
     * checked here.
     */
    @POST("drive/delete.php")
    suspend fun deleteFile(@Body body: Map<String, Int>): SimpleStatus

    @POST("drive/delete_folder.php")
    suspend fun deleteFolder(@Body body: Map<String, Int>): SimpleStatus

    @POST("drive/mkdir.php")
    suspend fun mkdir(@Body body: Map<String, String>): MkdirResponse


    // ---------- Photos ----------
    @GET("photos/list.php")
    suspend fun photosList(): PhotosListResponse

    /**
     * Unlike driveUpload, a photo upload carries only the file part, with no folder field.
     */
    @Multipart
    @POST("photos/upload.php")
    suspend fun photoUpload(
        @Part file: MultipartBody.Part
    ): PhotoUploadResponse


    // ---------- Albums ----------
    @GET("photos/albums.php")
    suspend fun albums(): AlbumsResponse

    /**
     * Shares the albums.php path with albums(), so only the HTTP method tells the two apart, and
     * the reply decodes into the same AlbumsResponse type.
     */
    @POST("photos/albums.php")
    suspend fun createAlbum(@Body body: Map<String, String>): AlbumsResponse

    @GET("photos/album.php")
    suspend fun albumDetail(@Query("id") id: Int): AlbumDetailResponse

    @POST("photos/album_add.php")
    suspend fun albumAdd(@Body body: Map<String, Int>): SimpleStatus

    @POST("photos/album_remove.php")
    suspend fun albumRemove(@Body body: Map<String, Int>): SimpleStatus

    @POST("photos/album_delete.php")
    suspend fun albumDelete(@Body body: Map<String, Int>): SimpleStatus


    // ---------- Chat ----------
    @GET("chat/directory.php")
    suspend fun chatDirectory(): ChatDirectoryResponse

    @GET("chat/channels.php")
    suspend fun chatChannels(): ChatChannelsResponse

    @POST("chat/create_channel.php")
    suspend fun chatCreateChannel(@Body body: Map<String, @JvmSuppressWildcards Any>): ChatChannelIdResponse

    @POST("chat/create_dm.php")
    suspend fun chatCreateDm(@Body body: Map<String, Int>): ChatChannelIdResponse

    /**
     * A null beforeId is dropped from the query string, so the request then carries only
     * channel_id. The optional folder_id and q of driveList are dropped the same way.
     */
    @GET("chat/messages.php")
    suspend fun chatMessages(
        @Query("channel_id") channelId: Int,
        @Query("before_id") beforeId: Int? = null
    ): ChatMessagesResponse

    /**
     * Annotation order does not matter to Retrofit. As with driveDownload, the body streams and
     * must be closed by the caller.
     */
    @GET("chat/download_attachment.php")
    @Streaming
    suspend fun chatDownloadAttachment(
        @Query("message_id") messageId: Int
    ): Response<ResponseBody>

    /**
     * Every field besides the file is its own RequestBody part; type and duration are left out
     * when null (a plain file has neither).
     */
    @Multipart
    @POST("chat/upload_attachment.php")
    suspend fun chatUploadAttachment(
        @Part file: MultipartBody.Part,
        @Part("channel_id") channelId: RequestBody,
        @Part("type") type: RequestBody?,
        @Part("duration") duration: RequestBody?
    ): ChatAttachmentUploadResponse


    // ---------- Chat WebSocket ticketing ----------
    @GET("chat/ws_ticket.php")
    suspend fun chatWsTicket(): ChatTicketResponse

    @GET("chat/turn_credentials.php")
    suspend fun chatTurnCredentials(): ChatTurnCredentialsResponse


    // ---------- Booking ----------
    @GET("booking/settings_get.php")
    suspend fun bookingSettingsGet(): BookingSettingsResponse

    @POST("booking/settings_save.php")
    suspend fun bookingSettingsSave(@Body body: Map<String, @JvmSuppressWildcards Any>): SimpleStatus

    @GET("booking/availability_list.php")
    suspend fun bookingAvailabilityList(): AvailabilityListResponse

    @POST("booking/availability_save.php")
    suspend fun bookingAvailabilitySave(@Body body: Map<String, @JvmSuppressWildcards Any>): SimpleStatus

        /**
         * The token travels in the URL query string, not in a request body.
         */
        @GET("chat/staff_verify.php")
    suspend fun chatStaffVerify(
        @Query("token") token: String
    ): ChatStaffVerifyResponse

    @POST("chat/register_push_token.php")
    suspend fun chatRegisterPushToken(
        @Body body: Map<String, String>
    ): SimpleStatus

    @POST("chat/staff_login_request.php")
    suspend fun chatStaffLoginRequest(
        @Body body: Map<String, String>
    ): SimpleStatus

        // ---------- Calendar ----------
    @GET("calendar/list.php")
    suspend fun calendarList(
        @Query("start") start: String,
        @Query("end") end: String
    ): CalendarListResponse

    /**
     * A null occurrenceStart is left out of the URL, so a plain id lookup needs only the first
     * argument.
     */
    @GET("calendar/get.php")
    suspend fun calendarGet(
        @Query("id") id: Int,
        @Query("occurrence_start") occurrenceStart: String? = null
    ): CalendarEventDetailResponse

    /**
     * Values are typed Any?, so callers may put null entries in the map, and the converter's
     * settings decide whether those reach the server.
     */
    @POST("calendar/create.php")
    suspend fun calendarCreate(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): CalendarCreateResponse

    @POST("calendar/save.php")
    suspend fun calendarSave(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): SimpleStatus

    @POST("calendar/delete.php")
    suspend fun calendarDelete(
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): SimpleStatus


    // ---------- Documents ----------
    @GET("documents/list.php")
    suspend fun documentsList(): DocumentsListResponse

    /**
     * Takes no parameters, so Retrofit sends this POST with an empty request body.
     */
    @POST("documents/create.php")
    suspend fun documentCreate(): DocumentCreateResponse

    @GET("documents/get.php")
    suspend fun documentGet(
        @Query("id") id: Int
    ): DocumentGetResponse

    @POST("documents/save.php")
    suspend fun documentSave(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): DocumentSaveResponse

    @POST("documents/delete.php")
    suspend fun documentDelete(
        @Body body: Map<String, Int>
    ): SimpleStatus

    // ---------- Notes ----------
    @GET("notes/list.php")
    suspend fun notesList(): NotesListResponse

    /**
     * Like documentCreate, this is a POST with an empty body.
     */
    @POST("notes/create.php")
    suspend fun noteCreate(): NoteCreateResponse

    @GET("notes/get.php")
    suspend fun noteGet(
        @Query("id") id: Int
    ): NoteGetResponse

    @POST("notes/save.php")
    suspend fun noteSave(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): NoteSaveResponse

    @POST("notes/delete.php")
    suspend fun noteDelete(
        @Body body: Map<String, Int>
    ): SimpleStatus


}
