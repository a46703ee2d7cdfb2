/*
 * Holds small shared Compose widgets for menus, text inputs, toggles, dialogs and the main
 * three-panel layout. The menu pieces work together: MenuButton hands its content a close
 * callback, and MenuItem calls that before running its action. StandardDialogs keeps at most one
 * pending confirm or error dialog in observable state, which Show renders through SimpleDialog. It
 * is reached through LocalStandardDialogs, which must be provided higher up.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.RadioButton
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.LocalKeyShortcutsManager
import compose.utils.close
import ixlavik.ui.IxlavikTheme

/**
 * Any dismissal, such as a click outside or Escape, closes the menu state.
 */
@Composable
fun ContextMenu(state: DropdownMenuState, content: @Composable ColumnScope.() -> Unit) =
    DropdownMenu(state, onDismissRequest = { state.close() }, content = content)

/**
 * A 16 dp blank keeps item text aligned when an item has no icon.
 */
val EmptyIcon: @Composable () -> Unit = { Spacer(Modifier.size(16.dp)) }

@Composable
fun MenuButton(
    modifier: Modifier,
    offset: DpOffset,
    icon: @Composable () -> Unit,
    content: @Composable ColumnScope.(onCloseMenu: () -> Unit) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Box(Modifier.clickable { expanded = true }.padding(IxlavikTheme.spacing.actionsButtonIconPadding)) { icon() }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }, offset = offset) {
            // content gets a lambda that collapses the menu, for items to call after being picked.
            content { expanded = false }
        }
    }
}

@Composable
fun MenuItem(
    text: String,
    icon: (@Composable () -> Unit)?,
    keyShortcut: KeyShortcut?,
    reserveSpaceForKeyShortcut: Boolean,
    keyShortcutDescriptionWidth: Dp = 90.dp,
    onCloseMenu: () -> Unit,
    action: () -> Unit,
) {
    // The menu closes before the action runs, so an action that opens a dialog or another menu
    // does so with this one already gone.
    DropdownMenuItem(onClick = {
        onCloseMenu()
        action()
    }) {
        (icon ?: EmptyIcon)()
        Spacer(Modifier.width(IxlavikTheme.spacing.small))
        Text(text, Modifier.weight(1f))
        // Reserving the column even without a shortcut keeps item text the same width across a
        // menu where only some items have shortcuts.
        if (keyShortcut != null || reserveSpaceForKeyShortcut) {
            Text(keyShortcut?.toString() ?: "", Modifier.padding(start = IxlavikTheme.spacing.medium).width(keyShortcutDescriptionWidth))
        }
    }
}

@Composable
fun MenuSeparator() = Divider(Modifier.padding(vertical = IxlavikTheme.spacing.xsmall))

@Composable
fun SearchField(
    value: String,
    placeholder: String,
    keyShortcut: KeyShortcut? = null,
    modifier: Modifier = Modifier,
    onSearched: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // When a shortcut is given, pressing it moves focus into this field.
    if (keyShortcut != null) LocalKeyShortcutsManager.current.register(keyShortcut) { focusRequester.requestFocus() }
    TextField(
        value,
        onSearched,
        modifier.focusRequester(focusRequester),
        placeholder = { Text(placeholder) },
        singleLine = true,
    )
}

@Composable
fun ClickableText(text: String, onClick: () -> Unit) =
    Text(text, Modifier.clickable(onClick = onClick), color = IxlavikTheme.colors.link)

@Composable
fun CheckboxedText(text: String, state: MutableState<Boolean>, modifier: Modifier = Modifier) {
    // The whole row handles the toggle, so clicking the text works too. The checkbox gets a null
    // callback so it does not take clicks itself.
    Row(modifier.toggleable(state.value) { state.value = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, onCheckedChange = null)
        Text(text)
    }
}

@Composable
fun RadioButtonWithText(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole row is the click target, as in CheckboxedText.
    Row(modifier.selectable(selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick = null)
        Text(text)
    }
}

@Composable
fun SimpleDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    dismissText: String? = "Cancel",
    content: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText) } },
    dismissButton = dismissText?.let { { TextButton(onClick = onDismiss) { Text(it) } } },
    title = { Text(title) },
    text = content,
)

/**
 * Only one dialog can be pending. Calling either show method while one is up replaces it.
 */
class StandardDialogs {
    private class Shown(val title: String, val text: String, val confirmText: String, val onConfirm: (() -> Unit)?)

    // Observable state makes Show recompose when a dialog is requested or cleared.
    private var shown: Shown? by mutableStateOf(null)

    fun showConfirmDialog(text: String, confirmText: String, onConfirm: () -> Unit) {
        shown = Shown("Confirm", text, confirmText, onConfirm)
    }

    fun showErrorDialog(text: String) {
        shown = Shown("Error", text, "OK", null)
    }

    @Composable
    fun Show() {
        val dialog = shown ?: return
        SimpleDialog(
            dialog.title,
            dialog.confirmText,
            onConfirm = {
                shown = null
                dialog.onConfirm?.invoke()
            },
            onDismiss = { shown = null },
            dismissText = if (dialog.onConfirm == null) null else "Cancel",
        ) {
            Text(dialog.text)
        }
    }
}

/**
 * Reading this without a provider throws, so every tree using StandardDialogs must provide one.
 */
val LocalStandardDialogs = staticCompositionLocalOf<StandardDialogs> { error("Missing StandardDialogs") }

@Composable
fun ThreePanelScaffold(
    modifier: Modifier = Modifier,
    leftPanel: (@Composable (Modifier) -> Unit)?,
    middlePanel: @Composable (Modifier) -> Unit,
    rightPanel: (@Composable (Modifier) -> Unit)? = null,
    statusBarContent: (@Composable () -> Unit)? = null,
    snackbarHostState: SnackbarHostState,
) {
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().weight(1f)) {
                // The left panel has a fixed width, the middle takes the rest, and the right panel
                // sizes to its own content.
                if (leftPanel != null) Box(Modifier.width(IxlavikTheme.sizes.savedFitsPanelWidth).fillMaxHeight()) { leftPanel(Modifier.fillMaxSize()) }
                Box(Modifier.weight(1f).fillMaxHeight()) { middlePanel(Modifier.fillMaxSize()) }
                if (rightPanel != null) Box(Modifier.fillMaxHeight()) { rightPanel(Modifier.fillMaxHeight()) }
            }
            if (statusBarContent != null) {
                Divider()
                statusBarContent()
            }
        }
        // Drawn after the Column inside the Box, the snackbar overlays the panels at the bottom
        // centre.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
