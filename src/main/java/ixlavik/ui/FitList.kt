/*
 * Renders the saved-fits side panel: a search field, a selectable list of fit handles with
 * renaming, a context menu and key shortcuts, and buttons to create or import fits. FitListPanel
 * derives the shown handles from the search text. It wraps them with the lazy list state in a
 * FitListState whose selection model is shared by the key handlers, the list and the context menu,
 * and it rebuilds that state whenever the filtered list, the list state or the query's emptiness
 * changes. Creating, importing, renaming and deleting go up through callbacks, while opening goes
 * through LocalFitOpener and copying through a remembered fit copier. FitList draws each handle as
 * a FitListItem, or as a FitNameEditor for the handle stored in fitHandleBeingRenamed, and both
 * are laid out by FitListItemLayout.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenu
import compose.utils.EasyTooltipPlacement
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.utils.itemIndexAt
import compose.widgets.LazyColumnExt
import compose.widgets.ScrollShadow
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.itemsInPage
import compose.widgets.moveSelectionWithKeys
import eve.data.ShipType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ixlavik.FitHandle
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.EmptyIcon
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SearchField
import ixlavik.utils.DpOffsetX
import ixlavik.utils.DpOffsetY
import ixlavik.utils.ItemNameEditor
import ixlavik.utils.copyName
import ixlavik.utils.indexOfOrNull
import ixlavik.utils.nonFocusable

/**
 * The caller owns creating, importing, renaming and deleting through these callbacks.
 * displayedFitHandle marks the fit shown elsewhere, and while the query is empty that fit is also
 * selected.
 */
@Composable
fun FitListPanel(
    onRenameFit: (FitHandle, newName: String) -> Unit,
    onCreateNewFit: () -> Unit,
    onImportFitFromClipboard: () -> Unit,
    onImportFitsFromXmlFile: () -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    displayedFitHandle: FitHandle?,
) {
    // Holds the current query. It is read by the derived state below and by isQueryEmpty, and it
    // is reset to empty after duplicating so the new fit is visible.
    val searchText = remember { mutableStateOf("") }
    val fitManagement = IxlavikContext.fits

    // derivation of the shown fit handles:
    // If the search text field is empty, we'll just use all fit handles,
    // otherwise invoke the search.
    val filteredFitHandlesOrNull = remember {
        // derivedStateOf recomputes only when a state it reads changes, here the search text or
        // the handles key. With an empty query the full handle list is used; otherwise the search
        // runs synchronously inside runBlocking, so its result is ready for this same composition.
        derivedStateOf {
            fitManagement.handlesKey // mark fit handles as key to be notified of their changes

            when {
                searchText.value.isEmpty() -> fitManagement.handles
                else -> runBlocking { filterFitHandles(searchText.value) }
            }
        }
    }
    val isQueryEmpty = searchText.value.isEmpty()
    // A null result from the derivation is shown as an empty list.
    val filteredFitHandles = filteredFitHandlesOrNull.value ?: emptyList()

    val lazyListState = rememberLazyListState()
    // Keyed on the filtered list, so every change of handles or query produces a fresh
    // FitListState. Its selection resets to the first row, or is cleared when the list is empty. A
    // rename in progress lives in the old state and is dropped with it.
    val fitListState = remember(filteredFitHandles, lazyListState, isQueryEmpty) {
        FitListState(filteredFitHandles, lazyListState, isQueryEmpty).apply {
            // select the first fit, or nothing if there are no fits
            if (filteredFitHandles.isEmpty()) {
                selectionModel.clearSelection()
            } else {
                selectionModel.selectIndex(0)
            }
        }
    }

    val selectionModel = fitListState.selectionModel
    // Runs after the reset above, so with an empty query the displayed fit replaces the default
    // first-row selection. If the displayed fit is not in the list, the first row stays selected.
    // While a query is typed, the first match stays selected instead.
    LaunchedEffect(selectionModel, displayedFitHandle, isQueryEmpty) {
        // if a fit handle is currently displayed, always select it if the query is empty
        if (displayedFitHandle != null && isQueryEmpty) {
            val newSelectionIndex = indexOfOrNull(filteredFitHandles, displayedFitHandle)
                ?: return@LaunchedEffect

            selectionModel.selectIndex(newSelectionIndex)
        }
    }
    // Keyed on the size only, so it reacts to additions and removals. Example: with 5 handles and
    // row 4 selected, deleting two leaves lastIndex 2, so the selection moves to row 2.
    LaunchedEffect(fitListState.fitHandles.size) {
        // if the list of handles change, make sure that we have no invalid selection
        val newIndex = selectionModel.selectedIndex ?: return@LaunchedEffect

        if (newIndex > fitListState.fitHandles.lastIndex) {
            selectionModel.selectIndex(fitListState.fitHandles.lastIndex)
        }
    }

    val fitOpener = LocalFitOpener.current
    // The copier is remembered here and passed down, so the Ctrl/Cmd+C handler and the context
    // menu share one instance.
    val fitCopier = rememberFitCopier()
    val scope = rememberCoroutineScope()

    // The duplicate coroutine outlives the composition that launched it. It reads the state
    // through this updated reference so it can see FitListState instances created later.
    val currentFitListState by rememberUpdatedState(fitListState)

    Column(
        modifier = Modifier
            .width(IxlavikTheme.sizes.savedFitsPanelWidth)
            .fillMaxHeight()
            .moveSelectionWithKeys(selectionModel, fitListState.lazyListState::itemsInPage, true)
            .onKeyShortcut(Key.F2, onPreview = true) {
                // Setting the handle turns that row into the name editor in FitList. With nothing
                // selected this sets null, which leaves renaming off.
                fitListState.fitHandleBeingRenamed = selectionModel.selectedHandle()
            }
            .onKeyShortcut(KeyShortcut.deleteItem) {
                selectionModel.selectedHandle()?.let { selectedHandle ->
                    onDeleteFits(listOf(selectedHandle))
                }
            }
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                // leave the key to the rename text field while a fit is being renamed
                if (fitListState.fitHandleBeingRenamed != null) {
                    consumeEvent = false
                    return@onKeyShortcut
                }
                // Plain Enter opens the selected fit through openFitPreferCurrentWindow, while
                // Command+Enter below opens it in a secondary window.
                selectionModel.selectedHandle()?.let { selectedHandle ->
                    fitOpener.openFitPreferCurrentWindow(selectedHandle)
                }
            }
            .onKeyShortcut(KeyShortcut.anyEnter(KeyboardModifierMatcher.command), onPreview = true) {
                selectionModel.selectedHandle()?.let { selectedHandle ->
                    fitOpener.openFitInSecondaryWindow(selectedHandle)
                }
            }
            .onKeyShortcut(KeyShortcut.copyToClipboard, onPreview = true) {
                // leave the key to the rename text field while a fit is being renamed
                if (fitListState.fitHandleBeingRenamed != null) {
                    consumeEvent = false
                    return@onKeyShortcut
                }
                fitListState.selectionModel.selectedHandle()?.let { selectedHandle ->
                    fitCopier.copy(selectedHandle)
                }
            },
    ) {
        // The search field keeps no text of its own. Each edit goes into searchText, which drives
        // the derived filtering above.
        FitSearchField(
            searchText = searchText.value,
            onSearched = { searchText.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = IxlavikTheme.spacing.small)
                .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
        )
        FitList(
            fitListState,
            displayedFitHandle,
            onRenameFit = onRenameFit,
            onDuplicateFit = { fitHandle ->
                scope.launch {
                    // copyName receives every saved fit name, not just the filtered ones, so the
                    // copy's name is checked against all fits.
                    val duplicatedName = copyName(
                        fitHandle.name,
                        fitManagement.handles.asSequence().map { it.name },
                    )

                    // Suspends until the duplicate exists. Only then is it opened and the query
                    // cleared, so the full list, including the new fit, is shown.
                    val newFitHandle = fitManagement.duplicate(fitHandle, duplicatedName)
                    fitOpener.openFitPreferCurrentWindow(newFitHandle)

                    searchText.value = ""

                    // The list state is rebuilt by the next recomposition, so wait for the one
                    // that contains the new fit.
                    launch {
                        // snapshotFlow emits each new FitListState, and first waits for the one
                        // whose handles contain the duplicate. It then selects the duplicate and
                        // opens its name editor so the copy can be renamed at once.
                        val newFitListState = snapshotFlow { currentFitListState }.first { newFitHandle in it.fitHandles }
                        newFitListState.selectionModel.selectItem(newFitHandle)
                        newFitListState.fitHandleBeingRenamed = newFitHandle
                    }
                }
            },
            onDeleteFits = onDeleteFits,
            fitCopier = fitCopier,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        // The buttons are right-aligned with small gaps. nonFocusable keeps them out of keyboard
        // focus, leaving focus on the list and the search field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                    vertical = IxlavikTheme.spacing.medium,
                ),
            horizontalArrangement = Arrangement.spacedBy(
                IxlavikTheme.spacing.small,
                Alignment.End
            ),
            verticalAlignment = Alignment.Top,
        ) {
            // The tooltip sits just above the button and shows CreateNewFitKeyShortcut next to its
            // text.
            IxlavikTheme.RaisedButtonWithText(
                "New Fit",
                onClick = onCreateNewFit,
                modifier = Modifier
                    .nonFocusable()
                    .tooltip(
                        text = "Create new fit",
                        keyShortcut = CreateNewFitKeyShortcut,
                        position = EasyTooltipPlacement.ElementTopCenter(offset = DpOffsetY(-IxlavikTheme.spacing.xxsmall)),
                    ),
            )

            ImportFitsButton(
                onImportFitFromClipboard, onImportFitsFromXmlFile,
                modifier = Modifier
                    .nonFocusable()
                    .tooltip(
                        text = "Import fits from external sources",
                        position = EasyTooltipPlacement.ElementTopCenter(offset = DpOffsetY(-IxlavikTheme.spacing.xxsmall)),
                    ),
            )
        }
    }
}

@Composable
private fun FitSearchField(
    searchText: String,
    onSearched: (String) -> Unit,
    modifier: Modifier,
) {
    // Remembered so the same requester stays attached across recompositions.
    val focusRequester = remember { FocusRequester() }

    SearchField(
        value = searchText,
        placeholder = "Fit or ship name",
        onSearched = onSearched,
        keyShortcut = KeyShortcut(Key.F, KeyboardModifierMatcher.command),
        modifier = modifier
            .testTag("fit-search-field")
            .focusRequester(focusRequester),
    )

    // The Unit key runs this once when the field enters composition, not on every search change.
    LaunchedEffect(Unit) {
        // focus the search field when it's first shown
        focusRequester.requestFocus()
    }
}

/**
 * Gives the single selected handle, or null when nothing is selected.
 */
private fun SingleItemListSelectionModel<FitHandle>.selectedHandle(): FitHandle? = selectedItem()

@Composable
private fun FitList(
    fitListState: FitListState,
    currentlyDisplayedFit: FitHandle?,
    onRenameFit: (FitHandle, newName: String) -> Unit,
    onDuplicateFit: (FitHandle) -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    fitCopier: FitCopier,
    modifier: Modifier = Modifier,
) {
    val fitHandles = fitListState.fitHandles

    // With no handles, only a message is shown. Its text tells apart having no fits at all from
    // having no matches for the query.
    if (fitHandles.isEmpty()) {
        Text(
            if (fitListState.isQueryEmpty) "No fits yet" else "No matching fits",
            modifier
                .fillMaxWidth()
                .padding(top = IxlavikTheme.spacing.xxlarge),
            textAlign = TextAlign.Center,
        )
        return
    }

    val selectionModel = fitListState.selectionModel
    val fitOpener = LocalFitOpener.current

    Box(modifier = modifier) {
        // Focus target for the list itself. Clicking the list requests it, and it is requested
        // again when renaming ends so keyboard navigation resumes.
        val focusRequester = remember { FocusRequester() }
        // remember over mutableStateOf keeps one DropdownMenuState instance; opening and closing
        // change its status field.
        val contextMenuState by remember { mutableStateOf(DropdownMenuState()) }

        // Shadows at both ends show that the list can scroll further.
        ScrollShadow(fitListState.lazyListState, true, true)
        LazyColumnExt(
            state = fitListState.lazyListState,
            selectionModel = selectionModel,
            selectionBackground = IxlavikTheme.colors.selectedItemBackground(),
            modifier = Modifier
                .testTag("fit-list")
                .onOpenContextMenu { localPosition ->
                    selectionModel.selectIndex(itemIndexAt(fitListState.lazyListState, localPosition.y) ?: return@onOpenContextMenu)
                    contextMenuState.status = DropdownMenuState.Status.Open(localPosition)
                }
                .focusWhenClicked(focusRequester),
        ) {
            items(fitHandles.size) { idx ->
                val fitHandle = fitHandles[idx]
                // Only the handle stored in fitHandleBeingRenamed shows an editor; rows are
                // matched by FitHandle equality.
                if (fitListState.fitHandleBeingRenamed == fitHandle) {
                    // The editor reports the new name through onRename. onEditingFinished clears
                    // the rename state and gives focus back to the list.
                    FitNameEditor(
                        fitName = fitHandle.name,
                        shipType = fitHandle.shipType,
                        modifier = Modifier,
                        onRename = { newName -> onRenameFit(fitHandle, newName) },
                        onEditingFinished = {
                            fitListState.fitHandleBeingRenamed = null
                            focusRequester.requestFocus()
                        },
                    )
                } else {
                    FitListItem(
                        fitName = fitHandle.name,
                        shipType = fitHandle.shipType,
                        isCurrentlyDisplayed = fitHandle == currentlyDisplayedFit,
                        modifier = Modifier.pointerInput(fitHandle) {
                            // pointerInput is keyed on fitHandle, so the gesture handler restarts
                            // when a row shows a different handle. A double tap opens the fit
                            // through openFitPreferCurrentWindow.
                            detectTapGestures(
                                onDoubleTap = { fitOpener.openFitPreferCurrentWindow(fitHandle) }
                            )
                        },
                    )
                }
            }
        }

        val windowManager = LocalIxlavikWindowManager.current
        val scope = rememberCoroutineScope()

        ContextMenu(contextMenuState) {
            // Local helper for menu items. Each item acts on the selection at click time rather
            // than on a captured handle, so it works on whichever row the right-click selected.
            @Composable
            fun menuItem(
                text: String,
                icon: @Composable () -> Unit = EmptyIcon,
                keyShortcut: KeyShortcut? = null,
                action: (FitHandle) -> Unit,
            ) {
                // reserveSpaceForKeyShortcut keeps the labels aligned whether or not an item shows
                // a shortcut.
                MenuItem(
                    text = text,
                    icon = icon,
                    keyShortcut = keyShortcut,
                    reserveSpaceForKeyShortcut = true,
                    onCloseMenu = contextMenuState::close,
                    action = {
                        selectionModel.selectedHandle()?.let(action)
                    },
                )
            }

            menuItem(
                "Open in New Window",
                icon = { Icons.OpenInNewWindow() },
                keyShortcut = KeyShortcut(Key.Enter, KeyboardModifierMatcher.command)
            ) { fitHandle ->
                fitOpener.openFitInSecondaryWindow(fitHandle)
            }
            // engineFitOf suspends, so the lookup runs in the remembered scope before the info
            // window for the fit's ship is shown.
            menuItem("Ship Info", icon = { Icons.ShipInfo() }, keyShortcut = null) { fitHandle ->
                scope.launch {
                    val fit = IxlavikContext.fits.engineFitOf(fitHandle)
                    windowManager.showInfoWindow(fit.ship)
                }
            }
            MenuSeparator()
            menuItem("Copy", icon = { Icons.Copy() }, keyShortcut = KeyShortcut.copyToClipboard) { fitHandle ->
                fitCopier.copy(fitHandle)
            }
            menuItem("Copy with Options…", icon = { Icons.CopyWithOptions() }, keyShortcut = null) { fitHandle ->
                fitCopier.copyWithOptions(fitHandle)
            }
            // Sets the same state as F2, so the row turns into the name editor on the next
            // composition.
            menuItem("Rename", icon = { Icons.Rename() }, keyShortcut = KeyShortcut.renameItem) { fitHandle ->
                fitListState.fitHandleBeingRenamed = fitHandle
            }
            MenuSeparator()
            menuItem("Duplicate", icon = { Icons.Duplicate() }, keyShortcut = null) { fitHandle ->
                onDuplicateFit(fitHandle)
            }
            // deleteItem is used as a collection here, and the menu shows only its first shortcut.
            menuItem("Delete", icon = { Icons.Delete() }, keyShortcut = KeyShortcut.deleteItem.first()) { fitHandle ->
                onDeleteFits(listOf(fitHandle))
            }
        }
    }
}

@Composable
private fun ImportFitsButton(
    onImportFitFromClipboard: () -> Unit,
    onImportFitsFromXmlFile: () -> Unit,
    modifier: Modifier,
) {
    // The menu content receives onCloseMenu, and each item gets it so that choosing an item closes
    // the menu.
    MenuButton(
        modifier,
        DpOffsetY(IxlavikTheme.spacing.xxxsmall),
        { Icons.ImportFits() },
    ) { onCloseMenu ->
        @Composable
        fun menuItem(
            text: String,
            icon: (@Composable () -> Unit)? = null,
            keyShortcut: KeyShortcut? = null,
            action: () -> Unit,
        ) {
            // A fixed medium width for the shortcut column lines up both entries.
            MenuItem(
                text = text,
                icon = icon,
                keyShortcut = keyShortcut,
                reserveSpaceForKeyShortcut = true,
                keyShortcutDescriptionWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
                onCloseMenu = onCloseMenu,
                action = action,
            )
        }

        menuItem(
            "Import from XML File…",
            icon = { Icons.ImportFromFile() },
            action = onImportFitsFromXmlFile,
        )
        menuItem(
            "Paste from Clipboard",
            icon = { Icons.Paste() },
            keyShortcut = PasteFitFromClipboardKeyShortcut,
            action = onImportFitFromClipboard,
        )
    }
}

/**
 * The tooltip on each row shows the ship type name just past the row's end.
 */
@Composable
internal fun FitListItem(
    fitName: String,
    shipType: ShipType,
    isCurrentlyDisplayed: Boolean,
    modifier: Modifier = Modifier,
) {
    FitListItemLayout(
        shipType,
        isCurrentlyDisplayed,
        modifier = modifier
            .testTag("fit-item")
            .tooltip(
                text = shipType.name,
                position = EasyTooltipPlacement.ElementCenterEnd(offset = DpOffsetX(IxlavikTheme.spacing.xxxsmall)),
            ),
    ) {
        Text(
            fitName,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("fit-item-fit-name"),
        )
    }
}

@Composable
internal fun FitNameEditor(
    fitName: String,
    shipType: ShipType,
    modifier: Modifier,
    onRename: (newName: String) -> Unit,
    onEditingFinished: () -> Unit,
) {
    // Editor rows use the same layout without the indicator, so the name field sits where the name
    // text was.
    FitListItemLayout(shipType, modifier = modifier) {
        ItemNameEditor(fitName, Modifier.fillMaxWidth(), onRename, onEditingFinished)
    }
}

@Composable
private fun FitListItemLayout(
    shipType: ShipType,
    showCurrentItemIndicator: Boolean = false,
    modifier: Modifier = Modifier,
    fitNameContent: @Composable () -> Unit,
) {
    // The Box stacks the indicator dot over the row's start padding instead of pushing the icon
    // aside.
    Box {
        Row(
            modifier = modifier.padding(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                vertical = IxlavikTheme.spacing.xsmall,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icons.EveItemType(shipType, Modifier.size(IxlavikTheme.sizes.eveTypeIconMedium))
            Spacer(Modifier.width(IxlavikTheme.spacing.small))
            fitNameContent()
        }
        if (showCurrentItemIndicator) {
            // A 4 dp circle, placed a quarter of the edge margin in from the start and centered
            // vertically, marks the fit currently displayed.
            Box(
                modifier = Modifier
                    .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin / 4)
                    .size(4.dp)
                    .align(Alignment.CenterStart)
                    .background(
                        IxlavikTheme.colors.currentItemIndicator,
                        shape = CircleShape,
                    )
            )
        }
    }
}
