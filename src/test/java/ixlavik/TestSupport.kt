/*
 * Provides test helpers: a fresh fits folder, an in-memory clipboard, and a main window composed
 * with a given window manager and clipboard. The clipboard and window manager are put in as
 * composition locals, so the app code under test reads them as it would in the real program.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ixlavik.ui.MainWindowContent
import java.nio.file.Files

// Points the saved fits at a new temporary folder and loads them, as the program does at its start.
fun useNewFitsFolder() {
    System.setProperty("ixlavik.dir", Files.createTempDirectory("ixlavik").toString())
    IxlavikContext.fits.load()
}

/**
 * Holds the clipboard text in a plain field, so tests can set and read it directly.
 */
class TestClipboard : ClipboardManager {
    var content: AnnotatedString? = null

    override fun getText() = content

    override fun setText(annotatedString: AnnotatedString) {
        content = annotatedString
    }
}

@Composable
fun MainWindow(windowManager: IxlavikWindowManager, clipboard: ClipboardManager = TestClipboard()) {
    CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager, LocalClipboardManager provides clipboard) {
        IxlavikWindowContent { MainWindowContent() }
    }
}
