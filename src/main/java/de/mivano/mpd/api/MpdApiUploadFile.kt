package de.mivano.mpd.api

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

/** PUT album/{space}/{album}/file/{filename} — upload one file. */
internal suspend fun MpdApi.uploadFile(
    filename: String,
    baseUrl: String,
    space: String,
    album: String,
    file: File,
) = withContext(Dispatchers.IO) {
    // A name with no dot yields the whole name here, which usually maps to
    // application/octet-stream.
    val ext = filename.substringAfterLast('.').lowercase()
    val mime = when (ext) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "heic" -> "image/heic"
        "webp" -> "image/webp"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        else -> "application/octet-stream"
    }
    // OkHttp streams the file from disk as the body.
    val body = file.asRequestBody(mime.toMediaType())
    put(api(baseUrl, "album", space, album, "file", filename), body)
    // Returns Unit instead of whatever put returns.
    Unit
}
