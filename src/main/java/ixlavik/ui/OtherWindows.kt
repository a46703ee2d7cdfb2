/*
 * Shows the program's extra windows: one info window for each entry in the window manager's
 * infoWindowItems list, and the settings window while its flag is set. Closing an info window
 * removes its item from the list, and closing settings clears the flag; both changes make the
 * window leave composition. The settings content writes the current tournament name, which the
 * tournament code uses to find the current descriptor.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import eve.data.EveItemType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.tournaments.tournamentDescriptors
import ixlavik.ui.widgets.RadioButtonWithText

@Composable
fun InfoWindows() {
    val windowManager = LocalIxlavikWindowManager.current
    for (item in windowManager.infoWindowItems) {
        // key(item) ties each window's state to its item, so removing one item does not move
        // another window's state onto a different item.
        key(item) {
            IxlavikWindow({ windowManager.infoWindowItems.remove(item) }, rememberWindowState(), item.name) {
                InfoWindowContent(item)
            }
        }
    }
}

@Composable
fun InfoWindowContent(item: EveItemType) {
    // The content scrolls vertically, so items with many attributes still fit in the window.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(IxlavikTheme.spacing.large)) {
        Text(item.name, style = IxlavikTheme.textStyles.largeHeading)
        for ((name, value) in item.attributes) {
            Row {
                // A fixed 300dp name column keeps all the values lined up.
                Text(name, Modifier.width(300.dp))
                // Each value is passed to toDecimalWithPrecisionAtMost with 3.
                Text(value.toDecimalWithPrecisionAtMost(3))
            }
        }
    }
}

@Composable
fun SettingsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // The window exists only while the flag is true, and closing it clears the flag.
    if (windowManager.settingsWindowOpen) {
        IxlavikWindow({ windowManager.settingsWindowOpen = false }, rememberWindowState(), "Settings") {
            SettingsWindowContent()
        }
    }
}

@Composable
fun SettingsWindowContent() {
    val tournamentName = IxlavikContext.settings.currentTournamentName
    Column(Modifier.padding(IxlavikTheme.spacing.large)) {
        Text("Current tournament", style = IxlavikTheme.textStyles.mediumHeading)
        // Choosing "None" stores null, which makes currentTournamentDescriptor null and the status
        // bar show no tournament.
        RadioButtonWithText("None", tournamentName.value == null, { tournamentName.value = null })
        for (tournament in tournamentDescriptors) {
            RadioButtonWithText(tournament.name, tournamentName.value == tournament.name, { tournamentName.value = tournament.name })
        }
    }
}
