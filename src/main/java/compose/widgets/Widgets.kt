/*
 * Single-selection support for LazyColumn plus small layout and text helpers.
 * SingleItemListSelectionModel holds the selected index as snapshot state; LazyColumnExt paints
 * it, sets it when an item is pressed and scrolls to it when it changes to an item off screen, and
 * moveSelectionWithKeys moves it with arrow, page, home and end keys. GridScope gives row cells a
 * fixed width or an equal share of the leftover width, and rememberAppendSuffixTransformation
 * shows text after a field's value without making it editable.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut

class SingleItemListSelectionModel<T>(val items: List<T>) {
    var selectedIndex: Int? by mutableStateOf(null)
        private set

    /**
     * The index is not checked against items; selectedItem then yields null for one out of range.
     */
    fun selectIndex(index: Int) {
        selectedIndex = index
    }

    fun selectItem(item: T) {
        // Selects the first equal item; an item not in the list clears the selection.
        selectedIndex = items.indexOf(item).takeIf { it >= 0 }
    }

    fun clearSelection() {
        selectedIndex = null
    }

    fun selectedItem(): T? = selectedIndex?.let { items.getOrNull(it) }
}

class LazyColumnExtScope(
    private val scope: LazyListScope,
    private val selectionModel: SingleItemListSelectionModel<*>,
    private val selectionBackground: Color,
) {
    fun items(count: Int, itemContent: @Composable (Int) -> Unit) = scope.items(count) { index ->
        Box(
            Modifier
                .fillMaxWidth()
                .background(if (selectionModel.selectedIndex == index) selectionBackground else Color.Transparent)
                .pointerInput(index) {
                    awaitPointerEventScope {
                        while (true) {
                            // Watches the Initial pass without consuming, so the row is selected
                            // and the item's content still receives the press.
                            if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press)
                                selectionModel.selectIndex(index)
                        }
                    }
                }
        ) {
            itemContent(index)
        }
    }
}

@Composable
fun LazyColumnExt(
    state: LazyListState,
    selectionModel: SingleItemListSelectionModel<*>,
    selectionBackground: Color,
    modifier: Modifier = Modifier,
    content: LazyColumnExtScope.() -> Unit,
) {
    LaunchedEffect(selectionModel.selectedIndex) {
        val index = selectionModel.selectedIndex ?: return@LaunchedEffect
        // Scrolls only when the selected item is not among the visible ones, so selecting a
        // visible row never moves the list; scrollToItem brings the item to the top.
        if (state.layoutInfo.visibleItemsInfo.none { it.index == index }) state.scrollToItem(index)
    }
    LazyColumn(modifier, state) {
        LazyColumnExtScope(this, selectionModel, selectionBackground).content()
    }
}

@Composable
fun BoxScope.ScrollShadow(lazyListState: LazyListState, top: Boolean, bottom: Boolean) {
    @Composable
    fun shadow(alignment: Alignment, colors: List<Color>) = Box(
        Modifier.align(alignment).fillMaxWidth().height(6.dp).background(Brush.verticalGradient(colors))
    )
    // Each shadow is a 6 dp gradient from this shade to transparent, drawn only where the list can
    // still scroll that way.
    val shade = Color.Black.copy(alpha = 0.2f)
    if (top && lazyListState.canScrollBackward) shadow(Alignment.TopCenter, listOf(shade, Color.Transparent))
    if (bottom && lazyListState.canScrollForward) shadow(Alignment.BottomCenter, listOf(Color.Transparent, shade))
}

/**
 * One less than the number of visible items, but never below 1: 10 visible items give 9, while one
 * or none give 1.
 */
fun LazyListState.itemsInPage(): Int = maxOf(1, layoutInfo.visibleItemsInfo.size - 1)

fun Modifier.moveSelectionWithKeys(
    selectionModel: SingleItemListSelectionModel<*>,
    itemsInPage: () -> Int,
    onPreview: Boolean,
) = onKeyShortcut(
    listOf(Key.DirectionUp, Key.DirectionDown, Key.PageUp, Key.PageDown, Key.MoveHome, Key.MoveEnd).map { KeyShortcut(it) },
    onPreview
) {
    val last = selectionModel.items.lastIndex
    // An empty list changes nothing, yet the event is still consumed.
    if (last < 0) return@onKeyShortcut
    val current = selectionModel.selectedIndex
    val target = when (event.key) {
        // With no selection, up and down both land on 0, page up clamps to 0, and page down lands
        // on itemsInPage(), so with a page of 9 it selects index 9.
        Key.DirectionUp -> (current ?: 1) - 1
        Key.DirectionDown -> (current ?: -1) + 1
        Key.PageUp -> (current ?: 0) - itemsInPage()
        Key.PageDown -> (current ?: 0) + itemsInPage()
        Key.MoveHome -> 0
        else -> last
    }
    // Clamping keeps the target in range: with last 4, current 3 and a page of 9, page down gives
    // 12 and selects 4.
    selectionModel.selectIndex(target.coerceIn(0, last))
}

class GridScope(val columnWidths: List<Dp>) {
    inner class GridRowScope(rowScope: RowScope) : RowScope by rowScope {
        @Composable
        fun cell(index: Int, alignment: Alignment = Alignment.CenterStart, content: @Composable () -> Unit) {
            val width = columnWidths[index]
            // Dp.Unspecified columns take weight 1, so several of them split the row's leftover
            // width equally; other columns get exactly their width.
            Box(if (width == Dp.Unspecified) Modifier.weight(1f) else Modifier.width(width), contentAlignment = alignment) {
                content()
            }
        }
    }
}

@Composable
fun RaisedButtonWithText(text: String, modifier: Modifier = Modifier, enabledWhen: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier, enabled = enabledWhen) {
        Text(text)
    }
}

@Composable
fun rememberAppendSuffixTransformation(suffix: () -> String): VisualTransformation = remember {
    VisualTransformation { text ->
        TransformedText(AnnotatedString(text.text + suffix()), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = offset
            // The suffix follows the text, so original offsets map unchanged and any transformed
            // offset inside the suffix maps to the text's end: text "12" with suffix " m" maps
            // transformed 4 back to 2.
            override fun transformedToOriginal(offset: Int) = minOf(offset, text.length)
        })
    }
}
