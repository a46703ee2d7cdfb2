/*
 * Computes fitting figures from item attributes. ModuleOrDrone reads ECM strengths, cycle times
 * and ranges from its type, DroneGroup scales per-drone figures by group size, and Fit holds
 * observable module and drone lists plus the ship's sensors, resistances and defense layers. The
 * top-level functions scale effects by distance and combine many independent jam attempts into one
 * chance, either plain or weighted by the part of each cycle a jam lasts.
 */
package ixlavik.fitting

import androidx.compose.runtime.mutableStateListOf
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.MiningInfo
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class AttributeProperty<T>(val value: T)

/**
 * Null when the type lacks the attribute, so callers can tell a missing value from zero.
 */
private fun EveItemType.property(name: String) = attributes[name]?.let { AttributeProperty(it) }

sealed class ModuleOrDrone<T : EveItemType>(val type: T) {
    /**
     * Reads attributes named "ecm" plus the sensor type's name, such as "ecmRadar".
     */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?> = valueByEnum { type.property("ecm${it.name}") }
    val activationDuration = type.property("duration")
    val ecmJamDuration = type.property("jamDuration")
    val optimalRange = type.attributes["optimalRange"] ?: 0.0
    val falloff = type.attributes["falloff"] ?: 0.0

    // What part of its cycle a successful jam lasts
    internal val jamFractionOfCycle: Double
        get() {
            val cycle = activationDuration?.value ?: return 1.0
            // Without a duration the fraction is 1, and without a jam duration the jam spans the
            // whole cycle; capped at 1, so a 20000 ms cycle with a 5000 ms jam gives 0.25.
            return min(1.0, (ecmJamDuration?.value ?: cycle) / cycle)
        }
}

class Module(type: ModuleType) : ModuleOrDrone<ModuleType>(type) {
    val capacitorNeed = AttributeProperty(type.attributes["capacitorNeed"] ?: 0.0)
}

class DroneGroup(type: DroneType, val size: Int) : ModuleOrDrone<DroneType>(type) {
    /**
     * Durations are in milliseconds, defaulting to 1000: 5 drones doing 10 per 5000 ms cycle give
     * 10 per second; a missing amount gives null.
     */
    private fun perSecond(amount: Double?) = amount?.let { size * it * 1000 / (activationDuration?.value ?: 1000.0) }

    /**
     * Reads "emDamage", "thermalDamage", "kineticDamage" and "explosiveDamage"; missing ones count
     * as 0.
     */
    private val damageByType = valueByEnum<DamageType, Double> { type.attributes["${it.name.lowercase()}Damage"] ?: 0.0 }
    private val volleyPerDrone = damageByType.values.sum() * (type.attributes["damageMultiplier"] ?: 1.0)
    val totalVolleyDamage = if (volleyPerDrone > 0) size * volleyPerDrone else null
    /**
     * 5 drones of 20 damage with multiplier 1.5 volley 150, and a 4000 ms rate of fire turns that
     * into 37.5 dps; null when the drones deal no damage.
     */
    val totalDps = totalVolleyDamage?.let { it * 1000 / (type.attributes["rateOfFire"] ?: 1000.0) }
    /**
     * Each type's share of the volley, null for every type when there is no damage.
     */
    val damageProportionByType: ValueByEnum<DamageType, Double?> =
        valueByEnum { if (volleyPerDrone > 0) damageByType[it] / damageByType.values.sum() else null }

    val energyNeutralized = type.attributes["energyNeutralized"]?.let { AttributeProperty(size * it) }
    val energyNeutralizedPerSecond = perSecond(type.attributes["energyNeutralized"])
    val shieldHpBoostedPerSecond = perSecond(type.attributes["shieldBoost"])
    val armorHpRepairedPerSecond = perSecond(type.attributes["armorRepair"])
    val structureHpRepairedPerSecond = perSecond(type.attributes["structureRepair"])
    /**
     * Per-second amounts times 3600 give per-hour amounts; the residue stays null without a
     * residueAmount attribute.
     */
    val miningInfo = perSecond(type.attributes["miningAmount"])?.let { mined ->
        MiningInfo(mined * 3600, perSecond(type.attributes["residueAmount"])?.times(3600))
    }

    val signatureRadiusBonus = type.property("signatureRadiusBonus")
    val speedFactorBonus = type.property("speedFactorBonus")
    val targetingRangeBonus = type.property("targetingRangeBonus")
    val scanResolutionBonus = type.property("scanResolutionBonus")
    val optimalRangeBonus = type.property("optimalRangeBonus")
    val falloffBonus = type.property("falloffBonus")
    val trackingSpeedBonus = type.property("trackingSpeedBonus")
}

class DefenseLayer(val hp: Double, val resist: Double) {
    /**
     * A resist of 0.5 doubles hit points: 1000 HP becomes 2000 EHP.
     */
    fun toEhp(hp: Double) = hp / (1 - resist)

    val ehp get() = toEhp(hp)
}

class Fit(val ship: ShipType, modules: List<Module>, droneGroups: List<DroneGroup>) {
    /**
     * Copies the given lists into snapshot lists so readers recompose when modules or drones
     * change.
     */
    val modules = mutableStateListOf(*modules.toTypedArray())
    val droneGroups = mutableStateListOf(*droneGroups.toTypedArray())

    /**
     * Takes the first sensor type, in declaration order, whose "sensor" attribute the ship has;
     * throws when it has none.
     */
    val sensorType = SensorType.entries.first { "sensor${it.name}" in ship.attributes }
    val sensorStrength = ship.attributes.getValue("sensor${sensorType.name}")

    inner class ElectronicWarfare {
        // The default 1.0 leaves ECM strength unchanged in chance().
        val ecmResistance = AttributeProperty(ship.attributes["ecmResistance"] ?: 1.0)
        val energyNeutralizationResistance = AttributeProperty(ship.attributes["energyNeutralizationResistance"] ?: 1.0)
    }
    val electronicWarfare = ElectronicWarfare()

    inner class Defenses {
        private fun layer(name: String) = DefenseLayer(ship.attributes["${name}Hp"] ?: 0.0, ship.attributes["${name}Resist"] ?: 0.0)
        val shield = layer("shield")
        val armor = layer("armor")
        val structure = layer("structure")
    }
    val defenses = Defenses()

    /**
     * These getters recompute from the current lists on every read.
     */
    val totalActivationCost get() = modules.sumOf { it.capacitorNeed.value }
    val droneDps get() = droneGroups.sumOf { it.totalDps ?: 0.0 }
    val droneVolley get() = droneGroups.sumOf { it.totalVolleyDamage ?: 0.0 }
}

// The value at zero distance, scaled by how far the distance is into the item's falloff
fun effectAtDistance(item: ModuleOrDrone<*>, distance: Double, valueAtZero: () -> Double): Double {
    val pastOptimal = max(0.0, distance - item.optimalRange)
    // Full effect within optimal range, none past it without falloff, else 0.5^((past/falloff)²):
    // optimal 10000, falloff 5000 and distance 15000 give 0.5, and distance 20000 gives 0.0625.
    val scale = when {
        pastOptimal == 0.0 -> 1.0
        item.falloff <= 0 -> 0.0
        else -> 0.5.pow((pastOptimal / item.falloff).pow(2))
    }
    return valueAtZero() * scale
}

/**
 * Strength 3 against sensor strength 20 with resistance 1 gives 0.15; the result is capped at 1.
 */
private fun chance(strength: Double, sensorStrength: Double, ecmResistance: Double) =
    min(1.0, strength * ecmResistance / sensorStrength)

// 1 − Π(1 − p) over every module and every drone of each group, p being the chance that one of them
// gives, times what part of its cycle it jams
private fun combinedChance(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResistance: Double,
    modules: List<Module>,
    moduleEcmStrength: (Module, SensorType) -> Double,
    droneGroups: List<DroneGroup>,
    dronesEcmStrength: (DroneGroup, SensorType) -> Double,
    timeFraction: Boolean,
): Double {
    fun missChance(item: ModuleOrDrone<*>, strength: Double) =
        1 - chance(strength, sensorStrength, ecmResistance) * (if (timeFraction) item.jamFractionOfCycle else 1.0)
    val moduleMiss = modules.fold(1.0) { acc, module -> acc * missChance(module, moduleEcmStrength(module, sensorType)) }
    // Each drone in a group jams on its own, so the group's miss chance is one drone's miss chance
    // raised to the group size.
    val droneMiss = droneGroups.fold(1.0) { acc, group ->
        acc * missChance(group, dronesEcmStrength(group, sensorType)).pow(group.size)
    }
    // Two modules at 0.15 and a group of two drones at 0.1 leave misses 0.85² × 0.9² ≈ 0.585, a
    // combined chance of about 0.415.
    return 1 - moduleMiss * droneMiss
}

fun jamChance(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResistance: Double,
    modules: List<Module>,
    moduleEcmStrength: (Module, SensorType) -> Double,
    droneGroups: List<DroneGroup>,
    dronesEcmStrength: (DroneGroup, SensorType) -> Double,
) = combinedChance(sensorType, sensorStrength, ecmResistance, modules, moduleEcmStrength, droneGroups, dronesEcmStrength, false)

fun timeFractionJammed(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResistance: Double,
    modules: List<Module>,
    moduleEcmStrength: (Module, SensorType) -> Double,
    droneGroups: List<DroneGroup>,
    dronesEcmStrength: (DroneGroup, SensorType) -> Double,
) = combinedChance(sensorType, sensorStrength, ecmResistance, modules, moduleEcmStrength, droneGroups, dronesEcmStrength, true)

// The chance that drone groups alone give, each drone with its own strength against the sensor type
private fun droneJamChance(sensorType: SensorType, sensorStrength: Double, ecmResistance: Double, effects: List<DroneGroup>) =
    jamChance(sensorType, sensorStrength, ecmResistance, emptyList(), { _, _ -> 0.0 }, effects) { group, type ->
        group.ecmStrength[type]?.value ?: 0.0
    }

/**
 * Drones only, against a target with this sensor type and strength and no ECM resistance; a drone
 * with no strength for this sensor type adds nothing.
 */
fun jamChance(sensorType: SensorType, targetSensorStrength: Double, effects: List<DroneGroup>) =
    droneJamChance(sensorType, targetSensorStrength, 1.0, effects)

/**
 * Drones jamming the fit itself, using its own sensor type, sensor strength and ECM resistance.
 */
fun jamChance(fit: Fit, effects: List<DroneGroup>) =
    droneJamChance(fit.sensorType, fit.sensorStrength, fit.electronicWarfare.ecmResistance.value, effects)
