/*
 * Loads the item catalogue from a text resource and formats numbers for display. EveData parses
 * each non-blank line not starting with "#" into a ship, module or drone type, then builds lookups
 * by name and by kind and a market-group tree in which each item sits at the end of its
 * slash-separated path. The format helpers round to at most the given precision, drop trailing
 * zeros and append a unit after a narrow no-break space.
 */
package eve.data

import java.util.Locale

open class EveItemType(
    val id: Int,
    val name: String,
    val marketGroupPath: List<String>,
    val attributes: Map<String, Double>,
) {
    override fun toString() = name
}

class ShipType(id: Int, name: String, marketGroupPath: List<String>, attributes: Map<String, Double>) :
    EveItemType(id, name, marketGroupPath, attributes) {
    fun shortName() = name
}

class ModuleType(id: Int, name: String, marketGroupPath: List<String>, attributes: Map<String, Double>) :
    EveItemType(id, name, marketGroupPath, attributes)

class DroneType(id: Int, name: String, marketGroupPath: List<String>, attributes: Map<String, Double>) :
    EveItemType(id, name, marketGroupPath, attributes)

class MarketGroup(val name: String) {
    val children = mutableListOf<MarketGroup>()
    val items = mutableListOf<EveItemType>()

    /**
     * Checks this group's own items first, then its subgroups recursively, stopping at the first
     * match.
     */
    fun holdsAny(filter: (EveItemType) -> Boolean): Boolean = items.any(filter) || children.any { it.holdsAny(filter) }
}

enum class SensorType(val shortDisplayName: String) {
    Radar("Radar"), Ladar("Ladar"), Magnetometric("Magn."), Gravimetric("Grav.");

    val displayName get() = name
}

enum class DamageType(val displayName: String) {
    Em("EM"), Thermal("Thermal"), Kinetic("Kinetic"), Explosive("Explosive")
}

class MiningInfo(val minedPerHour: Double, val residuePerHour: Double?)

// Each line of the data file: kind|id|name|market group path|attributes as name=value, space separated.
class EveData(text: String) {
    val items: List<EveItemType> = text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val (kind, id, name, path, attributes) = line.split("|")
        val groupPath = path.split("/")
        // A repeated attribute name keeps its last value.
        val attributeMap = attributes.split(" ").filter { it.isNotBlank() }
            .associate { it.substringBefore("=") to it.substringAfter("=").toDouble() }
        when (kind) {
            "ship" -> ShipType(id.toInt(), name, groupPath, attributeMap)
            "module" -> ModuleType(id.toInt(), name, groupPath, attributeMap)
            "drone" -> DroneType(id.toInt(), name, groupPath, attributeMap)
            else -> error("Unknown item kind $kind")
        }
    }
    /**
     * A repeated item name maps to the last item with that name.
     */
    private val itemsByName = items.associateBy { it.name }
    val shipTypes = items.filterIsInstance<ShipType>()
    val moduleTypes = items.filterIsInstance<ModuleType>()
    val droneTypes = items.filterIsInstance<DroneType>()
    val marketRoot = MarketGroup("").also { root ->
        for (item in items) {
            // Walks the path from the root, creating each missing group, so path "A/B" puts the
            // item in group B under group A; groups are created in first-seen order.
            item.marketGroupPath.fold(root) { group, name ->
                group.children.find { it.name == name } ?: MarketGroup(name).also { group.children.add(it) }
            }.items.add(item)
        }
    }

    /**
     * Throws NoSuchElementException when no ship type has the id.
     */
    fun shipType(id: Int) = shipTypes.first { it.id == id }

    fun itemOrNull(name: String) = itemsByName[name]

    companion object {
        fun load() = EveData(EveData::class.java.getResource("/eve-data.txt")!!.readText())
    }
}

/**
 * Locale.ROOT keeps "." as the decimal separator, which the trimming relies on: 1.50 at precision
 * 2 gives "1.5", 3.0 at precision 1 gives "3", and at precision 0 there is no dot, so "100" keeps
 * its zeros.
 */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String =
    String.format(Locale.ROOT, "%.${precision}f", this).let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it }

fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int) = "${(this * 100).toDecimalWithPrecisionAtMost(precision)}%"

private fun withUnit(value: Double, precision: Int, unit: String, withUnits: Boolean) =
    value.toDecimalWithPrecisionAtMost(precision) + if (withUnits) "\u202F$unit" else ""

fun asCapacitorEnergy(value: Double, withUnits: Boolean) = withUnit(value, 1, "GJ", withUnits)

fun asCapacitorEnergyPerSecond(value: Double, withUnits: Boolean) = withUnit(value, 2, "GJ/s", withUnits)

fun asDamage(value: Double, withUnits: Boolean) = withUnit(value, 1, "HP", withUnits)

fun asDps(value: Double, withUnits: Boolean) = withUnit(value, 1, "dps", withUnits)

fun asHitpoints(value: Double, ehp: Boolean, withUnits: Boolean) = withUnit(value, 0, if (ehp) "EHP" else "HP", withUnits)

fun asHitpointsPerSecond(value: Double, ehp: Boolean, withUnits: Boolean) =
    withUnit(value, 1, if (ehp) "EHP/s" else "HP/s", withUnits)

/**
 * Only positive values get a "+"; negative ones already carry the formatter's "-".
 */
fun asVolumePerHour(value: Double, withUnits: Boolean, withSign: Boolean) =
    (if (withSign && value > 0) "+" else "") + withUnit(value, 1, "m³/h", withUnits)

/**
 * MiningInfo(1200.0, 60.0) gives "1200 m³/h, 60 m³/h wasted"; a null residue leaves out the wasted
 * part.
 */
fun asMinedAndWastedAmounts(info: MiningInfo) = asVolumePerHour(info.minedPerHour, true, false) +
    (info.residuePerHour?.let { ", ${asVolumePerHour(it, true, false)} wasted" } ?: "")

fun asPercentage(value: Double, precision: Int) = "${value.toDecimalWithPrecisionAtMost(precision)}%"

fun asSensorStrength(value: Double) = withUnit(value, 1, "pts", true)

/**
 * Converts milliseconds to seconds first, so 1500 gives "1.5 s".
 */
fun millisAsTimeSec(value: Double) = withUnit(value / 1000, 2, "s", true)
