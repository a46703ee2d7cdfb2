/*
 * Gives a module's capacitor need as its activation-cost property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Ignores the fit; only the module supplies the property.
 */
val MODULE_ACTIVATION_COST_PROPERTY: @Composable (Fit, Module) -> AttributeProperty<Double> = { _, module ->
    module.capacitorNeed
}
