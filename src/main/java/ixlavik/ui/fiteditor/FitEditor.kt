/*
 * Edits one fit. It lists modules with their activation cost, drone groups with their computed
 * effect lines, and the drone groups of chosen other fits as remote effects. Every change to the
 * fit goes through fits.edit on the fit's handle. The selected row and the list of remote fits
 * live in a FitEditorSavedFitState that the caller passes in, so they outlast this composable.
 * Rows select on click and take keyboard focus, so the delete shortcut or the button removes the
 * selected module or drone group.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import eve.data.DroneType
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.asCapacitorEnergy
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.fiteditor.effectcolumn.DroneProperties
import ixlavik.ui.fiteditor.effectcolumn.DronePropertyEffectSource
import ixlavik.ui.fiteditor.effectcolumn.MODULE_ACTIVATION_COST_PROPERTY
import ixlavik.utils.TextDropdownField

// The editor's state of one fit, kept while the program runs
class FitEditorSavedFitState {
    /**
     * Holds the selected Module or DroneGroup object itself. Rows compare it by identity (===),
     * not by equality.
     */
    var selectedRow: Any? by mutableStateOf(null)
    /**
     * Deleted handles stay in this list, and the editor filters them out when it draws.
     */
    val remoteFits = mutableStateListOf<FitHandle>()
}

/**
 * These bonus effects appear in both the local and the remote effect lists.
 */
private val bonusSources = with(DroneProperties) {
    listOf(
        SIGNATURE_RADIUS_BONUS, SPEED_FACTOR_BONUS, TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS,
        OPTIMAL_RANGE_BONUS, FALLOFF_BONUS, TRACKING_SPEED_BONUS,
    )
}

/**
 * True when at least one sensor type has a non-null ECM strength.
 */
private fun DroneGroup.hasEcm() = ecmStrength.values.any { it != null }

/**
 * The order of this list is the order of the lines shown under a drone group. The ECM chance
 * source is added only for ECM drones, and it is built on each call from the virtual target sensor
 * strength in the settings graphs.
 */
private fun localSources(group: DroneGroup): List<DronePropertyEffectSource<*>> = with(DroneProperties) {
    listOf(DPS, VOLLEY) + DAMAGE_TYPE_PROPORTIONS.values + listOf(
        ECM_STRENGTH, ENERGY_NEUTRALIZED, ENERGY_NEUTRALIZED_PER_SECOND, DURATION, SHIELD_HP_BOOST_RATE,
        ARMOR_HP_REPAIR_RATE, STRUCTURE_HP_REPAIR_RATE, MINING_INFO, MINING_RESIDUE,
    ) + bonusSources + if (group.hasEcm())
        listOf(ecmChance(IxlavikContext.settings.graphs.ecm.virtualTargetSensorStrength.value)) else emptyList()
}

/**
 * The remote list uses projected and effective-HP versions of the neutralizer and repair effects,
 * and JAM_CHANCE in place of the settings-based ECM chance.
 */
private fun remoteSources(group: DroneGroup): List<DronePropertyEffectSource<*>> = with(DroneProperties) {
    listOf(
        DPS, VOLLEY, PROJECTED_ENERGY_NEUTRALIZED, PROJECTED_ENERGY_NEUTRALIZED_PER_SECOND, DURATION,
        SHIELD_EHP_BOOST_RATE, ARMOR_EHP_REPAIR_RATE, STRUCTURE_EHP_REPAIR_RATE,
    ) + bonusSources + if (group.hasEcm()) listOf(JAM_CHANCE) else emptyList()
}

@Composable
fun FitEditor(fit: Fit, fitHandle: FitHandle, modifier: Modifier, savedFitState: FitEditorSavedFitState) {
    val fits = IxlavikContext.fits
    val focusRequester = remember { FocusRequester() }
    // Removes the selected object from both lists, since it is in only one of them, and then
    // clears the selection. With nothing selected it does nothing.
    fun removeSelected() {
        val row = savedFitState.selectedRow ?: return
        fits.edit(fitHandle) {
            modules.remove(row)
            droneGroups.remove(row)
        }
        savedFitState.selectedRow = null
    }

    @Composable
    fun row(item: Any, name: String, effects: List<String>) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (savedFitState.selectedRow === item) IxlavikTheme.colors.selectedItemBackground() else Color.Transparent)
                .clickable {
                    // Requesting focus on the editor column lets the delete shortcut reach
                    // onKeyShortcut right after a click.
                    savedFitState.selectedRow = item
                    focusRequester.requestFocus()
                }
                .padding(vertical = IxlavikTheme.spacing.xxsmall)
                .testTag("fit-editor-row"),
        ) {
            Text(name, Modifier.width(260.dp))
            Column { effects.forEach { Text(it) } }
        }
    }

    Column(
        modifier
            .focusRequester(focusRequester)
            .focusable()
            .onKeyShortcut(KeyShortcut.deleteItem) { removeSelected() }
            .verticalScroll(rememberScrollState())
            .padding(IxlavikTheme.spacing.large),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
    ) {
        Text("${fitHandle.name} (${fit.ship.name})", style = IxlavikTheme.textStyles.largeHeading)

        Text("Modules", style = IxlavikTheme.textStyles.mediumHeading)
        for (module in fit.modules) {
            val cost = MODULE_ACTIVATION_COST_PROPERTY(fit, module)
            row(module, module.type.name, listOf("activation cost: ${asCapacitorEnergy(cost.value, withUnits = true)}"))
        }
        TextDropdownField(IxlavikContext.eveData.moduleTypes, null, { _, type: ModuleType ->
            fits.edit(fitHandle) { modules.add(Module(type)) }
        }, "Add module")

        Text("Drones", style = IxlavikTheme.textStyles.mediumHeading)
        for (group in fit.droneGroups) {
            // mapNotNull drops sources whose text is null for this group, so only the effects that
            // apply are listed.
            row(group, "${group.type.name} x${group.size}", localSources(group).mapNotNull { it.text(fit, group) })
        }
        // The count is kept as text. Only a positive integer adds a group: "3" adds three drones,
        // while "0" or "x" adds nothing.
        var droneCount by remember { mutableStateOf("1") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(droneCount, { droneCount = it }, Modifier.width(100.dp), label = { Text("Count") }, singleLine = true)
            TextDropdownField(IxlavikContext.eveData.droneTypes, null, { _, type: DroneType ->
                droneCount.toIntOrNull()?.takeIf { it > 0 }?.let { count -> fits.edit(fitHandle) { droneGroups.add(DroneGroup(type, count)) } }
            }, "Add drones")
        }

        Text("Remote Effects", style = IxlavikTheme.textStyles.mediumHeading)
        for (remoteHandle in savedFitState.remoteFits.filter { !it.isDeleted }) {
            // Remote fits that are not loaded are skipped without a heading.
            val remoteFit = fits.loadedEngineFitOf(remoteHandle) ?: continue
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("From ${remoteHandle.name}", Modifier.weight(1f))
                IxlavikTheme.RaisedButtonWithText("Remove ${remoteHandle.name}", onClick = { savedFitState.remoteFits.remove(remoteHandle) })
            }
            for (group in remoteFit.droneGroups) {
                // Each remote group's texts are computed with this editor's fit and the remote
                // group.
                row(group, "${group.type.name} x${group.size}", remoteSources(group).mapNotNull { it.text(fit, group) })
            }
        }
        // This excludes the edited fit and the fits already added. The dropdown index indexes this
        // same list, which stays valid because the name list is mapped from it in the same order.
        val addableRemoteFits = fits.handles.filter { it != fitHandle && it !in savedFitState.remoteFits }
        TextDropdownField(addableRemoteFits.map { it.name }, null, { index, _ ->
            savedFitState.remoteFits.add(addableRemoteFits[index])
        }, "Add remote fit")

        // The button is shown only while a row is selected, so removeSelected always has something
        // to remove.
        if (savedFitState.selectedRow != null) {
            IxlavikTheme.RaisedButtonWithText("Remove selected", onClick = ::removeSelected)
        }
    }
}
