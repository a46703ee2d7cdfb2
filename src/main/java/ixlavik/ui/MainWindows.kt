/*
 * Builds the main window's content and the secondary fit windows: a saved-fits list, a fit editor
 * and a stats panel laid out in a three-panel scaffold. The main window reads the handle of the
 * fit to show from the window manager, loads its engine fit through loadFit, and passes both to
 * FitEditorOrNone and FitStatsOrNone. Remembered flags control which dialogs are visible (new fit,
 * XML file picker, XML import); callbacks set these flags and the dialogs' close handlers clear
 * them. Keyboard shortcuts are registered with the key-shortcuts manager on each composition. Each
 * secondary window reuses the same scaffold without the list or status bar and gets one window per
 * settings entry.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.WindowPosition
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.LocalKeyShortcutsManager
import androidx.compose.ui.input.key.Key
import ixlavik.FitHandle
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.tournaments.toggleUseCurrentTournamentRules
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.widgets.ClickableText
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ThreePanelScaffold
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.immutableStateOf
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * NoFitDisplayedScreen puts this same object's text form into its link label, so the hint shown to
 * the user matches the registered key.
 */
val CreateNewFitKeyShortcut =
    KeyShortcut(Key.N, KeyboardModifierMatcher.command)
val CopyFitToClipboardKeyShortcut =
    KeyShortcut(Key.C, KeyboardModifierMatcher().shift().cmd())
val CopyFitWithOptionsToClipboardKeyShortcut =
    KeyShortcut(Key.C, KeyboardModifierMatcher().alt().cmd())

val PasteFitFromClipboardKeyShortcut =
    KeyShortcut(Key.V, KeyboardModifierMatcher().shift().cmd())

/**
 * MainWindowContent and FitWindowContent each provide this with their own host; reading it outside
 * either of them throws, because the default factory calls error.
 */
val LocalSnackbarHost = staticCompositionLocalOf<SnackbarHostState> {
    error("Missing Snackbar")
}

/**
 * Only MainWindowContent provides an opener, so reading this inside a secondary fit window's
 * subtree reaches the throwing default.
 */
val LocalFitOpener = staticCompositionLocalOf<FitOpener> {
    error("Missing FitOpener")
}

@Composable
fun MainWindowContent() {

    // Init
    val windowManager = LocalIxlavikWindowManager.current
    // This is null when no fit is selected; loadFit then returns a constant null state and the
    // editor shows the empty screen with its action links.
    val fitHandle = windowManager.fitHandleInMainWindow
    val fit by loadFit(fitHandle)
    var showCreateNewFitDialog by remember { mutableStateOf(false) }
    var showImportFileSelectionDialog by remember { mutableStateOf(false) }
    var xmlFileToImportFitsFrom by remember { mutableStateOf<File?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current
    val dialogs = LocalStandardDialogs.current
    // Keyed on the manager, so a new opener is built only when the manager instance changes.
    val fitOpener = remember(windowManager) { FitOpener(windowManager) }

    // onXXX callbacks
    val onCreateNewFit = { showCreateNewFitDialog = true }
    // Remembered on opener and clipboard, so the button and the paste shortcut share one stable
    // lambda; coroutineScope and snackbarHost are not keys, but both are remembered for this
    // composable's whole lifetime.
    val onImportFitFromClipboard: () -> Unit = remember(fitOpener, clipboard) {
        {
            coroutineScope.launch {
                importFitFromClipboard(clipboard, fitOpener, snackbarHost)
            }
        }
    }
    val onImportFitsFromXmlFile = {
        showImportFileSelectionDialog = true
    }
    // Builds the confirmation text first. One fit gives "Delete Name (ShortShipName)?", and three
    // fits give "Delete 3 fits?". Deletion starts on the composition's scope only after the user
    // confirms.
    val onDeleteFits: (Collection<FitHandle>) -> Unit = remember(dialogs, coroutineScope) {
        { fits: Collection<FitHandle> ->
            val dialogText = if (fits.size == 1) {
                val fitHandle = fits.single()
                // This lookup is needed only for the single-fit text, which shows the ship's short
                // name.
                val ship = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
                "Delete ${fitHandle.name} (${ship.shortName()})?"
            } else {
                "Delete ${fits.size} fits?"
            }
            dialogs.showConfirmDialog(dialogText, "Delete") {
                coroutineScope.launch {
                    deleteFits(fits)
                }
            }
        }
    }

    // Main UI
    CompositionLocalProvider(
        LocalSnackbarHost provides snackbarHost,
        LocalFitOpener provides fitOpener,
    ) {
            // The list panel renames fits through the fits store in a coroutine; the editor and
            // stats panels receive the same loaded fit, so they always show the same fit.
            FitWindowScaffold(
            fitList = {
                FitListPanel(
                    { handle, newName -> coroutineScope.launch { IxlavikContext.fits.rename(handle, newName) } },
                    onCreateNewFit,
                    onImportFitFromClipboard,
                    onImportFitsFromXmlFile,
                    onDeleteFits,
                    fitHandle,
                )
            },
            fitEditor = {
                FitEditorOrNone(fitHandle, fit, onCreateNewFit, onImportFitFromClipboard, onImportFitsFromXmlFile)
            },
            fitStats = {
                FitStatsOrNone(fit)
            },
            statusBar = {
                StatusBar()
            },
            snackbarHostState = snackbarHost,
        )

        // The dialog stays open while the flag is true; onClose clears the flag, and creating a
        // fit hands it to the opener so it can be shown.
        if (showCreateNewFitDialog) {
            NewFitDialog(
                onClose = { showCreateNewFitDialog = false },
                onCreateNewFit = { fitName, ship ->
                    coroutineScope.launch {
                        createNewFit(fitName, ship, fitOpener)
                    }
                }
            )
        }

        // A null file means the picker was cancelled, so no import starts; the flag is cleared in
        // both cases so the picker goes away.
        if (showImportFileSelectionDialog) {
            val filter = extensionFilenameFilter(true, "xml")
            NativeReadFilePickerDialog("Select XML fittings file", filter) { file ->
                if (file != null) {
                    xmlFileToImportFitsFrom = file
                }
                showImportFileSelectionDialog = false
            }
        }

        // The value is copied into a local because a delegated var cannot be smart-cast to
        // non-null.
        val xmlFile = xmlFileToImportFitsFrom
        if (xmlFile != null) {
            // The import dialog stays up until onDone sets the file back to null; each import it
            // requests runs in a coroutine and reports through the snackbar.
            ImportFitsFromXmlDialog(xmlFile, onImport = { xmlFitListings ->
                coroutineScope.launch {
                    importFitsFromXml(xmlFitListings, snackbarHost)
                }
            }, onDone = {
                xmlFileToImportFitsFrom = null
            })
        }

        // These calls run on every recomposition, so each shortcut is registered again with the
        // current callbacks.
        registerCreateNewFitAction(onCreateNewFit)
        registerCopyFitToClipboardActions(fitHandle)
        registerPasteFitAction(onImportFitFromClipboard)
        registerToggleActiveTournamentAction()
    }
}

/**
 * When the store already has the engine fit loaded, it is shown at once during composition;
 * otherwise a LaunchedEffect loads it. The state is remembered without a key, so after a handle
 * change the previous fit stays shown until the new one arrives.
 */
@Composable
private fun loadFit(fitHandle: FitHandle?): State<Fit?> {
    // Returning before remember means a null handle adds no state or effect to the composition.
    fitHandle ?: return immutableStateOf(null)
    val dialogs = LocalStandardDialogs.current
    val loadedFit = IxlavikContext.fits.loadedEngineFitOf(fitHandle)
    val fitToDisplay = remember { mutableStateOf<Fit?>(null) }.apply {
        if (loadedFit != null) {
            value = loadedFit
        }
    }

    // Keyed on the handle, so a new handle or leaving the composition cancels a load that is still
    // running.
    LaunchedEffect(fitHandle) {
        if (loadedFit == null) {
            try {
                val fit = IxlavikContext.fits.engineFitOf(fitHandle)
                fitToDisplay.value = fit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failed load shows an error dialog and clears the state, which leaves the
                // editor blank and the stats panel showing "No fit selected".
                dialogs.showErrorDialog("Error loading fit ${fitHandle.name}\n:${e.message}")
                e.printStackTrace()
                fitToDisplay.value = null
            }
        }
    }

    return fitToDisplay
}

/**
 * There are three cases. With no handle, it shows the empty screen with whichever links have
 * non-null callbacks. With a handle whose fit is still loading, it draws nothing. With both a
 * handle and a fit, it shows the editor.
 */
@Composable
internal fun FitEditorOrNone(
    fitHandle: FitHandle?,
    fit: Fit?,
    onCreateNewFit: (() -> Unit)?,
    onImportFitFromClipboard: (() -> Unit)?,
    onImportFitsFromXmlFile: (() -> Unit)?,
) {
    val modifier = Modifier.fillMaxSize()
    if (fitHandle == null) {
        NoFitDisplayedScreen(modifier, onCreateNewFit, onImportFitFromClipboard, onImportFitsFromXmlFile)
    } else if (fit != null) {
        // The saved editor state is fetched once per fit instance and fetched again only when a
        // different fit object arrives.
        val savedFitState = remember(fit) { IxlavikContext.fitEditorSavedFitStateFor(fit) }
        FitEditor(fit, fitHandle, modifier, savedFitState)
    }
}

@Composable
internal fun FitStatsOrNone(fit: Fit?) {
    // The stats panel has a fixed theme width whether or not a fit is present, so the layout does
    // not shift while a fit loads.
    val modifier = Modifier.width(IxlavikTheme.sizes.fitStatsPanelWidth).fillMaxHeight()
    if (fit != null) {
        FitStats(fit, modifier)
    } else {
        NoFitSelected(modifier)
    }
}

@Composable
private fun NoFitSelected(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(text = "No fit selected", modifier = Modifier.padding(IxlavikTheme.spacing.large))
    }
}

/**
 * A null fitList removes the left panel, and a null statusBar removes the status bar; secondary
 * windows use both to get a two-panel layout.
 */
@Composable
fun FitWindowScaffold(
    fitList: (@Composable () -> Unit)?,
    fitEditor: @Composable () -> Unit,
    fitStats: @Composable () -> Unit,
    statusBar: (@Composable () -> Unit)?,
    snackbarHostState: SnackbarHostState,
) {
    ThreePanelScaffold(
        leftPanel = if (fitList == null) null else ({
            TitledPanel(
                title = "Saved Fits",
                modifier = Modifier.width(IxlavikTheme.sizes.savedFitsPanelWidth),
                content = fitList,
            )
        }),
        middlePanel = {
            fitEditor()
        },
        rightPanel = {
            fitStats()
        },
        statusBarContent = if (statusBar == null) null else ({
            statusBar()
        }),
        snackbarHostState = snackbarHostState,
    )
}

@Composable
private fun registerCreateNewFitAction(action: () -> Unit) {
    val manager = LocalKeyShortcutsManager.current
    manager.register(CreateNewFitKeyShortcut, action)
}

@Composable
private fun registerCopyFitToClipboardActions(fitHandle: FitHandle?) {
    val fitCopier = rememberFitCopier()
    // rememberUpdatedState lets the registered lambdas read the newest handle when they run,
    // rather than the one captured when they were created.
    val fitHandleState by rememberUpdatedState(fitHandle)
    val manager = LocalKeyShortcutsManager.current

    manager.register(CopyFitToClipboardKeyShortcut) {
        val fitHandle = fitHandleState
        // With no fit displayed, both copy shortcuts do nothing.
        if (fitHandle != null) {
            fitCopier.copy(fitHandle)
        }
    }
    manager.register(CopyFitWithOptionsToClipboardKeyShortcut) {
        val fitHandle = fitHandleState
        if (fitHandle != null) {
            fitCopier.copyWithOptions(fitHandle)
        }
    }
}

@Composable
private fun registerPasteFitAction(action: () -> Unit) {
    val manager = LocalKeyShortcutsManager.current
    manager.register(PasteFitFromClipboardKeyShortcut, action)
}

@Composable
private fun registerToggleActiveTournamentAction() {
    // The toggle shortcut is registered only while a current tournament descriptor exists.
    if (currentTournamentDescriptor != null) {
        val manager = LocalKeyShortcutsManager.current
        manager.register(ToggleUseTournamentRulesKeyShortcut) {
            toggleUseCurrentTournamentRules()
        }
    }
}

@Composable
fun TitledPanel(
    title: String,
    titleTestTag: String? = null,
    modifier: Modifier = Modifier,
    actionsButton: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    TitledPanel(
        title = {
            Text(
                title,
                modifier = if (titleTestTag != null) Modifier.testTag(titleTestTag) else Modifier,
            )
        },
        modifier = modifier,
        actionsButton = actionsButton,
        content = content,
    )
}

@Composable
fun TitledPanel(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    actionsButton: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = IxlavikTheme.spacing.verticalEdgeMargin)
                .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin)
                // Use same height as menu actions button so that header height is the same even when there is no actions button
                .heightIn(min = Icons.menuImageVector.defaultHeight + 2 * IxlavikTheme.spacing.actionsButtonIconPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1 gives the title all the width that is left, which pushes the actions
            // button to the row's end edge.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The title's Text reads the heading style from LocalTextStyle, so the caller does
                // not have to pass a style.
                CompositionLocalProvider(LocalTextStyle provides IxlavikTheme.textStyles.largeHeading) {
                    title()
                }
            }
            Spacer(Modifier.width(IxlavikTheme.spacing.horizontalEdgeMargin))
            actionsButton?.invoke()
        }
        content()
    }
}

@Composable
fun FitWindows() {
    val windowManager = LocalIxlavikWindowManager.current
    windowManager.openSecondaryFitWindowSettings.forEachIndexed { index, settings ->
        key(settings) {
            FitWindow(settings, index)
        }
    }
}

/**
 * Uses the ship's full name, whereas the delete dialog uses its short name.
 */
private fun title(fitHandle: FitHandle): String {
    val ship = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
    return "${fitHandle.name} (${ship.name})"
}

@Composable
private fun FitWindow(windowSettings: IxlavikSettings.FitWindowSettings, index: Int) {
    // The settings entry must already carry a fit handle, because requireFitHandle is called
    // without a fallback.
    val fitHandle = windowSettings.requireFitHandle()
    val windowManager = LocalIxlavikWindowManager.current
    val windowState = rememberWindowStateAndUpdateSettings(windowSettings, defaultSize = { IxlavikTheme.sizes.fitWindowDefaultSize }, defaultPosition = {
        defaultFitWindowPosition(windowManager, index)
    })
    val title = title(fitHandle)
    // Closing asks the manager to close the window by fit handle rather than by index.
    IxlavikWindow(
        onCloseRequest = { windowManager.closeSecondaryFitWindow(fitHandle) },
        windowState = windowState,
        title = title,
    ) {
        FitWindowContent(fitHandle)

        // Restarts whenever the manager, the handle or the underlying window changes.
        LaunchedEffect(windowManager, fitHandle, window) {
            fitWindowEffect(windowManager, fitHandle, this@IxlavikWindow)
        }
    }
}

/**
 * Cascades windows from the main window's position by 40dp per step: index 0 opens 40dp right and
 * down, and index 2 opens 120dp right and down.
 */
private fun defaultFitWindowPosition(windowManager: IxlavikWindowManager, index: Int): WindowPosition {
    val mainWindowPos = windowManager.mainWindowState.position
    val x = mainWindowPos.x + (index + 1) * 40.dp
    val y = mainWindowPos.y + (index + 1) * 40.dp
    return WindowPosition(x, y)
}

@Composable
private fun FitWindowContent(fitHandle: FitHandle) {
    val fit by loadFit(fitHandle)
    val snackbarHost = remember { SnackbarHostState() }
    CompositionLocalProvider(
        LocalSnackbarHost provides snackbarHost,
    ) {
        FitWindowScaffold(
            fitList = null,
            fitEditor = {
                FitEditorOrNone(fitHandle, fit, null, null, null)
            },
            fitStats = {
                FitStatsOrNone(fit)
            },
            statusBar = null,
            snackbarHostState = snackbarHost,
        )
        registerCopyFitToClipboardActions(fitHandle)
        registerToggleActiveTournamentAction()
    }
}

@Composable
private fun NoFitDisplayedScreen(modifier: Modifier, onCreateNewFit: (() -> Unit)?, onImportFitFromClipboard: (() -> Unit)?, onImportFitsFromXmlFile: (() -> Unit)?) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "No fit selected", modifier = Modifier.padding(IxlavikTheme.spacing.large), style = IxlavikTheme.textStyles.largeHeading)
            Spacer(Modifier.height(IxlavikTheme.spacing.small))
            if (onCreateNewFit != null) {
                ClickableText(text = "Create new fit (${CreateNewFitKeyShortcut})", onClick = onCreateNewFit)
            }
            if (onImportFitFromClipboard != null) {
                ClickableText(text = "Paste fit from clipboard (${PasteFitFromClipboardKeyShortcut})", onClick = onImportFitFromClipboard)
            }
            if (onImportFitsFromXmlFile != null) {
                ClickableText(text = "Import fits from XML file", onClick = onImportFitsFromXmlFile)
            }
            val windowManager = LocalIxlavikWindowManager.current
            // The window manager is read here, so the settings link works in secondary windows
            // too.
            ClickableText("Open settings", onClick = { windowManager.showSettingsWindow() })
        }
    }
}
