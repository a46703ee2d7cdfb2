/*
 * Holds program-wide state and turns fits to and from their common text form. IxlavikContext
 * lazily loads the item data and owns the settings, the fits and per-fit editor state. FitsContext
 * pairs each FitHandle, the snapshot state the UI reads, with its engine Fit; every change through
 * it bumps handlesKey and rewrites the whole fits file, which readFits parses back on load.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.FitEditorSavedFitState
import java.io.File

object IxlavikContext {
    val eveData by lazy { EveData.load() }
    val settings = IxlavikSettings()
    val fits = FitsContext()
    private val fitEditorStates = HashMap<Fit, FitEditorSavedFitState>()

    /**
     * Keyed by the Fit object itself, so each engine fit gets one saved editor state, created on
     * first request.
     */
    fun fitEditorSavedFitStateFor(fit: Fit) = fitEditorStates.getOrPut(fit) { FitEditorSavedFitState() }

    object autoSuggest {
        /**
         * Blank queries give null; otherwise an item matches when its name contains every
         * whitespace-separated word, ignoring case and word order, so "drone heavy" matches any
         * name holding both words.
         */
        val allMarketItems: (String) -> List<EveItemType>? = { query ->
            val words = query.trim().split(Regex("\\s+"))
            if (query.isBlank()) null
            else eveData.items.filter { item -> words.all { item.name.contains(it, ignoreCase = true) } }
        }
    }
}

class FitHandle(name: String, val shipTypeId: Int) {
    var name by mutableStateOf(name)
    var isDeleted by mutableStateOf(false)

    /**
     * Looks the ship up by id again on every read, and throws if the id is unknown.
     */
    val shipType: ShipType
        get() = IxlavikContext.eveData.shipType(shipTypeId)
}

class FitDefinition(val name: String, val ship: ShipType, val modules: List<ModuleType>, val drones: List<Pair<DroneType, Int>>)

private val droneLine = Regex("(.+) x(\\d+)")

// The common fitting text form: "[Ship name, Fit name]", a module a line, a blank line, then "Drone name xN" lines.
fun fitText(name: String, fit: Fit, withModules: Boolean = true, withDrones: Boolean = true) = buildString {
    appendLine("[${fit.ship.name}, $name]")
    if (withModules) fit.modules.forEach { appendLine(it.type.name) }
    if (withDrones && fit.droneGroups.isNotEmpty()) {
        appendLine()
        // Each group becomes one line such as "Drone x5".
        fit.droneGroups.forEach { appendLine("${it.type.name} x${it.size}") }
    }
}

// Reads the fits in the text; a line in the form of a header starts each fit.
fun readFits(text: String): List<FitDefinition> {
    val fits = mutableListOf<FitDefinition>()
    var header: Pair<String, ShipType>? = null
    val modules = mutableListOf<ModuleType>()
    val drones = mutableListOf<Pair<DroneType, Int>>()
    fun finishFit() {
        // The lists are copied before being cleared, since FitDefinition keeps whatever lists it
        // is given; with no header yet, nothing is added.
        header?.let { (name, ship) -> fits.add(FitDefinition(name, ship, modules.toList(), drones.toList())) }
        modules.clear()
        drones.clear()
    }
    // Lines are trimmed, and blank lines and "[Empty ... slot]" placeholders are dropped, so the
    // blank line between modules and drones is optional.
    for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() && !(it.startsWith("[Empty ") && it.endsWith(" slot]")) }) {
        if (line.startsWith("[") && line.endsWith("]") && ", " in line) {
            finishFit()
            // The ship name runs up to the first ", " and the fit name is the rest without the
            // closing "]": "[Ship, A, B]" gives ship "Ship" and fit name "A, B".
            val shipName = line.substring(1).substringBefore(", ")
            val ship = IxlavikContext.eveData.itemOrNull(shipName) as? ShipType
                ?: throw IllegalArgumentException("Unknown ship: $shipName")
            header = line.substringAfter(", ").dropLast(1) to ship
            continue
        }
        if (header == null) throw IllegalArgumentException("Not a fit")
        // A line counts as a drone only if it has the "name xN" form and the name is a drone type;
        // anything else must be a module name, or the whole read fails.
        val drone = droneLine.matchEntire(line)?.let { match ->
            (IxlavikContext.eveData.itemOrNull(match.groupValues[1]) as? DroneType)?.let { it to match.groupValues[2].toInt() }
        }
        if (drone != null) drones.add(drone)
        else modules.add(IxlavikContext.eveData.itemOrNull(line) as? ModuleType ?: throw IllegalArgumentException("Unknown item: $line"))
    }
    finishFit()
    // Text without any header line is rejected just like a line before the first header.
    if (fits.isEmpty()) throw IllegalArgumentException("Not a fit")
    return fits
}

class FitsContext {
    var handles: List<FitHandle> by mutableStateOf(emptyList())
        private set
    /**
     * Bumped on every change and reload, so UI keyed on it refreshes even when handles is not
     * reassigned, as after a rename or an edit.
     */
    var handlesKey by mutableStateOf(0)
        private set
    private val engineFits = HashMap<FitHandle, Fit>()

    /**
     * Kept in the directory named by the "ixlavik.dir" system property, or in .ixlavik under the
     * user's home.
     */
    private val file
        get() = File(System.getProperty("ixlavik.dir") ?: "${System.getProperty("user.home")}/.ixlavik", "fits.txt")

    init {
        load()
    }

    fun load() {
        // Clears both collections first, so handles from before the reload no longer resolve to
        // engine fits.
        engineFits.clear()
        handles = emptyList()
        if (file.exists()) readFits(file.readText()).forEach(::add)
        handlesKey++
    }

    fun save() {
        file.parentFile.mkdirs()
        // fitText ends every fit with a newline, so joining with "\n" leaves a blank line between
        // fits, which readFits skips.
        file.writeText(handles.joinToString("\n") { fitText(it.name, engineFits.getValue(it)) })
    }

    private fun add(definition: FitDefinition): FitHandle {
        val handle = FitHandle(definition.name, definition.ship.id)
        engineFits[handle] = Fit(
            definition.ship,
            definition.modules.map(::Module),
            definition.drones.map { (type, count) -> DroneGroup(type, count) }
        )
        handles = handles + handle
        return handle
    }

    /**
     * Runs the action, then bumps handlesKey and saves every fit, returning the action's result;
     * if the action throws, nothing is saved.
     */
    private fun <T> change(action: () -> T) = action().also {
        handlesKey++
        save()
    }

    fun engineFitOf(fitHandle: FitHandle) = loadedEngineFitOf(fitHandle) ?: error("No such fit: ${fitHandle.name}")

    fun loadedEngineFitOf(fitHandle: FitHandle) = engineFits[fitHandle]

    fun create(name: String, ship: ShipType) = change { add(FitDefinition(name, ship, emptyList(), emptyList())) }

    fun import(definitions: List<FitDefinition>) = change { definitions.map(::add) }

    fun rename(fitHandle: FitHandle, newName: String) = change { fitHandle.name = newName }

    fun duplicate(fitHandle: FitHandle, newName: String) = change {
        val fit = engineFitOf(fitHandle)
        // Builds new Module and DroneGroup objects from the types and counts, so the copy shares
        // no objects with the original.
        add(FitDefinition(newName, fit.ship, fit.modules.map { it.type }, fit.droneGroups.map { it.type to it.size }))
    }

    fun delete(fitHandles: Collection<FitHandle>) = change {
        handles = handles - fitHandles.toSet()
        fitHandles.forEach {
            engineFits.remove(it)
            // Flagging the handle lets whatever still holds it, such as the window manager, hide
            // it.
            it.isDeleted = true
        }
    }

    fun edit(fitHandle: FitHandle, action: Fit.() -> Unit) = change { engineFitOf(fitHandle).action() }
}
