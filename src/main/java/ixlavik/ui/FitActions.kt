/*
 * Holds the fit actions the UI calls: filtering the saved fit list, opening, copying, pasting,
 * creating, deleting and importing fits, and the status bar line for the current tournament. Most
 * work is done by the shared IxlavikContext fits store and the window manager. Copying with
 * options is two steps: copyWithOptions stores a handle in Compose state, and rememberFitCopier,
 * on its next recomposition, shows a dialog that finally calls copy. XML import is also split:
 * readXmlFitListings parses the file, ImportFitsFromXmlDialog shows the result, and
 * importFitsFromXml stores the chosen fits.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.FrameWindowScope
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.widgets.SingleItemListSelectionModel
import eve.data.DroneType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.FitDefinition
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitText
import ixlavik.readFits
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.SimpleDialog
import ixlavik.utils.TextDropdownField
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.w3c.dom.Element

/**
 * Its text form is shown in the status bar, so the hint there always matches the shortcut.
 */
val ToggleUseTournamentRulesKeyShortcut = KeyShortcut(Key.T, KeyboardModifierMatcher().shift().cmd())

/**
 * The selection model is built from the same list as fitHandles, so selection indices line up with
 * the displayed handles. fitHandleBeingRenamed is Compose state, so setting it recomposes readers.
 */
class FitListState(val fitHandles: List<FitHandle>, val lazyListState: LazyListState, val isQueryEmpty: Boolean) {
    val selectionModel = SingleItemListSelectionModel(fitHandles)
    var fitHandleBeingRenamed: FitHandle? by mutableStateOf(null)
}

/**
 * Matches case-insensitively against the fit name or its ship type name. For example, query "abc"
 * keeps a fit named "ABCD" and any fit whose ship type name contains "abc". An empty query keeps
 * every handle, since every string contains "".
 */
fun filterFitHandles(query: String) = IxlavikContext.fits.handles.filter {
    it.name.contains(query, ignoreCase = true) || it.shipType.name.contains(query, ignoreCase = true)
}

/**
 * Delegates to the window manager: "prefer current window" opens the fit in the main window.
 */
class FitOpener(private val windowManager: IxlavikWindowManager) {
    fun openFitPreferCurrentWindow(fitHandle: FitHandle) = windowManager.openFitInMainWindow(fitHandle)

    fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle)
}

class FitCopier(
    private val clipboard: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val scope: CoroutineScope,
) {
    /**
     * Compose state that rememberFitCopier watches: non-null shows the copy options dialog for
     * that handle, and null hides it.
     */
    var fitHandleToCopyWithOptions: FitHandle? by mutableStateOf(null)

    /**
     * Builds the text with fitText, using the flags to include or leave out modules and drones,
     * and places it on the clipboard. showSnackbar suspends until the snackbar is gone, so it runs
     * in a launched coroutine and copy returns at once.
     */
    fun copy(fitHandle: FitHandle, withModules: Boolean = true, withDrones: Boolean = true) {
        val fit = IxlavikContext.fits.engineFitOf(fitHandle)
        clipboard.setText(AnnotatedString(fitText(fitHandle.name, fit, withModules, withDrones)))
        scope.launch { snackbarHost.showSnackbar("Copied ${fitHandle.name} to the clipboard") }
    }

    fun copyWithOptions(fitHandle: FitHandle) {
        fitHandleToCopyWithOptions = fitHandle
    }
}

@Composable
fun rememberFitCopier(): FitCopier {
    val clipboard = LocalClipboardManager.current
    val snackbarHost = LocalSnackbarHost.current
    val scope = rememberCoroutineScope()
    // Keyed on clipboard and snackbar host, so the same FitCopier, and its pending dialog state,
    // survives recomposition while those stay the same.
    val fitCopier = remember(clipboard, snackbarHost) { FitCopier(clipboard, snackbarHost, scope) }
    fitCopier.fitHandleToCopyWithOptions?.let { fitHandle ->
        val withModules = remember { mutableStateOf(true) }
        val withDrones = remember { mutableStateOf(true) }
        val close = { fitCopier.fitHandleToCopyWithOptions = null }
        // Confirm first clears the pending handle, which closes the dialog, and then copies with
        // the chosen flags.
        SimpleDialog("Copy ${fitHandle.name}", "Copy", onConfirm = {
            close()
            fitCopier.copy(fitHandle, withModules.value, withDrones.value)
        }, onDismiss = close) {
            Column {
                CheckboxedText("Modules", withModules)
                CheckboxedText("Drones", withDrones)
            }
        }
    }
    return fitCopier
}

/**
 * Suspends while the snackbars are shown, so the caller must run it in a coroutine.
 */
suspend fun importFitFromClipboard(clipboard: ClipboardManager, fitOpener: FitOpener, snackbarHost: SnackbarHostState) {
    val definitions = try {
        // An empty clipboard or one without text is parsed as "", and the rejection lands in the
        // catch below.
        readFits(clipboard.getText()?.text ?: "")
    } catch (e: IllegalArgumentException) {
        // The parser's message is appended so the user sees why the text was rejected.
        snackbarHost.showSnackbar("The clipboard holds no fit that can be pasted: ${e.message}")
        return
    }
    val fitHandles = IxlavikContext.fits.import(definitions)
    // Several fits may be imported at once, but only the first one is opened and named in the
    // snackbar.
    fitOpener.openFitPreferCurrentWindow(fitHandles.first())
    snackbarHost.showSnackbar("Pasted ${fitHandles.first().name}")
}

fun deleteFits(fits: Collection<FitHandle>) = IxlavikContext.fits.delete(fits)

/**
 * Creates the fit in the store first, then opens the new handle in the main window.
 */
fun createNewFit(name: String, ship: ShipType, fitOpener: FitOpener) =
    fitOpener.openFitPreferCurrentWindow(IxlavikContext.fits.create(name, ship))

@Composable
fun NewFitDialog(onClose: () -> Unit, onCreateNewFit: (String, ShipType) -> Unit) {
    // Both fields are remembered inside the dialog, so they reset each time it is opened.
    var name by remember { mutableStateOf("") }
    var ship by remember { mutableStateOf<ShipType?>(null) }
    SimpleDialog("New Fit", "Create", onConfirm = {
        onCreateNewFit(name.trim(), ship!!)
        onClose()
    }, onDismiss = onClose, confirmEnabled = name.isNotBlank() && ship != null) {
        Column {
            TextField(name, { name = it }, label = { Text("Fit name") }, singleLine = true)
            TextDropdownField(IxlavikContext.eveData.shipTypes, ship, { _, value -> ship = value }, "Ship")
        }
    }
}

/**
 * leftOut counts the fittings that were skipped, so the dialog can report them.
 */
class XmlFitListings(val fits: List<FitDefinition>, val leftOut: Int)

// Reads the game's XML fittings form; fits whose ship or items the data file lacks are left out and counted.
fun readXmlFitListings(file: File): XmlFitListings {
    /**
     * Errors while parsing the file itself are not caught here. They reach the caller, and
     * ImportFitsFromXmlDialog turns them into a null result.
     */
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
    val fittings = document.getElementsByTagName("fitting")
    var leftOut = 0
    val fits = (0 until fittings.length).mapNotNull { index ->
        val fitting = fittings.item(index) as Element
        // Collects every descendant element of this fitting with the given tag, in document order.
        fun values(tag: String) = fitting.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
        try {
            // single() throws unless there is exactly one shipType element. An unknown item gives
            // null, and a known item that is not a ship fails the cast, so both throw.
            val ship = values("shipType").single().getAttribute("value").let { IxlavikContext.eveData.itemOrNull(it) } as ShipType
            // Every hardware element's type must resolve to a known item, otherwise !! throws and
            // the whole fitting is skipped.
            val hardware = values("hardware").map { it to IxlavikContext.eveData.itemOrNull(it.getAttribute("type"))!! }
            // Hardware is split by slot. For example, three hardware elements, one of them with
            // slot "drone bay" and qty "5", give two module types and one drone pair (type, 5). A
            // missing or non-numeric qty makes toInt throw.
            FitDefinition(
                fitting.getAttribute("name"),
                ship,
                hardware.filter { it.first.getAttribute("slot") != "drone bay" }.map { it.second as ModuleType },
                hardware.filter { it.first.getAttribute("slot") == "drone bay" }.map { it.second as DroneType to it.first.getAttribute("qty").toInt() },
            )
        } catch (e: RuntimeException) {
            // All failures above are RuntimeExceptions, so one bad fitting is counted and dropped
            // without stopping the others.
            leftOut++
            null
        }
    }
    return XmlFitListings(fits, leftOut)
}

@Composable
fun ImportFitsFromXmlDialog(file: File, onImport: (List<FitDefinition>) -> Unit, onDone: () -> Unit) {
    // Remembered per file, so the XML is parsed once and not on every recomposition. Any failure,
    // including a malformed file, becomes null.
    val listings = remember(file) { runCatching { readXmlFitListings(file) }.getOrNull() }
    val fits = listings?.fits.orEmpty()
    SimpleDialog("Import Fits from ${file.name}", "Import", onConfirm = {
        onImport(fits)
        onDone()
    }, onDismiss = onDone, confirmEnabled = fits.isNotEmpty()) {
        Column {
            Text(
                when {
                    // null means the file could not be read as XML fittings at all, which is a
                    // different case from a file that parsed but yielded nothing.
                    listings == null -> "The file is not an XML fittings file"
                    fits.isEmpty() && listings.leftOut == 0 -> "The file holds no fits"
                    else -> "${fits.size} fits found" +
                        if (listings.leftOut > 0) "; ${listings.leftOut} left out for a ship or item that is not known" else ""
                }
            )
            fits.forEach { Text("${it.name} (${it.ship.name})") }
        }
    }
}

/**
 * Suspends until the snackbar is dismissed, so the caller runs it in a coroutine.
 */
suspend fun importFitsFromXml(fits: List<FitDefinition>, snackbarHost: SnackbarHostState) {
    IxlavikContext.fits.import(fits)
    snackbarHost.showSnackbar("Imported ${fits.size} fits")
}

@Composable
fun StatusBar() {
    // Reads Compose-backed settings, so the bar recomposes when the tournament or the rules flag
    // changes.
    val tournament = currentTournamentDescriptor
    val text = if (tournament == null) "No tournament" else {
        val inUse = if (IxlavikContext.settings.useTournamentRules.value) "in use" else "not in use"
        "${tournament.name}: rules $inUse ($ToggleUseTournamentRulesKeyShortcut to switch)"
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xsmall)) {
        Text(text)
    }
}

/**
 * Records the AWT window for the first secondary fit window showing this handle. If none shows it,
 * nothing changes.
 */
fun fitWindowEffect(windowManager: IxlavikWindowManager, fitHandle: FitHandle, windowScope: FrameWindowScope) {
    windowManager.openSecondaryFitWindowSettings.find { it.requireFitHandle() == fitHandle }?.window = windowScope.window
}
