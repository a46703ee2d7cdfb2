/*
 * Tracks which windows are open and builds the shared content every window shows.
 * IxlavikWindowManager keeps this as snapshot state, so window composables appear and disappear
 * with it, and hides fit windows whose handle was deleted. rememberWindowStateAndUpdateSettings
 * copies each window's position and size back into settings, and IxlavikWindow routes key events
 * to a per-window KeyShortcutsManager that IxlavikWindowContent also provides to its content.
 */
package ixlavik

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import eve.data.EveItemType
import ixlavik.ui.LocalTooltips
import ixlavik.ui.Tooltips
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.StandardDialogs

sealed class SimpleSavedWindowState {
    object Closed : SimpleSavedWindowState()

    class Open(val windowSettings: IxlavikSettings.WindowSettings) : SimpleSavedWindowState() {
        /**
         * Set once the window exists, so showing an open window can bring it to the front.
         */
        var window: ComposeWindow? = null
    }
}

class IxlavikWindowManager(private val settings: IxlavikSettings = IxlavikContext.settings) {
    val mainWindowState = WindowState(position = WindowPosition(80.dp, 60.dp), size = DpSize(1200.dp, 760.dp))

    private var mainWindowFitHandle: FitHandle? by mutableStateOf(null)
    /**
     * A deleted fit reads as none, without clearing the stored handle.
     */
    val fitHandleInMainWindow: FitHandle?
        get() = mainWindowFitHandle?.takeIf { !it.isDeleted }

    private val secondaryFitWindows = mutableStateListOf<IxlavikSettings.FitWindowSettings>()
    /**
     * Filters on every read, so a deleted fit's window disappears without being removed from the
     * list.
     */
    val openSecondaryFitWindowSettings: List<IxlavikSettings.FitWindowSettings>
        get() = secondaryFitWindows.filter { !it.requireFitHandle().isDeleted }

    var marketTreeWindowState: SimpleSavedWindowState by mutableStateOf(SimpleSavedWindowState.Closed)
        private set
    var graphsWindowOpen by mutableStateOf(false)
    var settingsWindowOpen by mutableStateOf(false)
    val infoWindowItems = mutableStateListOf<EveItemType>()

    fun openFitInMainWindow(fitHandle: FitHandle) {
        mainWindowFitHandle = fitHandle
    }

    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        val windowSettings = settings.fitWindows.getOrPut(fitHandle) { IxlavikSettings.FitWindowSettings(fitHandle) }
        // Reuses the fit's saved settings, so a reopened window keeps its last place; an already
        // open one is brought to the front, which does nothing until its window is known.
        if (windowSettings in secondaryFitWindows) windowSettings.window?.toFront() else secondaryFitWindows.add(windowSettings)
    }

    fun closeSecondaryFitWindow(fitHandle: FitHandle) {
        secondaryFitWindows.removeAll { it.requireFitHandle() == fitHandle }
    }

    /**
     * Brings an open window to the front; when closed, or open with no known window yet, it stores
     * a fresh Open state on the saved market tree settings.
     */
    fun showMarketTreeWindow() {
        (marketTreeWindowState as? SimpleSavedWindowState.Open)?.window?.toFront()
            ?: run { marketTreeWindowState = SimpleSavedWindowState.Open(settings.marketTreeWindow) }
    }

    fun closeMarketTreeWindow() {
        marketTreeWindowState = SimpleSavedWindowState.Closed
    }

    fun showSettingsWindow() {
        settingsWindowOpen = true
    }

    fun showInfoWindow(item: EveItemType) {
        // Each item gets at most one info window.
        if (item !in infoWindowItems) infoWindowItems.add(item)
    }
}

val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> { error("Missing IxlavikWindowManager") }

@Composable
fun rememberWindowStateAndUpdateSettings(
    windowSettings: IxlavikSettings.WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
): WindowState {
    val windowState = remember {
        // Saved values win; the default lambdas run only for what was never saved.
        WindowState(position = windowSettings.position ?: defaultPosition(), size = windowSettings.size ?: defaultSize())
    }
    LaunchedEffect(windowState) {
        // Every change of position or size is written back, so the next window made from the same
        // settings opens there.
        snapshotFlow { windowState.position to windowState.size }.collect { (position, size) ->
            windowSettings.position = position
            windowSettings.size = size
        }
    }
    return windowState
}

// What every window's content reads: the theme, key shortcuts, dialogs and tooltips.
@Composable
fun IxlavikWindowContent(
    shortcuts: KeyShortcutsManager = remember { KeyShortcutsManager() },
    content: @Composable () -> Unit,
) {
    val dialogs = remember { StandardDialogs() }
    val tooltips = remember { Tooltips() }
    MaterialTheme {
        CompositionLocalProvider(
            LocalKeyShortcutsManager provides shortcuts,
            LocalStandardDialogs provides dialogs,
            LocalTooltips provides tooltips,
        ) {
            Surface {
                // Key events that no child consumed reach this box and go to the shortcuts.
                Box(Modifier.fillMaxSize().onKeyEvent(shortcuts::handle)) {
                    content()
                    // Drawn after the content so tooltips and dialogs lie above it.
                    tooltips.Show()
                    dialogs.Show()
                }
            }
        }
    }
}

@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    windowState: WindowState,
    title: String,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    val shortcuts = remember { KeyShortcutsManager() }
    // The same manager backs the window's key handler and the content, so one set of registered
    // shortcuts serves both.
    Window(onCloseRequest, windowState, title = title, onKeyEvent = shortcuts::handle) {
        IxlavikWindowContent(shortcuts) { content() }
    }
}
