/*
 * Settings kept in memory: window positions and sizes, ECM graph options as observable state, and
 * tournament choices. Fit window settings are stored per FitHandle, so a fit's secondary window
 * reopens where it was last left.
 */
package ixlavik

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import eve.data.SensorType

// The program's settings, kept while it runs.
class IxlavikSettings {
    open class WindowSettings {
        var position: WindowPosition? = null
        var size: DpSize? = null
    }

    class FitWindowSettings(private val fitHandle: FitHandle?) : WindowSettings() {
        var window: ComposeWindow? = null

        /**
         * Throws IllegalStateException when these settings were made without a fit handle.
         */
        fun requireFitHandle() = checkNotNull(fitHandle)
    }

    val fitWindows = HashMap<FitHandle, FitWindowSettings>()
    val marketTreeWindow = WindowSettings()

    class Ecm {
        val showChanceToJam = mutableStateOf(true)
        val includeDrones = mutableStateOf(true)
        val virtualTargetSensorType = mutableStateOf(SensorType.Gravimetric)
        val virtualTargetSensorStrength = mutableStateOf(20.0)
    }

    class Graphs {
        val ecm = Ecm()
    }

    val graphs = Graphs()

    val currentTournamentName = mutableStateOf<String?>(null)
    val useTournamentRules = mutableStateOf(false)
}
