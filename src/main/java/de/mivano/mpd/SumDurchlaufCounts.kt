package de.mivano.mpd

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Durchläufe über alle übergebenen Galerien summieren und als [durchlaufCount]
 * setzen. Ein Fehler lässt den Wert unverändert.
 */
fun AppViewModel.loadDurchlaufCount(spaces: List<String>) {
    viewModelScope.launch {
        // One failing space drops the whole sum. durchlaufCount then keeps its previous value.
        runCatching {
            var total = 0
            for (space in spaces) total += api.durchlaufTotal(baseUrl, space)
            total
        }.onSuccess { durchlaufCount = it }
    }
}
