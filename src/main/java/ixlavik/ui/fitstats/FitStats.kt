/*
 * Lays out a fixed list of fit statistics as label and value rows under a heading. Each row takes
 * its value from a property of the fit and passes it through a formatter before showing it. Labels
 * sit in a 120 dp column so the values line up.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eve.data.asCapacitorEnergy
import eve.data.asDamage
import eve.data.asDps
import eve.data.asHitpoints
import eve.data.asSensorStrength
import eve.data.fractionAsPercentageWithPrecisionAtMost
import ixlavik.fitting.DefenseLayer
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme

@Composable
fun FitStats(fit: Fit, modifier: Modifier) {
    @Composable
    fun stat(name: String, value: String) = Row {
        Text(name, Modifier.width(120.dp))
        Text(value)
    }

    // Shows a defence layer's hp and then its ehp, separated by a slash. The two asHitpoints calls
    // differ only in their second flag.
    fun layer(layer: DefenseLayer) = "${asHitpoints(layer.hp, false, true)} / ${asHitpoints(layer.ehp, true, true)}"

    Column(modifier.padding(IxlavikTheme.spacing.large)) {
        Text("Fit Stats", style = IxlavikTheme.textStyles.largeHeading)
        stat("Activation cost", asCapacitorEnergy(fit.totalActivationCost, withUnits = true))
        stat("Drone DPS", asDps(fit.droneDps, withUnits = true))
        stat("Drone volley", asDamage(fit.droneVolley, withUnits = true))
        stat("Shield", layer(fit.defenses.shield))
        stat("Armor", layer(fit.defenses.armor))
        stat("Structure", layer(fit.defenses.structure))
        stat("Sensors", "${fit.sensorType.displayName} ${asSensorStrength(fit.sensorStrength)}")
        // The resistance value is shown inverted, so a stored value of 0.25 appears as the
        // fraction 0.75 at up to one decimal. The neut row below follows the same rule.
        stat("ECM resistance", (1 - fit.electronicWarfare.ecmResistance.value).fractionAsPercentageWithPrecisionAtMost(1))
        stat("Neut resistance", (1 - fit.electronicWarfare.energyNeutralizationResistance.value).fractionAsPercentageWithPrecisionAtMost(1))
    }
}
