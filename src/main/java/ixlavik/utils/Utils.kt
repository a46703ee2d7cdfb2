/*
 * Collects general helpers used across the UI: offset and list shortcuts, a fixed State, copy
 * naming, an inline rename field, a native open-file dialog and a labelled dropdown.
 * ItemNameEditor focuses itself once, commits on Enter and quits on Escape.
 * NativeReadFilePickerDialog opens an AWT FileDialog once and reports the chosen file, or null.
 */
package ixlavik.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

fun DpOffsetX(x: Dp) = DpOffset(x, 0.dp)

fun DpOffsetY(y: Dp) = DpOffset(0.dp, y)

/**
 * Turns List.indexOf's -1 for a missing item into null.
 */
fun <T> indexOfOrNull(list: List<T>, item: T) = list.indexOf(item).takeIf { it >= 0 }

fun Modifier.nonFocusable() = focusProperties { canFocus = false }

/**
 * The value never changes, so readers of this State are never recomposed by it.
 */
fun <T> immutableStateOf(value: T): State<T> = object : State<T> {
    override val value = value
}

// "Name copy", then "Name copy 2", "Name copy 3"..., whichever is the first not among the existing names
fun copyName(name: String, existingNames: Sequence<String>): String {
    val names = existingNames.toSet()
    // The plain name is never checked. With "A copy" and "A copy 2" taken, the result is "A copy
    // 3"; with only "A copy 2" taken, it is "A copy".
    return (sequenceOf("$name copy") + generateSequence(2) { it + 1 }.map { "$name copy $it" }).first { it !in names }
}

@Composable
fun ItemNameEditor(name: String, modifier: Modifier, onRename: (String) -> Unit, onEditingFinished: () -> Unit) {
    // The whole name starts selected so typing replaces it. remember has no key, so later changes
    // to name are ignored while editing.
    var value by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
    val focusRequester = remember { FocusRequester() }
    TextField(
        value,
        { value = it },
        modifier
            .focusRequester(focusRequester)
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                if (value.text.isNotBlank()) onRename(value.text.trim())
                onEditingFinished()
            }
            .onKeyShortcut(Key.Escape, onPreview = true) { onEditingFinished() },
        singleLine = true,
    )
    // Focus is requested once, after first composition, so the field is ready for typing as soon
    // as it appears.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * Matches on the extension with its dot, so "xml" accepts "a.xml", and also "a.XML" when
 * ignoreCase is set.
 */
fun extensionFilenameFilter(ignoreCase: Boolean, vararg extensions: String) =
    FilenameFilter { _, name -> extensions.any { name.endsWith(".$it", ignoreCase) } }

@Composable
fun NativeReadFilePickerDialog(title: String, filter: FilenameFilter, onResult: (File?) -> Unit) {
    // Runs once per entry into composition. A LOAD FileDialog is modal, so setting it visible
    // returns only after the user picks a file or cancels.
    LaunchedEffect(Unit) {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply {
            filenameFilter = filter
            isVisible = true
        }
        // On cancel dialog.file is null and onResult gets null; otherwise the chosen name is
        // joined to its folder.
        onResult(dialog.file?.let { File(dialog.directory, it) })
    }
}

@Composable
fun <T> TextDropdownField(
    items: List<T>,
    selectedItem: T?,
    onItemSelected: (Int, T) -> Unit,
    name: String,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The button shows "…" while nothing is selected, and the item's toString otherwise.
        IxlavikTheme.RaisedButtonWithText("$name: ${selectedItem ?: "…"}", onClick = { expanded = true }, Modifier.fillMaxWidth())
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            items.forEachIndexed { index, item ->
                DropdownMenuItem(onClick = {
                    expanded = false
                    onItemSelected(index, item)
                }) { Text(item.toString()) }
            }
        }
    }
}
