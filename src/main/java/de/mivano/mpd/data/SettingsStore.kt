package de.mivano.mpd.data

import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Speichert Server-URL (+ optionalen Zertifikats-Fingerabdruck), Session und App-Einstellungen dauerhaft. */
class SettingsStore(private val prefs: Ablage) {

    var baseUrl: String?
        get() = prefs.getString("base_url", null)
        set(v) = prefs.putString("base_url", v)

    /** SHA-256-Fingerabdruck des vertrauten Server-Zertifikats. */
    var trustedCertSha256: String?
        get() = prefs.getString("trusted_cert_sha256", null)
        set(v) = prefs.putString("trusted_cert_sha256", v)

    fun saveSession(cookieValue: String, expiresAt: Long) {
        prefs.putString("session_cookie", cookieValue)
        prefs.putLong("session_expires_at", expiresAt)
    }

    fun session(): Pair<String, Long>? {
        // Unlike bearerToken, no expiry check happens here. A missing expiry comes back as 0.
        val v = prefs.getString("session_cookie", null) ?: return null
        val exp = prefs.getLong("session_expires_at", 0L)
        return v to exp
    }

    fun clearSession() {
        // Bearer keys are cleared too, so logout removes both kinds of credential.
        prefs.remove("session_cookie")
        prefs.remove("session_expires_at")
        prefs.remove("bearer_token")
        prefs.remove("bearer_expires_at")
    }

    // Backup
    var backupEnabled: Boolean
        get() = prefs.getBoolean("backup_enabled", false)
        set(v) = prefs.putBoolean("backup_enabled", v)

    var backupPrivat: Boolean
        get() = prefs.getBoolean("backup_privat", false)
        set(v) = prefs.putBoolean("backup_privat", v)

    /** Zeitpunkt, ab dem gesichert wird (Standard 0). */
    var backupSince: Long
        get() = prefs.getLong("backup_since", 0L)
        set(v) = prefs.putLong("backup_since", v)

    /** Nur WLAN sichern (Standard an). */
    var backupWifiOnly: Boolean
        get() = prefs.getBoolean("backup_wifi_only", true)
        set(v) = prefs.putBoolean("backup_wifi_only", v)

    /** Welche Bucket-Gruppen gesichert werden (Vorbelegung: Kamera). */
    var backupBuckets: Set<String>
        get() = prefs.getStringSet("backup_buckets", setOf("Camera"))
        set(v) = prefs.putStringSet("backup_buckets", v)

    /** Gruppen, die in der Zeitleiste ausgeblendet sind. */
    var timelineHiddenBuckets: Set<String>
        get() = prefs.getStringSet("timeline_hidden_buckets", emptySet())
        set(v) = prefs.putStringSet("timeline_hidden_buckets", v)

    var backupLastRun: Long
        get() = prefs.getLong("backup_last_run", 0L)
        set(v) = prefs.putLong("backup_last_run", v)

    var backupUploaded: Long
        get() = prefs.getLong("backup_uploaded", 0L)
        set(v) = prefs.putLong("backup_uploaded", v)

    /** Zuletzt aktiver Nutzername. */
    var lastUser: String?
        get() = prefs.getString("last_user", null)
        set(v) = prefs.putString("last_user", v)

    /** Gewähltes Farbthema (Name als String). */
    var themeName: String?
        get() = prefs.getString("theme", null)
        set(v) = prefs.putString("theme", v)

    /** Bearer-Token mit Ablaufzeitpunkt speichern. */
    fun saveBearer(token: String, expiresAt: Long) {
        prefs.putString("bearer_token", token)
        prefs.putLong("bearer_expires_at", expiresAt)
    }

    /** Gültiges Bearer-Token oder null, wenn keins gespeichert oder es abgelaufen ist. */
    fun bearerToken(): String? {
        val t = prefs.getString("bearer_token", null) ?: return null
        // A missing expiry reads as 0 and so counts as expired. Expiry is in epoch milliseconds,
        // and a token expiring exactly now is already rejected.
        if (prefs.getLong("bearer_expires_at", 0L) <= System.currentTimeMillis()) return null
        return t
    }

    /** Gewähltes Farbthema der Memories (Standard "auto"). */
    var memoriesTheme: String
        get() = prefs.getString("memories_theme", "auto") ?: "auto"
        set(v) = prefs.putString("memories_theme", v)

    /** Stabile Geräte-ID für Benachrichtigungen; wird beim ersten Zugriff erzeugt und gespeichert. */
    val notifyDeviceId: String
        get() = prefs.getString("notify_device_id", null) ?: UUID.randomUUID().toString().also {
            // Only the first read without a stored ID writes one. Later reads return the stored
            // value.
            prefs.putString("notify_device_id", it)
        }

    /** Gewähltes Thema für die Zeitleiste (Standard "dunkel"). */
    var timelineTheme: String
        get() = prefs.getString("timeline_theme", "dunkel") ?: "dunkel"
        set(v) = prefs.putString("timeline_theme", v)

    /** App-Sprache. */
    var appLanguage: String?
        get() = prefs.getString("app_language", null)
        set(v) { prefs.putString("app_language", v) }

    /** Trails-Standard-Aufnahmestufe (Standard "normal"). */
    var trailsRecordingLevel: String
        get() = prefs.getString("trails_recording_level", "normal") ?: "normal"
        set(v) = prefs.putString("trails_recording_level", v)

    /** Zuletzt gewählter Start-Tab. */
    var homeTab: Int
        get() = prefs.getInt("home_tab", 0)
        set(v) = prefs.putInt("home_tab", v)

    /** Höchste bereits angezeigte Benachrichtigungs-ID. */
    var notifyLastShownId: Long
        get() = prefs.getLong("notify_last_shown_id", 0L)
        set(v) = prefs.putLong("notify_last_shown_id", v)

    // ── Geräte-Merkliste der eigenen Links ────────────────────────
    // Je Link-Art eine als JSON gespeicherte Map Hash → Token.

    /** Liest die Token-Map; fehlt sie oder ist sie unlesbar, gibt es eine leere. */
    private fun tokenMap(key: String): MutableMap<String, String> {
        val roh = prefs.getString(key, null) ?: return mutableMapOf()
        return try {
            // Unreadable JSON yields an empty map, so the next save overwrites the stored value.
            Json.decodeFromString(tokenSerializer, roh).toMutableMap()
        } catch (_: Throwable) {
            mutableMapOf()
        }
    }

    private fun saveTokenMap(key: String, map: Map<String, String>) {
        prefs.putString(key, Json.encodeToString(tokenSerializer, map))
    }

    /**
     * Set during construction, so it is ready before any method here can run, even though it is
     * declared below them.
     */
    private val tokenSerializer: KSerializer<Map<String, String>> = MapSerializer(
        String.serializer(),
        String.serializer(),
    )

    /** Merkt ein Token unter seinem Hash; leere Werte werden ignoriert. */
    fun rememberToken(art: LinkArt, hash: String, token: String) {
        // An existing token under the same hash is replaced.
        if (hash.isBlank() || token.isBlank()) return
        val m = tokenMap(art.key)
        m[hash] = token
        saveTokenMap(art.key, m)
    }

    fun tokenFor(art: LinkArt, hash: String): String? = tokenMap(art.key)[hash]

    fun forgetToken(art: LinkArt, hash: String) {
        val m = tokenMap(art.key)
        // Writes only when something was actually removed.
        if (m.remove(hash) != null) saveTokenMap(art.key, m)
    }

    /** Entfernt alle Einträge, deren Hash nicht in [lebendeHashes] steht. */
    fun pruneTokens(art: LinkArt, lebendeHashes: Collection<String>) {
        val m = tokenMap(art.key)
        val vorher = m.size
        // An empty lebendeHashes clears the whole map.
        m.keys.retainAll(lebendeHashes.toSet())
        if (m.size != vorher) saveTokenMap(art.key, m)
    }

    /**
     * The keys are storage keys. Renaming them orphans the maps already saved.
     */
    enum class LinkArt(val key: String) {
        SHARE("known_share_tokens"),
        CONTRIB("known_contrib_tokens"),
    }
}
