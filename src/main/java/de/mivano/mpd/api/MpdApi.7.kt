package de.mivano.mpd.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Every call switches to Dispatchers.IO, so callers may suspend from any thread; nothing is caught
 * here, so request failures reach the caller.
 */
class MpdApi {

    suspend fun createAlbum(baseUrl: String, space: String, folderName: String, thumbnail: String): Unit = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("space", JsonPrimitive(space))
            put("folder_name", JsonPrimitive(folderName))
            put("thumbnail", JsonPrimitive(thumbnail))
        }
        // This is the only request here that passes patientClient; the others omit the client
        // argument.
        post(api(baseUrl, arrayOf("album", "create")), jsonBody(body), patientClient)
    }

    suspend fun createEmptyAlbum(baseUrl: String, space: String, folderName: String): Unit = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("space", JsonPrimitive(space))
            put("folder_name", JsonPrimitive(folderName))
        }
        post(api(baseUrl, arrayOf("album", "create-empty")), jsonBody(body))
    }

    suspend fun registerNotifyDevice(baseUrl: String, deviceId: String, name: String): Unit = withContext(Dispatchers.IO) {
        val body = jsonBody(buildJsonObject {
            put("name", JsonPrimitive(name))
            // Platform and transport are fixed values, so every registration from this code
            // reports android with poll.
            put("platform", JsonPrimitive("android"))
            put("transport", JsonPrimitive("poll"))
        })
        // The device is addressed by deviceId in the path; name is the only caller-supplied body
        // field.
        put(api(baseUrl, arrayOf("notify", "devices", deviceId)), body)
    }

    suspend fun adminUsers(baseUrl: String): AdminUsersResponse = withContext(Dispatchers.IO) {
        decode(AdminUsersResponse.serializer(), get(api(baseUrl, arrayOf("admin", "users"))))
    }

    /**
     * The body is forwarded as given; no fields are checked here.
     */
    suspend fun adminCreateUser(baseUrl: String, body: JsonObject): Unit = withContext(Dispatchers.IO) {
        post(api(baseUrl, arrayOf("admin", "users")), jsonBody(body))
    }

    suspend fun adminPatchUser(baseUrl: String, username: String, body: JsonObject): Unit = withContext(Dispatchers.IO) {
        patch(api(baseUrl, arrayOf("admin", "users", username)), jsonBody(body))
    }

    suspend fun adminDeleteUser(baseUrl: String, username: String): Unit = withContext(Dispatchers.IO) {
        delete(api(baseUrl, arrayOf("admin", "users", username)))
    }

    suspend fun userSettings(baseUrl: String): UserSettingsData = withContext(Dispatchers.IO) {
        decode(UserSettingsData.serializer(), get(api(baseUrl, arrayOf("settings", "me"))))
    }
}
