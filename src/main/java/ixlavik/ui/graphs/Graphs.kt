/*
 * Builds the ECM effectiveness graph window and the parts it is made of. Attackers are GraphFits,
 * and targets are any GraphSource, either a saved fit or a virtual sensor profile.
 * CumulativeRemoteEffectsGraph samples an effect computation over distance for every attacker and
 * target pair and draws one line per pair. GraphSourceList edits the attacker and target lists,
 * handing out colours from a fixed palette until it runs out. GraphsWindow shows the pane only
 * while the window manager's flag is set.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import compose.widgets.GridScope
import eve.data.SensorType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.TextDropdownField

interface GraphSource {
    val color: Color
    val name: String
}

/**
 * Exposes exactly what an ECM calculation needs from a target: the sensor type, its strength and a
 * resistance multiplier.
 */
sealed interface EcmTarget : GraphSource {
    val sensorType: SensorType
    val sensorStrength: Double
    val ecmResistance: Double

    class Virtual(override val color: Color, override val sensorType: SensorType, override val sensorStrength: Double) : EcmTarget {
        /**
         * A virtual target never resists, because its multiplier is fixed at 1.0.
         */
        override val ecmResistance = 1.0
        override val name = "Virtual target"
    }
}

// A saved fit in a graph; as an ECM target it takes the fit's sensors and ECM resistance.
class GraphFit(override val color: Color, val fitHandle: FitHandle, val fit: Fit) : EcmTarget {
    /**
     * These getters read the handle and the fit on every access, so the graph picks up renames and
     * fit edits without rebuilding the GraphFit.
     */
    override val name get() = fitHandle.name
    override val sensorType get() = fit.sensorType
    override val sensorStrength get() = fit.sensorStrength
    override val ecmResistance get() = fit.electronicWarfare.ecmResistance.value
}

/**
 * There are six colours, so at most six sources in one list can get distinct colours.
 */
private val graphSourceColors = listOf(
    Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA), Color(0xFF00897B),
)

/**
 * Returns the first palette colour no source uses yet, or null once all six are taken;
 * GraphSourceList then hides its add field.
 */
fun nextGraphSourceColor(sources: List<GraphSource>): Color? = graphSourceColors.firstOrNull { color -> sources.none { it.color == color } }

@Composable
fun rememberSaveableListOfGraphSources(initialFitHandle: FitHandle?): SnapshotStateList<GraphFit> = remember {
    mutableStateListOf<GraphFit>().apply {
        val fit = initialFitHandle?.let { IxlavikContext.fits.loadedEngineFitOf(it) }
        if (fit != null) add(GraphFit(graphSourceColors.first(), initialFitHandle, fit))
    }
}

@Composable
fun <T : GraphSource> rememberSaveableListOfGraphSources(): SnapshotStateList<T> = remember { mutableStateListOf() }

@Composable
fun GraphPaneScaffold(graph: @Composable (Modifier) -> Unit, params: @Composable (Modifier) -> Unit) {
    Column(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.large)) {
        graph(Modifier.fillMaxWidth().weight(1f))
        params(Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.large).height(220.dp))
    }
}

/**
 * Given the filtered modules, the filtered drones and a distance in metres, effectAt returns the
 * value plotted at that distance.
 */
fun interface CumulativeEffectComputation<T> {
    fun effectAt(modules: List<Module>, drones: List<DroneGroup>, distance: Double): Double
}

@Composable
fun <T : GraphSource> CumulativeRemoteEffectsGraph(
    attackers: List<GraphFit>,
    targets: List<T>,
    moduleFilter: (Module) -> Boolean,
    droneFilter: (DroneGroup) -> Boolean,
    includeDrones: Boolean,
    effectiveness: (attackerIndex: Int, targetIndex: Int, GraphFit, T) -> CumulativeEffectComputation<T>,
    formatEffectivenessValue: (Double) -> String,
    effectivenessAxisLowerBound: Double,
    modifier: Modifier,
) {
    // The x-range is 1.25 times the longest optimal range plus falloff among the attackers'
    // filtered modules. For example, 20 000 plus 10 000 m gives 37 500 m. With no such modules it
    // is 10 km. Drones never widen it.
    val maxDistance = attackers.flatMap { it.fit.modules.filter(moduleFilter) }
        .maxOfOrNull { it.optimalRange + it.falloff }?.times(1.25) ?: 10_000.0
    // With 100 steps, each line has 101 points, from 0 to maxDistance inclusive.
    val samples = 100
    val lines = attackers.flatMapIndexed { attackerIndex, attacker ->
        val modules = attacker.fit.modules.filter(moduleFilter)
        val drones = if (includeDrones) attacker.fit.droneGroups.filter(droneFilter) else emptyList()
        targets.mapIndexed { targetIndex, target ->
            val computation = effectiveness(attackerIndex, targetIndex, attacker, target)
            // With several targets each line takes the target's colour, otherwise the attacker's,
            // so lines stay distinguishable on whichever axis varies.
            val color = if (targets.size > 1) target.color else attacker.color
            color to (0..samples).map { computation.effectAt(modules, drones, maxDistance * it / samples) }
        }
    }
    // The y-axis top is the largest sampled value, but never below effectivenessAxisLowerBound, so
    // small effects are not stretched to full height.
    val maxValue = maxOf(effectivenessAxisLowerBound, lines.maxOfOrNull { line -> line.second.max() } ?: 0.0)
    Row(modifier) {
        Column(Modifier.fillMaxHeight().padding(end = IxlavikTheme.spacing.small), verticalArrangement = Arrangement.SpaceBetween) {
            // Three labels, for the top, the middle and the bottom, spread by SpaceBetween to
            // match the plot's height.
            listOf(maxValue, maxValue / 2, 0.0).forEach { Text(formatEffectivenessValue(it)) }
        }
        Column(Modifier.weight(1f)) {
            Box(Modifier.weight(1f).fillMaxWidth().background(Color(0xFFF5F5F5))) {
                for ((color, values) in lines) {
                    // Each line gets its own full-size Canvas stacked in the Box; the "graph-line"
                    // tag lets tests count drawn lines.
                    Canvas(Modifier.matchParentSize().testTag("graph-line")) {
                        val path = Path()
                        values.forEachIndexed { index, value ->
                            val point = Offset(size.width * index / samples, size.height * (1 - (value / maxValue).toFloat()))
                            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                        }
                        drawPath(path, color, style = Stroke(2.dp.toPx()))
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Distances are in metres and shown in km at up to one decimal, such as 37 500 m
                // as 37.5 km.
                listOf(0.0, maxDistance / 2, maxDistance).forEach { Text("${(it / 1000).toDecimalWithPrecisionAtMost(1)} km") }
            }
        }
    }
}

@Composable
fun <T : GraphSource> GraphSourceList(
    title: String,
    sources: List<T>,
    editableSources: MutableList<in GraphFit>,
    infoColumnWidths: List<Dp>,
    infoCells: @Composable GridScope.GridRowScope.(T, Int) -> Unit,
    nextColor: Color?,
    modifier: Modifier,
) {
    // The columns are a 20 dp colour swatch, a name column of unspecified width, the caller's info
    // columns, and a 70 dp "Remove" column.
    val grid = GridScope(listOf(20.dp, Dp.Unspecified) + infoColumnWidths + 70.dp)
    Column(modifier) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        for (source in sources) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                with(grid.GridRowScope(this)) {
                    cell(0) { Box(Modifier.size(12.dp).background(source.color)) }
                    cell(1) { Text(source.name, maxLines = 1) }
                    // Info cells start at column 2, right after the swatch and the name, and
                    // Remove follows them.
                    infoCells(source, 2)
                    cell(2 + infoColumnWidths.size, Alignment.CenterEnd) {
                        // Removal goes by identity, so only this exact source object is taken out,
                        // even if another entry compares equal.
                        Text("Remove", Modifier.clickable { editableSources.removeAll { it === source } }, color = IxlavikTheme.colors.link)
                    }
                }
            }
        }
        // With no free colour left, the add field is not shown at all.
        if (nextColor != null) {
            val handles = IxlavikContext.fits.handles
            // No item is ever selected, so the field always reads as "Add fit: …". The chosen
            // index maps back into the same handles list.
            TextDropdownField(handles.map { it.name }, null, { index, _ ->
                val fitHandle = handles[index]
                editableSources.add(GraphFit(nextColor, fitHandle, IxlavikContext.fits.engineFitOf(fitHandle)))
            }, "Add fit")
        }
    }
}

@Composable
fun GraphsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // The window is composed only while the flag is set, and closing it clears the flag, which
    // removes it.
    if (windowManager.graphsWindowOpen) {
        IxlavikWindow({ windowManager.graphsWindowOpen = false }, rememberWindowState(size = DpSize(1200.dp, 820.dp)), "ECM Effectiveness") {
            EcmEffectivenessGraphPane(windowManager.fitHandleInMainWindow)
        }
    }
}
