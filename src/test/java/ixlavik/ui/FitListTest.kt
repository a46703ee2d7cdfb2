/*
 * Exercises the fit list in the main window: creating, searching, keyboard navigation, renaming,
 * duplicating, deleting, tooltips and saving. Tests put fits into the shared store, compose
 * MainWindow and drive it mostly through keys sent to the search field. They then check what the
 * window manager has open and what was written to fits.txt. A fresh fits folder is set up before
 * each test, and JUnit builds a new instance per test, so each test also gets its own window
 * manager. The last two tests use no UI: one reloads the store from disk, the other calls copyName
 * directly.
 */
package ixlavik.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.ComposeUiTest
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.MainWindow
import ixlavik.useNewFitsFolder
import ixlavik.utils.copyName
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FitListTest {
    private val windowManager = IxlavikWindowManager()
    private val fits = IxlavikContext.fits
    private val ships = IxlavikContext.eveData.shipTypes

    @Before
    fun setUp() = useNewFitsFolder()

    /**
     * Reads the saved fits file from the directory named by the ixlavik.dir property; it is read
     * again on every call, so assertions see the latest save.
     */
    private fun savedText() = File(System.getProperty("ixlavik.dir"), "fits.txt").readText()

    private fun ComposeUiTest.showMainWindow() = setContent { MainWindow(windowManager) }

    /**
     * Keys go to the search field, where the list handles them; when ctrl is set, the left Ctrl
     * key stays held for the whole sequence.
     */
    private fun ComposeUiTest.listKeys(keys: List<Key>, ctrl: Boolean = false) {
        onNodeWithTag("fit-search-field").performKeyInput {
            if (ctrl) withKeyDown(Key.CtrlLeft) { keys.forEach { pressKey(it) } } else keys.forEach { pressKey(it) }
        }
    }

    @Test
    fun newFitIsCreatedSavedAndOpened() = runComposeUiTest {
        showMainWindow()
        onNodeWithText("No fits yet").assertExists()
        listKeys(listOf(Key.N), ctrl = true)
        // Create stays disabled until both a name and a ship are chosen, so typing a name alone is
        // not enough.
        onNodeWithText("Create").assertIsNotEnabled()
        onNodeWithText("Fit name").performTextInput("Alpha")
        onNodeWithText("Create").assertIsNotEnabled()
        onNodeWithText("Ship: …").performClick()
        onNodeWithText("Vexor").performClick()
        onNodeWithText("Create").performClick()
        onNodeWithText("Alpha").assertExists()
        assertEquals("Alpha", windowManager.fitHandleInMainWindow?.name)
        // Creating a fit both opens it and writes it out under a "[ship, name]" header.
        assertTrue("[Vexor, Alpha]" in savedText())
    }

    @Test
    fun searchFiltersByFitOrShipName() = runComposeUiTest {
        fits.create("Alpha", ships[0])
        fits.create("Beta", ships[1])
        showMainWindow()
        // Matching ignores case and also looks at the ship name, so only Beta, the fit on
        // ships[1], is left.
        onNodeWithTag("fit-search-field").performTextInput(ships[1].name.uppercase())
        onAllNodesWithTag("fit-item-fit-name").assertCountEquals(1)
        onNodeWithText("Beta").assertExists()
        onNodeWithTag("fit-search-field").performTextReplacement("zzz")
        onNodeWithText("No matching fits").assertExists()
    }

    @Test
    fun keysMoveTheSelectionAndOpenFits() = runComposeUiTest {
        val (alpha, beta) = listOf("Alpha", "Beta").map { fits.create(it, ships[0]) }
        showMainWindow()
        // The selection starts on the first fit, so one Down step opens Beta; Home then goes back
        // to Alpha.
        listKeys(listOf(Key.DirectionDown, Key.Enter))
        assertEquals(beta, windowManager.fitHandleInMainWindow)
        listKeys(listOf(Key.MoveHome, Key.Enter))
        assertEquals(alpha, windowManager.fitHandleInMainWindow)
        // Ctrl+Enter opens the selected fit in a secondary window instead of the main one.
        listKeys(listOf(Key.Enter), ctrl = true)
        assertEquals(listOf(alpha), windowManager.openSecondaryFitWindowSettings.map { it.requireFitHandle() })
    }

    @Test
    fun renameWithF2() = runComposeUiTest {
        val alpha = fits.create("Alpha", ships[0])
        showMainWindow()
        listKeys(listOf(Key.F2))
        onNodeWithText("Alpha").performTextReplacement("Gamma")
        onNodeWithText("Gamma").performKeyInput { pressKey(Key.Enter) }
        assertEquals("Gamma", alpha.name)
        assertTrue("Gamma]" in savedText())
        listKeys(listOf(Key.F2))
        // A blank name is rejected and the old name is kept.
        onNodeWithText("Gamma").performTextReplacement(" ")
        onNodeWithText(" ").performKeyInput { pressKey(Key.Enter) }
        assertEquals("Gamma", alpha.name)
    }

    @Test
    fun duplicateFromTheContextMenu() = runComposeUiTest {
        fits.create("Alpha", ships[0])
        // "Alpha copy" is already taken, so the duplicate has to count on to "Alpha copy 2", as
        // copyName does.
        fits.create("Alpha copy", ships[0])
        showMainWindow()
        // Searching by ship name lists both fits before the context menu is opened on Alpha.
        onNodeWithTag("fit-search-field").performTextInput(ships[0].name)
        onNodeWithText("Alpha").performMouseInput { rightClick() }
        onNodeWithText("Duplicate").performClick()
        // Lets the duplicate be created and opened before the window manager is checked.
        waitForIdle()
        assertEquals("Alpha copy 2", windowManager.fitHandleInMainWindow?.name)
        // The copy shows up in an editable text field, not only as a list entry.
        onNode(hasText("Alpha copy 2") and hasSetTextAction()).assertExists()
        // The two fits made above plus the copy.
        assertEquals(3, fits.handles.size)
    }

    @Test
    fun deleteAsksFirst() = runComposeUiTest {
        fits.create("Alpha", ships[0])
        showMainWindow()
        onNodeWithText("Alpha").performClick()
        // The Delete key acts on the selected fit and opens a confirmation naming the fit and its
        // ship; Cancel leaves the fit in place.
        onNodeWithTag("fit-list").performKeyInput { pressKey(Key.Delete) }
        onNodeWithText("Cancel").performClick()
        onNodeWithText("Alpha").assertExists()
        onNodeWithTag("fit-list").performKeyInput { pressKey(Key.Delete) }
        onNodeWithText("Delete Alpha (${ships[0].name})?").assertExists()
        onNodeWithText("Delete").performClick()
        onNodeWithText("No fits yet").assertExists()
        assertTrue("Alpha" !in savedText())
    }

    @Test
    fun tooltipShowsOnHover() = runComposeUiTest {
        showMainWindow()
        onNodeWithText("New Fit").performMouseInput { moveTo(center) }
        onNodeWithText("Create new fit").assertExists()
        // The shortcut hint is its own text node with two leading spaces.
        onNodeWithText("  Ctrl+N").assertExists()
    }

    @Test
    fun savedFitsSurviveARestart() {
        val alpha = fits.create("Alpha", ships[0])
        fits.edit(alpha) { modules.add(ixlavik.fitting.Module(IxlavikContext.eveData.moduleTypes[0])) }
        // Reloads the store from disk, so the fit and its module must already have been saved by
        // create and edit.
        fits.load()
        val loaded = fits.handles.single()
        assertEquals("Alpha", loaded.name)
        assertEquals(IxlavikContext.eveData.moduleTypes[0], fits.engineFitOf(loaded).modules.single().type)
    }

    @Test
    fun copyNameCountsPastEveryTakenName() {
        assertEquals("A copy", copyName("A", sequenceOf("A")))
        // Each taken name pushes the suffix on: with "A copy" and "A copy 2" taken, the result is
        // "A copy 3".
        assertEquals("A copy 3", copyName("A", sequenceOf("A", "A copy", "A copy 2")))
    }
}
