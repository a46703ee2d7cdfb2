/*
 * Tests copying fits to and pasting them from the clipboard, the text fit reader, and importing
 * fits from XML files. The UI tests compose MainWindow or the import dialog, then drive them by
 * clicks and key presses. They then check the clipboard text, the messages shown and the saved
 * fits. Every test runs against a new empty fits folder set up before it. The window manager and
 * clipboard are shared with the composed window, so changes the UI makes are visible to the
 * assertions.
 */
package ixlavik.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import eve.data.DroneType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.MainWindow
import ixlavik.TestClipboard
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Module
import ixlavik.readFits
import ixlavik.useNewFitsFolder
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ClipboardAndXmlTest {
    /**
     * These are the program-wide singletons; only the folder reset in setUp keeps tests from
     * seeing each other's fits.
     */
    private val fits = IxlavikContext.fits
    private val data = IxlavikContext.eveData
    private val windowManager = IxlavikWindowManager()
    private val clipboard = TestClipboard()

    @Before
    fun setUp() = useNewFitsFolder()

    @Test
    fun copyAndPasteRoundTrip() = runComposeUiTest {
        val alpha = fits.create("Alpha", data.shipTypes[0])
        fits.edit(alpha) {
            modules.add(Module(data.moduleTypes[0]))
            droneGroups.add(DroneGroup(data.itemOrNull("Hobgoblin I") as DroneType, 5))
        }
        setContent { MainWindow(windowManager, clipboard) }
        onNodeWithText("Alpha").performClick()
        // Ctrl+C on the fit list copies the selected fit. The expected text has a header of ship
        // and name, one line per module, a blank line, then drones as "name xcount".
        onNodeWithTag("fit-list").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        val text = "[Griffin, Alpha]\nMultispectral ECM I\n\nHobgoblin I x5\n"
        assertEquals(text, clipboard.content?.text)
        onNodeWithText("Copied Alpha to the clipboard").assertExists()

        // After Enter and Ctrl+Alt+C, unticking "Drones" and choosing Copy gives the same text
        // without the drone part.
        onNodeWithTag("fit-list").performKeyInput {
            pressKey(Key.Enter)
            withKeyDown(Key.CtrlLeft) { withKeyDown(Key.AltLeft) { pressKey(Key.C) } }
        }
        onAllNodesWithText("Drones").onLast().performClick()
        onNodeWithText("Copy").performClick()
        assertEquals("[Griffin, Alpha]\nMultispectral ECM I\n", clipboard.content?.text)

        // Pasting with Ctrl+Shift+V creates a fit named from the text and opens it in the main
        // window, and writing it back out must give the pasted text again.
        clipboard.content = AnnotatedString(text.replace("Alpha", "Pasted"))
        onNodeWithTag("fit-list").performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.V) } } }
        val pasted = windowManager.fitHandleInMainWindow!!
        assertEquals("Pasted", pasted.name)
        assertEquals(text.replace("Alpha", "Pasted"), ixlavik.fitText(pasted.name, fits.engineFitOf(pasted)))
    }

    @Test
    fun pastingTextThatIsNoFitCreatesNothing() = runComposeUiTest {
        // An unknown module makes pasting fail with the reader's message in the UI, and no fit is
        // saved.
        clipboard.content = AnnotatedString("[Griffin, X]\nNo Such Module")
        setContent { MainWindow(windowManager, clipboard) }
        onNodeWithText("Paste fit from clipboard (Ctrl+Shift+V)").performClick()
        onNodeWithText("The clipboard holds no fit that can be pasted: Unknown item: No Such Module").assertExists()
        assertEquals(0, fits.handles.size)
    }

    @Test
    fun readerRefusesWhatIsNoFit() {
        // Both plain text and the empty string are "Not a fit"; an unknown ship or item is named
        // in the message.
        for ((text, message) in listOf(
            "hello" to "Not a fit", "" to "Not a fit", "[Nope, X]" to "Unknown ship: Nope", "[Griffin, X]\nHobgoblin I" to "Unknown item: Hobgoblin I",
        )) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { readFits(text) }.message)
        }
    }

    /**
     * Writes the given content to a new temporary .xml file, so each test reads real files from
     * disk.
     */
    private fun xmlFile(content: String) = File.createTempFile("fits", ".xml").apply { writeText(content) }

    @Test
    fun importsFitsFromAnXmlFile() = runComposeUiTest {
        // "Three" names an unknown ship, so the dialog should count two usable fits and report one
        // left out.
        val file = xmlFile(
            """<fittings><fitting name="One"><shipType value="Griffin"/><hardware slot="low slot 0" type="Multispectral ECM I"/>
            <hardware slot="drone bay" qty="3" type="Warrior I"/></fitting><fitting name="Two"><shipType value="Vexor"/></fitting>
            <fitting name="Three"><shipType value="Unknown Ship"/></fitting></fittings>"""
        )
        var done = false
        setContent {
            val scope = rememberCoroutineScope()
            // Import runs in a coroutine from the composition's scope; the third argument records
            // that the dialog finished.
            ImportFitsFromXmlDialog(file, { scope.launch { importFitsFromXml(it, SnackbarHostState()) } }, { done = true })
        }
        onNodeWithText("2 fits found; 1 left out for a ship or item that is not known").assertExists()
        onNodeWithText("Import").performClick()
        // Waiting for idle lets the launched import finish before the saved fits are checked.
        waitForIdle()
        assertEquals(listOf("One", "Two"), fits.handles.map { it.name })
        assertEquals("Warrior I x3", fits.engineFitOf(fits.handles[0]).droneGroups.single().let { "${it.type.name} x${it.size}" })
        assertEquals(true, done)
    }

    @Test
    fun importDialogSaysWhatIsWrongWithAFile() = runComposeUiTest {
        val notXml = xmlFile("hello")
        val noFits = xmlFile("<fittings/>")
        // Both dialogs are composed together, so each message must appear in its own dialog at
        // once.
        setContent {
            ImportFitsFromXmlDialog(notXml, {}, {})
            ImportFitsFromXmlDialog(noFits, {}, {})
        }
        onNodeWithText("The file is not an XML fittings file").assertExists()
        onNodeWithText("The file holds no fits").assertExists()
    }
}
