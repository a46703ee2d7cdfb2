/*
 * Loads the tournaments the program knows from a bundled resource, finds the one named in
 * settings, and flips whether tournament rules are in use.
 */
package ixlavik.tournaments

import ixlavik.IxlavikContext

class TournamentDescriptor(val name: String)

// The tournaments that the program knows, one name a line
val tournamentDescriptors by lazy {
    TournamentDescriptor::class.java.getResource("/tournaments.txt")!!.readText().lines().filter { it.isNotBlank() }.map(::TournamentDescriptor)
}

val currentTournamentDescriptor: TournamentDescriptor?
    get() = IxlavikContext.settings.currentTournamentName.value?.let { name -> tournamentDescriptors.find { it.name == name } }

fun toggleUseCurrentTournamentRules() {
    val useRules = IxlavikContext.settings.useTournamentRules
    useRules.value = !useRules.value
}
