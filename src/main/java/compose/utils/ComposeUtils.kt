/*
 * Small Compose helpers: tooltip placement around an element, focusing an element on click,
 * finding the visible lazy-list item under a y coordinate, and a per-window registry of key
 * shortcuts. KeyShortcutsManager entries live exactly as long as the composable that registered
 * them, and a key-down event runs the most recently registered matching action.
 */
package compose.utils

import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.roundToIntRect
import compose.input.KeyShortcut

sealed class EasyTooltipPlacement(val offset: DpOffset) {
    class ElementTopCenter(offset: DpOffset) : EasyTooltipPlacement(offset)
    class ElementCenterEnd(offset: DpOffset) : EasyTooltipPlacement(offset)
    class ElementBottomCenter(offset: DpOffset) : EasyTooltipPlacement(offset)

    /**
     * Places the tooltip's top-left corner in integer pixels, then adds offset: for an element
     * from (100, 50) to (200, 80) and a 60×20 tooltip, ElementTopCenter gives (120, 30) before the
     * offset.
     */
    fun position(element: Rect, tooltip: IntSize, offset: IntOffset): IntOffset {
        val e = element.roundToIntRect()
        return offset + when (this) {
            is ElementTopCenter -> IntOffset(e.center.x - tooltip.width / 2, e.top - tooltip.height)
            is ElementCenterEnd -> IntOffset(e.right, e.center.y - tooltip.height / 2)
            is ElementBottomCenter -> IntOffset(e.center.x - tooltip.width / 2, e.bottom)
        }
    }
}

fun DropdownMenuState.close() {
    status = DropdownMenuState.Status.Closed
}

fun Modifier.focusWhenClicked(focusRequester: FocusRequester) = focusRequester(focusRequester)
    .focusable()
    .pointerInput(focusRequester) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees the press before child elements and does not consume it,
                // so children still get their clicks once focus is requested.
                if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press)
                    focusRequester.requestFocus()
            }
        }
    }

/**
 * Only visible items are searched, with offsets in the list viewport's pixels; each item covers
 * offset up to but not including offset + size, and a y outside every visible item gives null.
 */
fun itemIndexAt(lazyListState: LazyListState, y: Float): Int? =
    lazyListState.layoutInfo.visibleItemsInfo.firstOrNull { y.toInt() in it.offset until it.offset + it.size }?.index

class KeyShortcutsManager {
    private val entries = mutableListOf<Pair<KeyShortcut, State<() -> Unit>>>()

    @Composable
    fun register(shortcut: KeyShortcut, action: () -> Unit) {
        // Keeps the latest action in a State so a recomposed caller's new lambda runs without
        // removing and re-adding the entry.
        val currentAction = rememberUpdatedState(action)
        // Keyed on the shortcut: a changed shortcut disposes the old entry and adds a new one.
        DisposableEffect(shortcut) {
            val entry = shortcut to currentAction
            entries.add(entry)
            onDispose { entries.remove(entry) }
        }
    }

    fun handle(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Searches from the end, so when several entries match, the one added last wins; returns
        // false, leaving the event unconsumed, when nothing matches.
        val entry = entries.lastOrNull { it.first.matches(event) } ?: return false
        entry.second.value()
        return true
    }
}

val LocalKeyShortcutsManager = staticCompositionLocalOf<KeyShortcutsManager> { error("Missing KeyShortcutsManager") }
