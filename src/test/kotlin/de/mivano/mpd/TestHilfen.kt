package de.mivano.mpd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.fail

/** Runs [block] on the UI thread, where the view model's state lives. */
fun <T> onMain(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

/** Waits up to 15 s for [cond], read on the UI thread. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!onMain(cond)) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
