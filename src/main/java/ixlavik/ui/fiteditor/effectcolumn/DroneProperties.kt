/*
 * Collects, under one object, the values a drone group can show as effects: damage, repair,
 * neutralization, mining, ECM and target-modifying bonuses. Each entry is a
 * DronePropertyEffectSource built from three parts: a lambda that reads a value from the fit and
 * the drone group, a lowercase label, and a display kind that formats the value. Each lambda uses
 * ?.let on an optional group property or calls jamChance, so when the group lacks the property it
 * yields null rather than a number. The PROJECTED_ and EHP entries also read the fit, so their
 * numbers change with the fit's resistances and defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.DamageType
import eve.data.MiningInfo
import eve.data.SensorType
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDamage
import eve.data.asDps
import eve.data.asHitpointsPerSecond
import eve.data.asMinedAndWastedAmounts
import eve.data.asPercentage
import eve.data.asSensorStrength
import eve.data.asVolumePerHour
import eve.data.millisAsTimeSec
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.jamChance

object DroneProperties {
    /**
     * The seven bonus entries share one shape: each reads a group bonus through fromProperty and
     * pairs it with MultiplicativePercent, passing the matching percentage-formatting function.
     */
    val SIGNATURE_RADIUS_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.signatureRadiusBonus },
            "target signature radius",
            MultiplicativePercent(signatureRadiusBonusPercent)
        )
    val SPEED_FACTOR_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.speedFactorBonus },
            "target speed",
            MultiplicativePercent(speedFactorBonusPercent)
        )
    val TARGETING_RANGE_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.targetingRangeBonus },
            "target targeting range",
            MultiplicativePercent(targetingRangeBonusPercent)
        )
    val SCAN_RESOLUTION_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.scanResolutionBonus },
            "target scan resolution",
            MultiplicativePercent(scanResolutionBonusPercent)
        )
    val OPTIMAL_RANGE_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.optimalRangeBonus },
            "target optimal range",
            MultiplicativePercent(optimalRangeBonusPercent)
        )
    val FALLOFF_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.falloffBonus },
            "target falloff",
            MultiplicativePercent(falloffBonusPercent)
        )
    val TRACKING_SPEED_BONUS: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.trackingSpeedBonus },
            "target tracking speed",
            MultiplicativePercent(trackingSpeedBonusPercent)
        )
    /**
     * Shows the group's raw neutralization amount, with the fit's resistance not applied; compare
     * PROJECTED_ENERGY_NEUTRALIZED below.
     */
    val ENERGY_NEUTRALIZED: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { _, group -> group.energyNeutralized },
            "energy neutralized per activation",
            Additive { value, _ -> asCapacitorEnergy(value, withUnits = false) }
        )
    /**
     * Scales the group's neutralization by the fit's neutralization resistance, so 100 neutralized
     * with a resistance value of 0.6 shows as 60. It unwraps energyNeutralized with .value and
     * returns null when the group has none.
     */
    val PROJECTED_ENERGY_NEUTRALIZED: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource(
            { fit, group -> group.energyNeutralized?.let { it.value * fit.electronicWarfare.energyNeutralizationResistance.value } },
            "energy neutralized per activation",
            Additive { value, _ -> asCapacitorEnergy(value, withUnits = false) }
        )
    val ENERGY_NEUTRALIZED_PER_SECOND: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource(
            { _, group -> group.energyNeutralizedPerSecond },
            "energy neutralized",
            Additive { value, _ -> asCapacitorEnergyPerSecond(value, withUnits = false) }
        )
    /**
     * Here energyNeutralizedPerSecond is multiplied directly, with no .value unwrap, so the rate
     * is already a plain number; the same resistance scaling applies.
     */
    val PROJECTED_ENERGY_NEUTRALIZED_PER_SECOND: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource(
            { fit, group -> group.energyNeutralizedPerSecond?.let { it * fit.electronicWarfare.energyNeutralizationResistance.value } },
            "energy neutralized",
            Additive { value, _ -> asCapacitorEnergyPerSecond(value, withUnits = false) }
        )
    /**
     * The activation duration is in milliseconds and goes to millisAsTimeSec for display; the
     * cell-alignment flag is ignored.
     */
    val DURATION: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        { _, group -> group.activationDuration },
        "duration",
        NonCumulative { value, _ -> millisAsTimeSec(value) }
    )
    /**
     * In each repair or boost pair the HP entry passes false as the second argument of
     * asHitpointsPerSecond and the EHP entry passes true; in both, units are shown only when the
     * value is aligned to its cell.
     */
    val SHIELD_HP_BOOST_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { _, group -> group.shieldHpBoostedPerSecond },
        "shield boosted",
        Additive { value, isAlignedToCell -> asHitpointsPerSecond(value, false, withUnits = isAlignedToCell) }
    )
    /**
     * Turns the group's shield boost rate into effective HP through the fit's own shield layer, so
     * the result depends on the fit's shield resistances. It is null when the group boosts no
     * shield.
     */
    val SHIELD_EHP_BOOST_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { fit, group ->
            fit.defenses.shield.let { shield -> group.shieldHpBoostedPerSecond?.let { shield.toEhp(it) } }
        },
        "shield boosted",
        Additive { value, isAlignedToCell -> asHitpointsPerSecond(value, true, withUnits = isAlignedToCell) }
    )
    val ARMOR_HP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { _, group -> group.armorHpRepairedPerSecond },
        "armor repaired",
        Additive { value, isAlignedToCell -> asHitpointsPerSecond(value, false, withUnits = isAlignedToCell) }
    )
    /**
     * Same conversion as the shield EHP entry, using the fit's armor layer.
     */
    val ARMOR_EHP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { fit, group ->
            fit.defenses.armor.let { armor -> group.armorHpRepairedPerSecond?.let { armor.toEhp(it) } }
        },
        "armor repaired",
        Additive { value, isAlignedToCell -> asHitpointsPerSecond(value, true, withUnits = isAlignedToCell) }
    )
    val STRUCTURE_HP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { _, group -> group.structureHpRepairedPerSecond },
        "structure repaired",
        Additive { value, isAlignedToCell -> asHitpointsPerSecond(value, false, withUnits = isAlignedToCell) }
    )
    /**
     * Same conversion as the shield EHP entry, using the fit's structure layer.
     */
    val STRUCTURE_EHP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { fit, group ->
            fit.defenses.structure.let { structure -> group.structureHpRepairedPerSecond?.let { structure.toEhp(it) } }
        },
        "structure repaired",
        Additive { value, isAlignedToCell -> asHitpointsPerSecond(value, true, withUnits = isAlignedToCell) }
    )
    /**
     * When aligned, shows both mined and wasted amounts; otherwise shows only the hourly mined
     * volume.
     */
    val MINING_INFO: DronePropertyEffectSource<MiningInfo> = DronePropertyEffectSource(
        { _, group -> group.miningInfo },
        "mining yield",
        MiningInfoEffect { info, aligned ->
            if (aligned) asMinedAndWastedAmounts(info) else asVolumePerHour(info.minedPerHour, true, false)
        }
    )
    /**
     * Reads the same miningInfo as MINING_INFO but shows only residuePerHour, giving null when
     * there is none so no residue is displayed.
     */
    val MINING_RESIDUE: DronePropertyEffectSource<MiningInfo> = DronePropertyEffectSource(
        { _, group -> group.miningInfo },
        "mining residue",
        MiningInfoEffect { info, _ -> info.residuePerHour?.let { asVolumePerHour(it, true, false) } }
    )
    val DPS: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { _, group -> group.totalDps },
        "damage per second",
        NonCumulative(::asDps)
    )
    val VOLLEY: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { _, group -> group.totalVolleyDamage },
        "volley damage",
        NonCumulative(::asDamage)
    )
    /**
     * Builds one source per DamageType. A proportion of 0.25 is shown as asPercentage(25.0, 0). A
     * proportion of exactly 0.0 formats to null, so damage types the group does not deal show no
     * text.
     */
    val DAMAGE_TYPE_PROPORTIONS: ValueByEnum<DamageType, DronePropertyEffectSource<Double>> =
        valueByEnum { type ->
            DronePropertyEffectSource(
                { _, fromGroup -> fromGroup.damageProportionByType[type] },
                "${type.displayName.lowercase()} damage",
                NonCumulative { value, _ -> if (value == 0.0) null else asPercentage(100 * value, 0) }
            )
        }
    /**
     * Reads only the strength for the first entry of SensorType, and not the other sensor types.
     */
    val ECM_STRENGTH: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        { _, group ->
            group.ecmStrength[SensorType.entries.first()]
        },
        "ECM strength",
        NonCumulative { value, _ -> asSensorStrength(value) }
    )

    /**
     * Makes a new source on each call. The target strength is fixed into the lambda and the label,
     * so 20.0 gives the label "chance vs. sensor strength 20.0". The group is passed to jamChance
     * as a one-element effects list.
     */
    fun ecmChance(targetSensorStrength: Double): DronePropertyEffectSource<Double> =
        DronePropertyEffectSource(
            { _, fromGroup ->
                jamChance(SensorType.entries.first(), targetSensorStrength, effects = listOf(fromGroup))
            },
            "chance vs. sensor strength $targetSensorStrength",
            JamChance
        )

    /**
     * Unlike ecmChance, takes the sensor type and strength from the fit itself by passing fit to
     * jamChance, together with this single group.
     */
    val JAM_CHANCE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        { fit, group ->
            jamChance(fit = fit, effects = listOf(group))
        },
        "chance of a successful jam",
        JamChance
    )
}
