/*
 * Shows a market browser window only while the window manager's saved state for it is open, and
 * lays its content out in a three-panel scaffold. The left panel pairs a search field with a
 * market tree. Picking a leaf group there stores it in state held by the content, and the second
 * panel lists that group's items. Each edit to the search text reruns the auto-suggest lookup off
 * the main thread, and the resulting item set filters the tree. A spinner shows while a non-blank
 * search is pending. One snackbar host state is both provided to descendants and passed to the
 * scaffold, so they share it.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.WindowPosition

import eve.data.EveItemType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikContext
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.IxlavikWindow
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.ThreePanelScaffold

@Composable
fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val windowState = windowManager.marketTreeWindowState
    // Nothing is composed unless the saved state is Open, and the smart cast that reaches
    // windowSettings below depends on this check.
    if (windowState !is SimpleSavedWindowState.Open) return

    val windowSettings = windowState.windowSettings

    // The defaults are wrapped in remembered lambdas, so the same function instances are handed
    // over on every recomposition.
    val windowPosition = remember { { WindowPosition.PlatformDefault } }
    val windowSize =
        remember { { IxlavikTheme.sizes.marketTreeWindowDefaultSize } }

    val composeWindowState = rememberWindowStateAndUpdateSettings(windowSettings,
        defaultPosition = windowPosition,
        defaultSize = windowSize,
    )

    // Remembered per window manager, so the close callback given to the window keeps its identity
    // across recompositions.
    val onCloseRequest = remember(windowManager) { windowManager::closeMarketTreeWindow }

    IxlavikWindow(
        onCloseRequest = onCloseRequest,
        windowState = composeWindowState,
        title = "Market",
    ) {
        MarketTreeWindowContent(Modifier.fillMaxSize())

        // Let the saved window state know which window it belongs to
        LaunchedEffect(windowState, window) {
            windowState.window = window
        }
    }
}

@Composable
private fun MarketTreeWindowContent(modifier: Modifier) {
    val snackbarHostState = remember { SnackbarHostState() }

    CompositionLocalProvider(
        LocalSnackbarHost provides snackbarHostState,
    ) {
        // This stays null until a leaf group is chosen, and MarketGroupItems receives that null as
        // it is.
        var displayedMarketGroupItem by remember { mutableStateOf<MarketTreeGroupItem?>(null) }

        ThreePanelScaffold(
            modifier,
            { panelModifier ->
                MarketTreeWithSearchField(
                    onLeafMarketGroupSelected = { displayedMarketGroupItem = it },
                    modifier = panelModifier,
                )
            },
            { panelModifier ->
                MarketGroupItems(
                    marketGroupItem = displayedMarketGroupItem,
                    modifier = panelModifier,
                )
            },
            snackbarHostState = snackbarHostState,
        )
    }
}

@Composable
internal fun MarketTreeWithSearchField(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    modifier: Modifier,
) {
    Column(modifier) {
        // The focus request runs in LaunchedEffect(Unit), so it happens once when the panel enters
        // composition, not on every keystroke.
        val focusRequester = remember { FocusRequester() }
        var searchText by remember { mutableStateOf("") }
        SearchField(
            modifier = Modifier
                .focusRequester(focusRequester)
                .fillMaxWidth()
                .padding(
                    top = IxlavikTheme.spacing.verticalEdgeMargin,
                    bottom = IxlavikTheme.spacing.small,
                )
                .padding(
                    horizontal = IxlavikTheme.spacing.horizontalEdgeMargin
                ),
            value = searchText,
            placeholder = "Item name",
        ) { searchText = it }

        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        val allItemsAutoSuggest = IxlavikContext.autoSuggest.allMarketItems
        // Keyed on searchText, so each edit cancels the running lookup and starts a new one.
        // Setting value to null first marks the result as pending, and a null result from
        // auto-suggest also leaves it null. For example, typing one more character clears the old
        // set and shows the spinner if the text is not blank. The new set replaces it when the
        // work on Dispatchers.Default finishes.
        val filteredItems = produceState<Set<EveItemType>?>(null, searchText) {
            value = null
            withContext(Dispatchers.Default) {
                value = allItemsAutoSuggest(searchText)?.toSet()
            }
        }.value

        // Without search results, every item passes
        val filter: (EveItemType) -> Boolean = { filteredItems?.contains(it) ?: true }

        MarketTree(
            onLeafMarketGroupSelected = onLeafMarketGroupSelected,
            filter = filter,
            showSpinner = filteredItems == null && searchText.isNotBlank(),
            modifier = Modifier.weight(1f)
        )
    }
}
