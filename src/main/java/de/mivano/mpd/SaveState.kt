package de.mivano.mpd

/** Speicher-Zustand für den Speichern-Button. */
enum class SaveState { Idle, Unsaved, Saving, Saved, Error }
