/*
 * Starts the Compose application: the main window with its Window menu, plus the secondary
 * windows, all sharing one IxlavikWindowManager through a composition local.
 */
package ixlavik

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.application
import ixlavik.ui.FitWindows
import ixlavik.ui.InfoWindows
import ixlavik.ui.MainWindowContent
import ixlavik.ui.SettingsWindow
import ixlavik.ui.graphs.GraphsWindow
import ixlavik.ui.market.MarketTreeWindow

fun main() = application {
    val windowManager = remember { IxlavikWindowManager() }
    CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
        // Closing the main window exits the whole application.
        IxlavikWindow(::exitApplication, windowManager.mainWindowState, "Ixlavik") {
            MenuBar {
                Menu("Window") {
                    Item("Market", onClick = windowManager::showMarketTreeWindow)
                    Item("Graphs", onClick = { windowManager.graphsWindowOpen = true })
                    Item("Settings", onClick = windowManager::showSettingsWindow)
                }
            }
            MainWindowContent()
        }
        // Composed beside the main window, so each one shows or hides itself from the manager's
        // state.
        FitWindows()
        MarketTreeWindow()
        GraphsWindow()
        InfoWindows()
        SettingsWindow()
    }
}
