package de.mivano.mpd.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import de.mivano.mpd.AppState
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.DesktopPlattform
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.onMain
import de.mivano.mpd.waitFor
import de.mivano.mpd.stub.StubServer
import de.mivano.mpd.ui.theme.MpdTheme
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import java.util.prefs.Preferences
import javax.imageio.ImageIO

/**
 * An admin logged in through AppViewModel(DesktopPlattform()) against the replacement server on
 * 127.0.0.1, English texts, and what Main gives the screens: the image loader over the view model's
 * HTTP client and the system services (here recording the clipboard instead of the real one, which a
 * headless test lacks).
 */
abstract class MitServer {
    @TempDir lateinit var daten: File
    lateinit var server: StubServer
    lateinit var vm: AppViewModel
    val kopiert = ArrayList<String>()

    @BeforeEach
    fun start() {
        Locale.setDefault(Locale.ENGLISH)
        Preferences.userRoot().node("de/mivano/mpd").apply { clear(); flush() }
        server = StubServer.start(dataDir = daten, adminUser = "admin", adminPassword = "geheim-123")
        vm = onMain { AppViewModel(DesktopPlattform()) }
        onMain { vm.serverUrl = server.baseUrl; vm.username = "admin"; vm.password = "geheim-123"; vm.login() }
        waitFor("login") { vm.state is AppState.LoggedIn }
    }

    @AfterEach
    fun stop() = server.stop()

    val who: WhoAmI get() = (vm.state as AppState.LoggedIn).who


    /** A photo file in a folder of the shared space, as a user's upload leaves it. */
    fun foto(folder: String, name: String) {
        val f = File(daten, "spaces/shared/$folder/$name").apply { parentFile.mkdirs() }
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f)
    }

    private val dienste = object : SystemDienste by DesktopSystemDienste(DesktopPlattform().settings) {
        override fun kopiere(label: String, wert: String, meldung: (String) -> Unit) { kopiert += wert }
    }

    @Composable
    fun MitDiensten(content: @Composable () -> Unit) =
        MpdTheme(vm.themeId) { CompositionLocalProvider(LocalSystemDienste provides dienste, content = content) }

    fun imageLoader() = ImageLoader.Builder(PlatformContext.INSTANCE)
        .components { add(OkHttpNetworkFetcherFactory(callFactory = { vm.api.httpClient() })) }.build()
}
