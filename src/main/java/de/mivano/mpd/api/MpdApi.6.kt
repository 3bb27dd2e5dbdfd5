package de.mivano.mpd.api

import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.api_err_no_thumbnail
import de.mivano.mpd.state.Texte
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MpdApi(
    private val settings: SettingsStore,
    private val json: Json,
) {

    /**
     * Copies [filename] into [album] of [space]. A 409 answer from the server
     * is ignored; every other HTTP error is rethrown.
     */
    suspend fun copyTourToAlbum(baseUrl: String, filename: String, album: String, space: String) {
        // The blocking HTTP call runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            // Each value is sent as a JSON string, so quotes and backslashes in names are escaped.
            val body = jsonBody(buildJsonObject {
                put("filename", JsonPrimitive(filename))
                put("album", JsonPrimitive(album))
                put("space", JsonPrimitive(space))
            })
            try {
                post(api(baseUrl, "tours", "copy"), body)
            } catch (e: MpdHttpException) {
                // A 409 (Conflict) answer ends the call normally. Only MpdHttpException is
                // inspected here; any other exception leaves the method unchanged.
                if (e.code != 409) throw e
            }
        }
    }

    /**
     * Has the server set the cover of [album] in [space] from [file] of
     * [sourceAlbum] and returns the resulting thumbnail.
     */
    suspend fun coverFromSource(
        baseUrl: String, space: String, album: String, sourceAlbum: String, file: String,
    ): String = withContext(Dispatchers.IO) {
        val body = jsonBody(buildJsonObject {
            put("source_album", JsonPrimitive(sourceAlbum))
            put("file", JsonPrimitive(file))
        })
        // jsonObject throws if the response root is not a JSON object.
        val root = json.parseToJsonElement(
            post(api(baseUrl, "album", space, album, "cover-from-source"), body),
        ).jsonObject
        // A missing or JSON-null thumbnail becomes an IOException with a localized message. A
        // non-primitive value throws from jsonPrimitive instead.
        root["thumbnail"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException(Texte.t(Res.string.api_err_no_thumbnail))
    }

    /**
     * Whether the server reports [space] as recycled; null on any failure.
     */
    suspend fun recycleStatus(baseUrl: String, space: String): Boolean? = withContext(Dispatchers.IO) {
        runCatching {
            val root = json.parseToJsonElement(
                get(api(baseUrl, "recycle-status", space)),
            ).jsonObject
            // A missing key, or any value other than true, gives false rather than null. Null
            // comes only from a failed request, unparsable JSON or a non-object root.
            root["recycled"]?.jsonPrimitive?.content == "true"
        }.getOrNull()
    }

    /**
     * Deletes [filename] from [album] of [space].
     */
    suspend fun deleteFile(
        baseUrl: String,
        space: String,
        album: String,
        filename: String,
        albumContext: Boolean = false,
    ): DeleteResult = withContext(Dispatchers.IO) {
        deleteFileInternal(baseUrl, space, album, filename, albumContext)
    }

    /**
     * Revokes the server session; the local session is cleared even when the
     * call fails.
     */
    suspend fun logout(baseUrl: String) {
        // The explicit Unit type discards whatever post returns, so logout has no result.
        withContext<Unit>(Dispatchers.IO) {
            try {
                post(api(baseUrl, "logout"))
            } finally {
                // This runs whether or not post succeeds. A failure from post still reaches the
                // caller, after the session has been cleared.
                settings.clearSession()
            }
        }
    }

    /**
     * Uploads [file] as [filename] into [album] of [space].
     */
    suspend fun uploadFile(
        baseUrl: String,
        space: String,
        album: String,
        filename: String,
        file: File,
    ) {
        withContext(Dispatchers.IO) {
            uploadFileInternal(baseUrl, space, album, filename, file)
        }
    }

    /**
     * Imports [filename] from [fromAlbum] of [fromSpace] into [targetAlbum]
     * of [targetSpace].
     */
    suspend fun importFile(
        baseUrl: String,
        targetSpace: String,
        targetAlbum: String,
        fromSpace: String,
        fromAlbum: String,
        filename: String,
    ): ImportResult = withContext(Dispatchers.IO) {
        importFileInternal(baseUrl, targetSpace, targetAlbum, fromSpace, fromAlbum, filename)
    }

    /**
     * Albums that have no JSON file; uses the patient client.
     */
    suspend fun albumsWithoutJson(baseUrl: String): FoldersResponse =
        withContext(Dispatchers.IO) {
            decode(
                FoldersResponse.serializer(),
                get(api(baseUrl, "albums", "without-json"), patientClient),
            )
        }

    /**
     * Files of [folder] in [space].
     */
    suspend fun albumFiles(baseUrl: String, space: String, folder: String): AlbumFilesResponse =
        withContext(Dispatchers.IO) {
            decode(
                AlbumFilesResponse.serializer(),
                get(api(baseUrl, "album", "files", query = mapOf("space" to space, "folder" to folder))),
            )
        }

}
