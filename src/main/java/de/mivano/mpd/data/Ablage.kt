package de.mivano.mpd.data

/**
 * Key-value store behind SettingsStore. Each getter returns its default only when the key is
 * absent, which includes after remove.
 */
interface Ablage {
    /**
     * Passing null as the default lets callers tell an absent key from a stored value.
     */
    fun getString(key: String, default: String?): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getLong(key: String, default: Long): Long
    fun putLong(key: String, value: Long)
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)

    /** Mengen-Wert (z. B. Backup-Gruppen). Default, wenn der Schlüssel fehlt. */
    fun getStringSet(key: String, default: Set<String>): Set<String>
    fun putStringSet(key: String, value: Set<String>)

    /** Einen Schlüssel entfernen (Default greift danach). */
    fun remove(key: String)
}
