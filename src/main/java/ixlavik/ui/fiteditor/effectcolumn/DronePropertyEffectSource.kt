/*
 * Describes how one drone group's effect is turned into a line of text. A
 * DronePropertyEffectSource pairs a value lookup on a fit and drone group with a label and a
 * PropertyEffect. The PropertyEffect's format lambda renders the value, or gives null to hide the
 * line. fromProperty adapts lookups that return an AttributeProperty by reading its value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.MiningInfo
import eve.data.asPercentage
import eve.data.fractionAsPercentageWithPrecisionAtMost
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

// How a value is shown: format gives null where nothing is to be shown.
open class PropertyEffect<T>(val format: (T, isAlignedToCell: Boolean) -> String?)

class MultiplicativePercent(format: (Double, Boolean) -> String?) : PropertyEffect<Double>(format)

class Additive(format: (Double, Boolean) -> String?) : PropertyEffect<Double>(format)

class NonCumulative(format: (Double, Boolean) -> String?) : PropertyEffect<Double>(format)

class MiningInfoEffect(format: (MiningInfo, Boolean) -> String?) : PropertyEffect<MiningInfo>(format)

object JamChance : PropertyEffect<Double>({ value, _ -> value.fractionAsPercentageWithPrecisionAtMost(1) })

/**
 * Values above zero get a leading "+", while zero and negative values get no prefix; the
 * cell-alignment flag is ignored.
 */
private val signedPercent: (Double, Boolean) -> String? = { value, _ -> (if (value > 0) "+" else "") + asPercentage(value, 1) }
/**
 * All seven bonus formatters below are the same lambda instance, so they always format alike.
 */
val signatureRadiusBonusPercent = signedPercent
val speedFactorBonusPercent = signedPercent
val targetingRangeBonusPercent = signedPercent
val scanResolutionBonusPercent = signedPercent
val optimalRangeBonusPercent = signedPercent
val falloffBonusPercent = signedPercent
val trackingSpeedBonusPercent = signedPercent

/**
 * Either a null value or a null from format drops the whole line, so callers get null rather than
 * a bare label.
 */
class DronePropertyEffectSource<T : Any>(
    val value: (Fit, DroneGroup) -> T?,
    val description: String,
    val effect: PropertyEffect<T>,
) {
    // The description and the formatted value, or null when the group has no such effect
    fun text(fit: Fit, group: DroneGroup): String? =
        value(fit, group)?.let { effect.format(it, true) }?.let { "$description: $it" }

    companion object {
        /**
         * A null property becomes a null value, which text() then turns into no line at all.
         */
        fun <T : Any> fromProperty(
            property: (Fit, DroneGroup) -> AttributeProperty<T>?,
            description: String,
            effect: PropertyEffect<T>,
        ) = DronePropertyEffectSource({ fit, group -> property(fit, group)?.value }, description, effect)
    }
}
