/*
 * Builds the ECM effectiveness graph pane. One list holds jamming fits and another holds ECM
 * targets, and both feed a cumulative remote-effects graph. At each distance the graph shows
 * either the chance of an immediate jam or the fraction of time spent jammed. The two lists live
 * in saveable state, while the display mode, the drone toggle and the last virtual target's sensor
 * type and strength are read from the ECM graph settings. The params panel edits the lists and
 * those settings. The graph turns each ECM module or drone group into a strength through
 * ecmStrengthAtDistance, then passes it to jamChance or timeFractionJammed.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import compose.widgets.RaisedButtonWithText
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.SensorType
import eve.data.asSensorStrength
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.toDecimalWithPrecisionAtMost
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.Module
import ixlavik.fitting.effectAtDistance
import ixlavik.fitting.jamChance
import ixlavik.fitting.timeFractionJammed
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.utils.TextDropdownField

@Composable
fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle?) {
    // The jammer list is seeded with the initial fit, if there is one. The target list below
    // starts empty and is filled by the effect further down.
    val jammers = rememberSaveableListOfGraphSources(initialFitHandle)
    val targets = rememberSaveableListOfGraphSources<EcmTarget>()
    val showChanceToJam = IxlavikContext.settings.graphs.ecm.showChanceToJam
    val includeDrones = IxlavikContext.settings.graphs.ecm.includeDrones
    val virtualTargetSensorType = IxlavikContext.settings.graphs.ecm.virtualTargetSensorType
    val virtualTargetSensorStrength = IxlavikContext.settings.graphs.ecm.virtualTargetSensorStrength
    // The `!!` assumes a color is always available when no sources exist yet. The first default
    // target gets this color.
    val firstColor = nextGraphSourceColor(emptyList())!!
    // This effect is keyed on initialFitHandle, so it runs on first composition and again when the
    // handle changes. The isEmpty check stops a restored target list from gaining a duplicate
    // default target. The default target uses the saved virtual sensor type and strength.
    LaunchedEffect(initialFitHandle) {
        if (targets.isEmpty()) targets.add(EcmTarget.Virtual(
            firstColor,
            virtualTargetSensorType.value,
            virtualTargetSensorStrength.value
        ))
    }
    // Both lambdas share the same jammer and target lists, so edits in the params panel recompose
    // the graph. The graph gets the current setting values, while the params get the MutableStates
    // so they can write them.
    GraphPaneScaffold(
        graph = { modifier -> EcmEffectivenessGraph(jammers, targets, includeDrones.value, showChanceToJam.value, modifier) },
        params = { modifier -> EcmEffectivenessGraphParams(jammers, targets, showChanceToJam, includeDrones, virtualTargetSensorType, virtualTargetSensorStrength, modifier) }
    )
}

@Composable
private fun EcmEffectivenessGraph(
    jammers: List<GraphFit>,
    targets: List<EcmTarget>,
    includeDrones: Boolean,
    showChanceToJam: Boolean,
    modifier: Modifier
) {
    // The filters keep only modules and drones that have a non-null ECM strength for at least one
    // sensor type. For each attacker and target pair, the computation picks chance or time
    // fraction from showChanceToJam. Values are fractions, shown as percentages with at most one
    // decimal.
    CumulativeRemoteEffectsGraph(
        attackers = jammers,
        targets = targets,
        moduleFilter = { it.ecmStrength.values.any { ecmStrength -> ecmStrength != null } },
        droneFilter = { it.ecmStrength.values.any { ecmStrength -> ecmStrength != null } },
        includeDrones = includeDrones,
        effectiveness = { _, _, attacker, target ->
            CumulativeEffectComputation<EcmTarget> { modules, drones, distance ->
                if (showChanceToJam) chanceToJam(modules, drones, attacker, target, distance)
                else timeSpentJammed(modules, drones, attacker, target, distance)
            }
        },
        formatEffectivenessValue = { it.fractionAsPercentageWithPrecisionAtMost(1) },
        effectivenessAxisLowerBound = 1.05,
        modifier = modifier
    )
}

@Composable
private fun EcmEffectivenessGraphParams(
    jammers: MutableList<GraphFit>,
    targets: MutableList<EcmTarget>,
    showChanceToJam: MutableState<Boolean>,
    includeDrones: MutableState<Boolean>,
    virtualTargetSensorType: MutableState<SensorType>,
    virtualTargetSensorStrength: MutableState<Double>,
    modifier: Modifier
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger, Alignment.Start), verticalAlignment = Alignment.Top) {
        // When there are jammers and more than one target, this color is replaced by null, which
        // turns off adding further jammers.
        val colorForNewJammer = nextGraphSourceColor(jammers)
        // Adding jammers is turned off once there are jammers and more than one target, and adding
        // targets, fits or virtual, the other way round. So at most one of the two lists can hold
        // more than one entry.
        GraphSourceList("Jamming Fits", jammers, jammers, emptyList(), { _, _ -> }, if (jammers.isNotEmpty() && targets.size > 1) null else colorForNewJammer, Modifier.fillMaxHeight().weight(1f, fill = false))
        // A null color turns off adding targets. The same value also gates the virtual target
        // button below.
        val colorForNewTarget = if (targets.isNotEmpty() && jammers.size > 1) null else nextGraphSourceColor(targets)
        // The two extra column widths belong to the sensor type and sensor strength cells drawn by
        // EcmTargetRowInfoCells.
        GraphSourceList("ECM Targets", targets, targets, listOf(60.dp, 50.dp), { target, firstColumnIndex -> EcmTargetRowInfoCells(target, firstColumnIndex) }, colorForNewTarget, Modifier.fillMaxHeight().weight(1.2f, fill = false))
        // This receives the same colorForNewTarget as the target list, so the virtual button obeys
        // the same target limit.
        AddVirtualEcmTarget(targets, colorForNewTarget, virtualTargetSensorType, virtualTargetSensorStrength)

        // With IntrinsicSize.Max, the column takes the width of its widest child, so fillMaxWidth
        // makes every row match that width.
        Column(Modifier.width(IntrinsicSize.Max).fillMaxHeight(), Arrangement.Bottom, Alignment.Start) {
            Text("Show:", maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(IxlavikTheme.spacing.xxsmall))
            // Both radio buttons are bound to one boolean, so exactly one of them is ever
            // selected.
            RadioButtonWithText("Chance of immediate jam", showChanceToJam.value, { showChanceToJam.value = true }, modifier = Modifier.fillMaxWidth())
            RadioButtonWithText("Percentage of time jammed", !showChanceToJam.value, { showChanceToJam.value = false }, modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(IxlavikTheme.spacing.large))

            // The checkbox writes the includeDrones state directly, and that state is stored in
            // the settings.
            CheckboxedText("Include ECM drones", includeDrones, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * This fills two consecutive cells starting at firstColumnIndex, matching the two widths passed to
 * the target GraphSourceList.
 */
@Composable
private fun GridScope.GridRowScope.EcmTargetRowInfoCells(source: EcmTarget, firstColumnIndex: Int) {
    cell(firstColumnIndex, alignment = Alignment.CenterStart) {
        Text(source.sensorType.shortDisplayName, Modifier.tooltip("Sensor Type"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    cell(firstColumnIndex + 1, alignment = Alignment.CenterEnd) {
        Text(asSensorStrength(source.sensorStrength), Modifier.tooltip("Sensor Strength"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun AddVirtualEcmTarget(
    ecmTargets: MutableList<EcmTarget>,
    nextTargetColor: Color?,
    virtualTargetSensorType: MutableState<SensorType>,
    virtualTargetSensorStrength: MutableState<Double>
) {
    // The column has a fixed height, a little taller on Windows. That bounded height lets the
    // weighted spacer below push the button to the bottom.
    Column(Modifier.height(if (hostOs == OS.Windows) 166.dp else 160.dp).width(230.dp), Arrangement.Top, Alignment.Start) {
        Text("Virtual ECM Target", style = IxlavikTheme.textStyles.mediumHeading)

        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The local choice starts from the saved setting. It is written back only when a target is
        // added.
        var sensorType by rememberSaveable { mutableStateOf(virtualTargetSensorType.value) }
        TextDropdownField(SensorType.entries, sensorType, { _, value -> sensorType = value }, name = "Sensor Type")

        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The raw text is kept separately so that invalid input stays editable. It starts from the
        // saved strength with at most one decimal.
        var sensorStrengthText by rememberSaveable { mutableStateOf(virtualTargetSensorStrength.value.toDecimalWithPrecisionAtMost(1)) }
        // The parsed value is recomputed whenever the text changes. For example, "12.5" gives 12.5
        // and "abc" gives null, which marks the field as an error and disables the button.
        val sensorStrength by remember { derivedStateOf { sensorStrengthText.toDoubleOrNull() } }
        IxlavikTheme.TextField(
            value = sensorStrengthText,
            onValueChange = { sensorStrengthText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sensor Strength") },
            isError = sensorStrength == null,
            visualTransformation = rememberAppendSuffixTransformation { "\u202Fpts" },
            singleLine = true
        )

        // Push the button to the bottom
        Spacer(Modifier.height(IxlavikTheme.spacing.medium).weight(1f))

        // The button needs both a free target slot and a parsed strength.
        val buttonEnabled = nextTargetColor != null && sensorStrength != null
        val buttonModifier = Modifier.fillMaxWidth().then(
            when {
                // When both conditions fail, the tooltip reports the target limit rather than the
                // bad value.
                nextTargetColor == null -> Modifier.tooltip("Max. targets reached")
                sensorStrength == null -> Modifier.tooltip("Illegal sensor strength value")
                else -> Modifier
            }
        )
        // Clicking also saves the chosen type and strength to the settings. That way, later
        // virtual targets start from them, including the default target created when the pane
        // opens.
        RaisedButtonWithText("Add Virtual ECM Target", modifier = buttonModifier, enabledWhen = buttonEnabled, onClick = {
            // The button is only enabled when both the sensor strength and the target color are non-null
            val definiteSensorStrength = sensorStrength!!
            ecmTargets.add(EcmTarget.Virtual(nextTargetColor!!, sensorType, definiteSensorStrength))
            virtualTargetSensorType.value = sensorType
            virtualTargetSensorStrength.value = definiteSensorStrength
        })
    }
}

/**
 * This reads the strength for the requested sensor type, using 0.0 when the module or drone has
 * none. It hands that value and the distance to effectAtDistance, which gives the result.
 */
private fun ecmStrengthAtDistance(moduleOrDrone: ModuleOrDrone<*>, distance: Double, sensorType: SensorType): Double {
    return effectAtDistance(moduleOrDrone, distance) {
        moduleOrDrone.ecmStrength[sensorType]?.value ?: 0.0
    }
}

/** Computes the chance that the target is jammed immediately by the given modules and drone groups at the given
 * distance, taking into account the target's ECM resistance. Drones are evaluated at zero distance. */
private fun chanceToJam(modules: List<Module>, droneGroups: List<DroneGroup>, attacker: GraphFit, target: EcmTarget, distance: Double): Double {
    // jamChance chooses which sensor type it asks for through the lambdas. Each request is
    // answered by looking up that type's strength for the module or drone group.
    return jamChance(
        sensorType = target.sensorType,
        sensorStrength = target.sensorStrength,
        ecmResistance = target.ecmResistance,
        modules = modules,
        moduleEcmStrength = { module, sensorType -> ecmStrengthAtDistance(module, distance, sensorType) },
        droneGroups = droneGroups,
        dronesEcmStrength = { droneGroup, sensorType -> ecmStrengthAtDistance(droneGroup, 0.0, sensorType) }
    )
}

/** Computes the fraction of time for which the given target will be jammed by the given modules and drone
 * groups at the given distance, taking into account the target's ECM resistance. Drones are evaluated at zero
 * distance. */
private fun timeSpentJammed(modules: List<Module>, droneGroups: List<DroneGroup>, attacker: GraphFit, target: EcmTarget, distance: Double): Double {
    // This has the same inputs as chanceToJam and differs only in combining them with
    // timeFractionJammed instead of jamChance.
    return timeFractionJammed(
        sensorType = target.sensorType,
        sensorStrength = target.sensorStrength,
        ecmResistance = target.ecmResistance,
        modules = modules,
        moduleEcmStrength = { module, sensorType -> ecmStrengthAtDistance(module, distance, sensorType) },
        droneGroups = droneGroups,
        dronesEcmStrength = { droneGroup, sensorType -> ecmStrengthAtDistance(droneGroup, 0.0, sensorType) }
    )
}
