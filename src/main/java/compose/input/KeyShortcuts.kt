/*
 * Describes keyboard shortcuts as a key plus an exact set of held modifiers, and attaches them to
 * Compose modifiers. A KeyShortcut matches a key event only when the key is the same and the
 * shift, alt, ctrl and meta states equal those of its KeyboardModifierMatcher, so an extra held
 * modifier prevents a match. The onKeyShortcut overloads all funnel into one handler that reacts
 * only to key-down events and lets the action decide whether the event is consumed.
 * onOpenContextMenu reports secondary-button presses with their position.
 */
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

data class KeyboardModifierMatcher(
    val shift: Boolean = false,
    val alt: Boolean = false,
    val ctrl: Boolean = false,
    val meta: Boolean = false,
) {
    fun shift() = copy(shift = true)
    fun alt() = copy(alt = true)
    /**
     * The host's command modifier: meta on macOS and ctrl everywhere else, so command-based
     * shortcuts follow the platform convention.
     */
    fun cmd() = if (hostOs == OS.MacOS) copy(meta = true) else copy(ctrl = true)

    fun matches(event: KeyEvent) = event.isShiftPressed == shift && event.isAltPressed == alt &&
        event.isCtrlPressed == ctrl && event.isMetaPressed == meta

    /**
     * Modifiers are always listed in the order Ctrl, Alt, Shift, Cmd, each followed by "+": ctrl
     * with shift gives "Ctrl+Shift+", and no modifiers give an empty string.
     */
    override fun toString() = listOfNotNull(
        "Ctrl".takeIf { ctrl }, "Alt".takeIf { alt }, "Shift".takeIf { shift }, "Cmd".takeIf { meta }
    ).joinToString("") { "$it+" }

    companion object {
        val none = KeyboardModifierMatcher()
        val command = none.cmd()
    }
}

data class KeyShortcut(val key: Key, val matcher: KeyboardModifierMatcher = KeyboardModifierMatcher.none) {
    fun matches(event: KeyEvent) = event.key == key && matcher.matches(event)

    /**
     * Both enter keys print as "Enter"; other keys use the key's own text with a leading "Key: "
     * removed.
     */
    override fun toString() = matcher.toString() + when (key) {
        Key.Enter, Key.NumPadEnter -> "Enter"
        Key.Delete -> "Delete"
        Key.Backspace -> "Backspace"
        else -> key.toString().removePrefix("Key: ")
    }

    companion object {
        /**
         * Delete alone, or Backspace with the command modifier, both count as deleting an item.
         */
        val deleteItem = listOf(KeyShortcut(Key.Delete), KeyShortcut(Key.Backspace, KeyboardModifierMatcher.command))
        fun anyEnter(matcher: KeyboardModifierMatcher = KeyboardModifierMatcher.none) =
            listOf(KeyShortcut(Key.Enter, matcher), KeyShortcut(Key.NumPadEnter, matcher))
        val copyToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher.command)
        val renameItem = KeyShortcut(Key.F2)
    }
}

class KeyShortcutScope(val event: KeyEvent) {
    /**
     * Defaults to true; the action may set it to false so the event is reported unconsumed and
     * keeps travelling to other handlers.
     */
    var consumeEvent = true
}

fun Modifier.onKeyShortcut(key: Key, onPreview: Boolean = false, action: KeyShortcutScope.() -> Unit) =
    onKeyShortcut(KeyShortcut(key), onPreview, action)

fun Modifier.onKeyShortcut(shortcut: KeyShortcut, onPreview: Boolean = false, action: KeyShortcutScope.() -> Unit) =
    onKeyShortcut(listOf(shortcut), onPreview, action)

fun Modifier.onKeyShortcut(
    shortcuts: Collection<KeyShortcut>,
    onPreview: Boolean = false,
    action: KeyShortcutScope.() -> Unit
): Modifier {
    // Key-up events never run the action; for a matching key-down the handler returns whatever the
    // action left in consumeEvent.
    val handler: (KeyEvent) -> Boolean = { event ->
        if (event.type == KeyEventType.KeyDown && shortcuts.any { it.matches(event) })
            KeyShortcutScope(event).apply(action).consumeEvent
        else
            false
    }
    // Preview handlers run before the focused element's own handlers, going parent to child, while
    // plain handlers run after them, going child to parent.
    return if (onPreview) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}

fun Modifier.onOpenContextMenu(action: (Offset) -> Unit) = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // The press is not consumed, so other pointer handlers on the element still see it;
            // the position is the first pointer change's, in the element's coordinates.
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                action(event.changes.first().position)
            }
        }
    }
}
