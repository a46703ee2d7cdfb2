/*
 * Drives the fit editor through the main window and checks the engine numbers it shows. Each UI
 * test creates fits in the shared IxlavikContext store and opens one through this instance's
 * IxlavikWindowManager. It then composes MainWindow, clicks or types, and asserts on the text
 * shown or on fitText exports. engineRules calls the fitting classes directly, with no UI.
 * useNewFitsFolder runs before every test, so fits made by other tests do not appear, and
 * on-screen numbers use a narrow no-break space before the unit.
 */
package ixlavik.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import eve.data.DroneType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.MainWindow
import ixlavik.fitting.DefenseLayer
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.effectcolumn.DroneProperties
import ixlavik.useNewFitsFolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {
    private val fits = IxlavikContext.fits
    private val data = IxlavikContext.eveData
    private val windowManager = IxlavikWindowManager()
    /**
     * Looks up an item by name and casts it, so it throws if the name is unknown or the item is
     * not a drone type.
     */
    private fun drone(name: String) = data.itemOrNull(name) as DroneType

    @Before
    fun setUp() = useNewFitsFolder()

    @Test
    fun addAndRemoveModulesAndDronesWithTheStats() = runComposeUiTest {
        val alpha = fits.create("Alpha", data.shipTypes[0])
        windowManager.openFitInMainWindow(alpha)
        setContent { MainWindow(windowManager) }
        // Stats of the first ship type with nothing fitted; the same 14 is the sensorGravimetric
        // attribute checked in the ship info test.
        onNodeWithText("420\u202FHP / 600\u202FEHP").assertExists()
        onNodeWithText("Gravimetric 14\u202Fpts").assertExists()
        onNodeWithText("Add module: …").performClick()
        onNodeWithText("Multispectral ECM I").performClick()
        onNodeWithText("activation cost: 48\u202FGJ").assertExists()
        // The count is set before the drone is picked, and the export below shows the group added
        // with five.
        onNodeWithText("Count").performTextReplacement("5")
        onNodeWithText("Add drones: …").performClick()
        onNodeWithText("Hobgoblin I").performClick()
        // Twelve dps is for the whole group of five, matching totalDps in engineRules.
        onNodeWithText("damage per second: 12\u202Fdps").assertExists()
        onNodeWithText("Drone DPS").assertExists()
        onNodeWithText("12\u202Fdps").assertExists()
        // Export layout: a "[ship, name]" header, the modules, a blank line, then drone groups
        // with their count.
        assertEquals("[Griffin, Alpha]\nMultispectral ECM I\n\nHobgoblin I x5\n", ixlavik.fitText("Alpha", fits.engineFitOf(alpha)))

        onNodeWithText("Multispectral ECM I").performClick()
        // Modules are removed with the Delete key, drone groups through the Remove selected
        // button.
        onNodeWithText("Multispectral ECM I").performKeyInput { pressKey(Key.Delete) }
        onNodeWithText("Hobgoblin I x5").performClick()
        onNodeWithText("Remove selected").performClick()
        assertEquals("[Griffin, Alpha]\n", ixlavik.fitText("Alpha", fits.engineFitOf(alpha)))
    }

    @Test
    fun effectColumnOfLocalAndRemoteDrones() = runComposeUiTest {
        val target = fits.create("Target", data.itemOrNull("Vexor") as eve.data.ShipType)
        val source = fits.create("Source", data.shipTypes[0])
        fits.edit(target) { droneGroups.add(DroneGroup(drone("Hornet EC-300"), 2)) }
        fits.edit(source) { droneGroups.add(DroneGroup(drone("Acolyte EV-300"), 2)) }
        windowManager.openFitInMainWindow(target)
        // Set on the shared settings before composing, so the effect column rates the jam chance
        // against strength 20.
        IxlavikContext.settings.graphs.ecm.virtualTargetSensorStrength.value = 20.0
        setContent { MainWindow(windowManager) }
        onNodeWithText("ECM strength: 1\u202Fpts").assertExists()
        // Two Hornets of strength 1 each against 20 give 1 − 0.95² = 0.0975, shown as 9.8%, the
        // same stacking that jammingRules checks.
        onNodeWithText("chance vs. sensor strength 20.0: 9.8%").assertExists()
        onNodeWithText("Add remote fit: …").performClick()
        // More than one node can carry the fit name, so the last match is clicked.
        onAllNodesWithText("Source").onLast().performClick()
        onNodeWithText("energy neutralized per activation: 9.6").assertExists()
        onNodeWithText("energy neutralized: 1.6").assertExists()
        onNodeWithText("Remove Source").performClick()
        onNodeWithText("energy neutralized: 1.6").assertDoesNotExist()
    }

    @Test
    fun engineRules() {
        val hobgoblins = DroneGroup(drone("Hobgoblin I"), 5)
        assertEquals(48.0, hobgoblins.totalVolleyDamage!!, 1e-9)
        assertEquals(12.0, hobgoblins.totalDps!!, 1e-9)
        assertEquals(1.0, hobgoblins.damageProportionByType[eve.data.DamageType.Thermal]!!, 1e-9)
        assertEquals(null, hobgoblins.energyNeutralized)
        // For this layer the test expects 50 raw HP to count as 100 EHP, twice the raw value.
        assertEquals(100.0, DefenseLayer(10.0, 0.5).toEhp(50.0), 1e-9)
        val vexor = Fit(data.itemOrNull("Vexor") as eve.data.ShipType, emptyList(), emptyList())
        val acolytes = DroneGroup(drone("Acolyte EV-300"), 2)
        assertEquals(12.0, acolytes.energyNeutralized!!.value, 1e-9)
        // Against a Vexor the pair's 12 projects as 9.6, and the per-second value is one sixth of
        // that, 1.6, as the effect column showed above.
        assertEquals(9.6, DroneProperties.PROJECTED_ENERGY_NEUTRALIZED.value(vexor, acolytes)!!, 1e-9)
        assertEquals(1.6, DroneProperties.PROJECTED_ENERGY_NEUTRALIZED_PER_SECOND.value(vexor, acolytes)!!, 1e-9)
    }
}
