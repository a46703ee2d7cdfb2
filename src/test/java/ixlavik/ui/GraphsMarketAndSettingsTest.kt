/*
 * Covers the ECM effectiveness graph, the jamming formulas behind it, the market tree and item
 * search, ship info and the tournament rules setting. UI tests compose a single pane inside
 * IxlavikWindowContent, act on it, then count tagged nodes or read the shared settings.
 * jammingRules and autoSuggestMatchesEveryWord call the engine and the search directly. The ECM
 * module used throughout is built once from the first module type and shared by every test in the
 * class.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowContent
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Module
import ixlavik.fitting.effectAtDistance
import ixlavik.fitting.jamChance
import ixlavik.fitting.timeFractionJammed
import ixlavik.ui.graphs.EcmEffectivenessGraphPane
import ixlavik.ui.market.MarketGroupItems
import ixlavik.ui.market.MarketTreeGroupItem
import ixlavik.ui.market.MarketTreeWithSearchField
import ixlavik.useNewFitsFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class GraphsMarketAndSettingsTest {
    private val data = IxlavikContext.eveData
    /**
     * The first module type, used as the jammer in both the graph and the jamming tests.
     */
    private val ecm = Module(data.moduleTypes[0])

    @Before
    fun setUp() = useNewFitsFolder()

    @Test
    fun ecmGraphDrawsALineForEachJammerAndTarget() = runComposeUiTest {
        val jammer = IxlavikContext.fits.create("Jammer", data.shipTypes[0])
        IxlavikContext.fits.edit(jammer) { modules.add(ecm) }
        setContent { IxlavikWindowContent { EcmEffectivenessGraphPane(jammer) } }
        onNodeWithText("Jammer").assertExists()
        // One jammer against one target gives one line; adding a virtual target adds a second
        // line.
        onAllNodesWithTag("graph-line").assertCountEquals(1)
        onNodeWithText("Sensor Strength").performTextReplacement("30")
        onNodeWithText("Add Virtual ECM Target").performClick()
        onAllNodesWithTag("graph-line").assertCountEquals(2)
        // The value typed into the field is written to the shared settings.
        assertEquals(30.0, IxlavikContext.settings.graphs.ecm.virtualTargetSensorStrength.value, 0.0)
        // Text that is not a number disables adding a target.
        onNodeWithText("Sensor Strength").performTextReplacement("abc")
        onNodeWithText("Add Virtual ECM Target").assertIsNotEnabled()
    }

    @Test
    fun onlyOneListHoldsMoreThanOneEntry() = runComposeUiTest {
        val jammer = IxlavikContext.fits.create("Jammer", data.shipTypes[0])
        IxlavikContext.fits.create("Second", data.shipTypes[0])
        setContent { IxlavikWindowContent { EcmEffectivenessGraphPane(jammer) } }
        // The first Add fit button puts Second beside Jammer, giving that list two entries, and
        // since only one list may hold more than one entry, adding a virtual target is then
        // disabled.
        onAllNodesWithText("Add fit: …")[0].performClick()
        onNodeWithText("Second").performClick()
        onNodeWithText("Add Virtual ECM Target").assertIsNotEnabled()
    }

    @Test
    fun jammingRules() {
        // Every ECM is given strength 2 for any sensor type, and the expected values below are
        // worked from that strength, the sensor strength and the third argument.
        val strength = { _: Module, _: eve.data.SensorType -> 2.0 }
        val gravimetric = eve.data.SensorType.Gravimetric
        // 2 / 20 = 0.1; in the next line a third argument of 0.5 halves it to 0.05.
        assertEquals(0.1, jamChance(gravimetric, 20.0, 1.0, listOf(ecm), strength, emptyList()) { _, _ -> 0.0 }, 1e-9)
        assertEquals(0.05, jamChance(gravimetric, 20.0, 0.5, listOf(ecm), strength, emptyList()) { _, _ -> 0.0 }, 1e-9)
        // Two jammers stack as independent tries: 1 − 0.9² = 0.19.
        assertEquals(0.19, jamChance(gravimetric, 20.0, 1.0, listOf(ecm, ecm), strength, emptyList()) { _, _ -> 0.0 }, 1e-9)
        // Strength 2 against sensor strength 1 is capped at a chance of 1.0.
        assertEquals(1.0, jamChance(gravimetric, 1.0, 1.0, listOf(ecm), strength, emptyList()) { _, _ -> 0.0 }, 1e-9)
        // The expected time fraction is a quarter of the 0.1 jam chance.
        assertEquals(0.025, timeFractionJammed(gravimetric, 20.0, 1.0, listOf(ecm), strength, emptyList()) { _, _ -> 0.0 }, 1e-9)
        // The lambda supplies a full effect of 8, kept in full at 20 000 m, halved at 36 000 m and
        // down to a sixteenth, 0.5, at 48 000 m.
        assertEquals(8.0, effectAtDistance(ecm, 20_000.0) { 8.0 }, 1e-9)
        assertEquals(4.0, effectAtDistance(ecm, 36_000.0) { 8.0 }, 1e-9)
        assertEquals(0.5, effectAtDistance(ecm, 48_000.0) { 8.0 }, 1e-9)
    }

    @Test
    fun marketTreeSearchAndItems() = runComposeUiTest {
        setContent {
            var selected by remember { mutableStateOf<MarketTreeGroupItem?>(null) }
            Row {
                MarketTreeWithSearchField({ selected = it }, Modifier.weight(1f))
                MarketGroupItems(selected, Modifier.weight(1f))
            }
        }
        onNodeWithText("Select a market group").assertExists()
        // Group labels carry a triangle and their children are indented by two spaces; picking
        // Frigates lists Griffin, the ship type the fit editor test exports.
        onNodeWithText("▸ Ships").performClick()
        onNodeWithText("  Frigates").performClick()
        onNodeWithText("Griffin").assertExists()
        // Searching hides groups with no matching item, and no indeterminate progress bar should
        // remain once the results are shown.
        onNodeWithText("Item name").performTextInput("hobgob")
        onNodeWithText("▸ Ships").assertDoesNotExist()
        onNodeWithText("▸ Drones").assertExists()
        onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
    }

    @Test
    fun autoSuggestMatchesEveryWord() {
        val suggest = IxlavikContext.autoSuggest.allMarketItems
        // Every word must match, in any order and case; a word that no item shares gives an empty
        // list, while a blank query gives null.
        assertEquals(listOf("Multispectral ECM I"), suggest("ecm MULTI")!!.map { it.name })
        assertEquals(emptyList<Any>(), suggest("ecm drone")!!)
        assertNull(suggest("  "))
    }

    @Test
    fun shipInfoListsItsAttributes() = runComposeUiTest {
        setContent { InfoWindowContent(data.shipTypes[0]) }
        // Lists raw attribute names with their values; 14 matches the "Gravimetric 14 pts" shown
        // in the fit editor stats.
        onNodeWithText("sensorGravimetric").assertExists()
        onNodeWithText("14").assertExists()
    }

    @Test
    fun tournamentRulesShortcut() = runComposeUiTest {
        setContent {
            // Provides a window manager through LocalIxlavikWindowManager to both the settings and
            // main contents.
            androidx.compose.runtime.CompositionLocalProvider(LocalIxlavikWindowManager provides IxlavikWindowManager()) {
                IxlavikWindowContent { Column { SettingsWindowContent(); MainWindowContent() } }
            }
        }
        onNodeWithText("No tournament").assertExists()
        onNodeWithText("Frontier Cup").performClick()
        // Choosing a tournament does not turn its rules on; Ctrl+Shift+T switches them, and the
        // status text follows.
        onNodeWithText("Frontier Cup: rules not in use (Ctrl+Shift+T to switch)").assertExists()
        onNodeWithTag("fit-search-field").performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.T) } } }
        onNodeWithText("Frontier Cup: rules in use (Ctrl+Shift+T to switch)").assertExists()
        // Choosing None clears the tournament altogether.
        onNodeWithText("None").performClick()
        onNodeWithText("No tournament").assertExists()
    }
}
