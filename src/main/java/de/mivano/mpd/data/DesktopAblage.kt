/*
 * Keeps settings persistently on the desktop JVM in a user node of java.util.prefs and writes
 * every change through with flush at once. String sets are stored as one string joined by a
 * newline and split again when read.
 */
package de.mivano.mpd.data

import java.util.prefs.Preferences

/**
 * Persistente Ablage für die Desktop-JVM auf Basis von Java-Preferences.
 * Jede Änderung wird sofort geschrieben (flush).
 */
class DesktopAblage(node: String = "de/mivano/mpd") : Ablage {
    private val prefs: Preferences = Preferences.userRoot().node(node)
    private val trenner = "\n"

    override fun getString(key: String, default: String?): String? = prefs.get(key, default)
    override fun putString(key: String, value: String?) {
        // A null value removes the key, so later reads return the caller's default.
        if (value == null) prefs.remove(key) else prefs.put(key, value)
        prefs.flush()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    override fun putBoolean(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
        prefs.flush()
    }

    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)
    override fun putLong(key: String, value: Long) {
        prefs.putLong(key, value)
        prefs.flush()
    }

    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) {
        prefs.putInt(key, value)
        prefs.flush()
    }

    override fun getStringSet(key: String, default: Set<String>): Set<String> {
        // A missing key yields the caller's default, while a stored empty string still counts as
        // present.
        val roh = prefs.get(key, null) ?: return default
        // Without this check, "".split would give [""], a set holding one empty string. For
        // example, {"a","b"} is stored as "a\nb".
        return if (roh.isEmpty()) emptySet() else roh.split(trenner).toSet()
    }

    override fun putStringSet(key: String, value: Set<String>) {
        prefs.put(key, value.joinToString(trenner))
        prefs.flush()
    }

    override fun remove(key: String) {
        prefs.remove(key)
        prefs.flush()
    }
}
