/*
 * Wraps SettingsStore for link tokens of each kind. Store saves the token under its tokenHash, so
 * lookup, forgetting and pruning work with the hash alone. Prune is given the hashes that are
 * still alive.
 */
package de.mivano.mpd.state

import de.mivano.mpd.data.SettingsStore
import de.mivano.mpd.util.tokenHash

/** Verwaltet Link-Tokens über den SettingsStore. */
internal class LinkTokens(private val settings: SettingsStore) {
    fun store(art: SettingsStore.LinkArt, token: String) =
        settings.rememberToken(art, tokenHash(token), token)
    fun tokenFor(art: SettingsStore.LinkArt, tokenHash: String): String? =
        settings.tokenFor(art, tokenHash)
    fun forget(art: SettingsStore.LinkArt, tokenHash: String) =
        settings.forgetToken(art, tokenHash)
    fun prune(art: SettingsStore.LinkArt, lebendeHashes: Collection<String>) =
        settings.pruneTokens(art, lebendeHashes)
}
