/*
 * Gathers the program's design values (sizes, spacing, colors, text styles) in one object, adds
 * thin themed wrappers around shared widgets, and provides cached icons and a hover tooltip
 * system. Tooltips work through shared state. The tooltip modifier records an element's bounds
 * and, on pointer enter, writes a Tooltip into the Tooltips object found through LocalTooltips.
 * Tooltips.Show then draws that tooltip over the whole window, placed next to those bounds. A
 * Tooltips instance must be provided in LocalTooltips before the modifier is used.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField as MaterialTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.input.KeyShortcut
import compose.utils.EasyTooltipPlacement
import compose.widgets.RaisedButtonWithText as PlainRaisedButtonWithText
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ShipType
import org.jetbrains.skia.Image as SkiaImage

/**
 * Nested objects hold the values, and the lowercase properties expose them so call sites read as
 * IxlavikTheme.spacing.large.
 */
object IxlavikTheme {
    object Sizes {
        val savedFitsPanelWidth = 260.dp
        val fitStatsPanelWidth = 320.dp
        val eveTypeIconMedium = 24.dp
        val menuItemKeyShortcutWidthMedium = 110.dp
        val fitWindowDefaultSize = DpSize(1000.dp, 700.dp)
        val marketTreeWindowDefaultSize = DpSize(800.dp, 600.dp)
    }

    object Spacing {
        val xxxsmall = 1.dp
        val xxsmall = 2.dp
        val xsmall = 4.dp
        val small = 6.dp
        val medium = 10.dp
        val large = 16.dp
        val larger = 24.dp
        val xxlarge = 40.dp
        val horizontalEdgeMargin = 12.dp
        val verticalEdgeMargin = 8.dp
        val actionsButtonIconPadding = 4.dp
    }

    object Colors {
        val currentItemIndicator = Color(0xFF2E7D32)
        val tooltipBackground = Color(0xFF37474F)
        val link = Color(0xFF1565C0)

        /**
         * Returns the same color on each call.
         */
        fun selectedItemBackground() = Color(0xFFBBDEFB)
    }

    object TextStyles {
        val largeHeading = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
        val mediumHeading = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    val sizes = Sizes
    val spacing = Spacing
    val colors = Colors
    val textStyles = TextStyles
}

@Composable
fun IxlavikTheme.RaisedButtonWithText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    PlainRaisedButtonWithText(text, modifier, onClick = onClick)
}

@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
) {
    MaterialTextField(value, onValueChange, modifier, label = label, isError = isError, visualTransformation = visualTransformation, singleLine = singleLine)
}

// Placeholder art: one solid shape each, in resources/icons.
object Icons {
    /**
     * Caches decoded images by icon name, so each PNG is read and decoded once per run. A missing
     * resource fails on !! the first time that icon is drawn.
     */
    private val images = HashMap<String, androidx.compose.ui.graphics.ImageBitmap>()

    @Composable
    private fun Icon(name: String, modifier: Modifier = Modifier.size(16.dp)) {
        val image = images.getOrPut(name) {
            SkiaImage.makeFromEncoded(Icons::class.java.getResource("/icons/$name.png")!!.readBytes()).toComposeImageBitmap()
        }
        Image(image, contentDescription = null, modifier = modifier)
    }

    @Composable fun OpenInNewWindow() = Icon("open-in-new-window")
    @Composable fun ShipInfo() = Icon("info")
    @Composable fun Copy() = Icon("copy")
    @Composable fun CopyWithOptions() = Icon("copy-with-options")
    @Composable fun Rename() = Icon("rename")
    @Composable fun Duplicate() = Icon("duplicate")
    @Composable fun Delete() = Icon("delete")
    @Composable fun ImportFits() = Icon("import")
    @Composable fun ImportFromFile() = Icon("import-from-file")
    @Composable fun Paste() = Icon("paste")

    @Composable
    fun EveItemType(type: EveItemType, modifier: Modifier) =
        Icon(if (type is ShipType) "ship" else if (type is DroneType) "drone" else "module", modifier)

    /**
     * The viewport is 24 by 24 units. The path is a rectangle from x 10 to 14 and y 4 to 20, so a
     * vertical bar 4 wide and 16 tall, centred horizontally.
     */
    val menuImageVector = ImageVector.Builder("Menu", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color(0xFF546E7A))) {
            moveTo(10f, 4f); lineTo(14f, 4f); lineTo(14f, 20f); lineTo(10f, 20f); close()
        }
    }.build()
}

/**
 * bounds are the hovered element's root coordinates at the time the pointer entered.
 */
class Tooltip(val text: String, val keyShortcut: KeyShortcut?, val bounds: Rect, val placement: EasyTooltipPlacement)

/**
 * A single slot, so at most one tooltip shows at a time, and a new Enter replaces the current one.
 */
class Tooltips {
    var current: Tooltip? by mutableStateOf(null)

    @Composable
    fun Show() {
        // Nothing is composed while no tooltip is set.
        val tooltip = current ?: return
        Layout(
            content = {
                Surface(color = IxlavikTheme.colors.tooltipBackground, contentColor = Color.White, elevation = 4.dp) {
                    Row(Modifier.padding(IxlavikTheme.spacing.small)) {
                        Text(tooltip.text)
                        tooltip.keyShortcut?.let { Text("  $it", color = Color.LightGray) }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) { measurables, constraints ->
            val placeable = measurables.single().measure(Constraints())
            layout(constraints.maxWidth, constraints.maxHeight) {
                // The placement offset is in dp and is turned into pixels here for the placement's
                // position calculation.
                val offset = IntOffset(tooltip.placement.offset.x.roundToPx(), tooltip.placement.offset.y.roundToPx())
                placeable.place(tooltip.placement.position(tooltip.bounds, IntSize(placeable.width, placeable.height), offset))
            }
        }
    }
}

/**
 * Reading this without a provider throws with "Missing Tooltips".
 */
val LocalTooltips = staticCompositionLocalOf<Tooltips> { error("Missing Tooltips") }

fun Modifier.tooltip(
    text: String,
    keyShortcut: KeyShortcut? = null,
    position: EasyTooltipPlacement = EasyTooltipPlacement.ElementBottomCenter(DpOffset.Zero),
) = composed {
    val tooltips = LocalTooltips.current
    // A one-element array held across recompositions, so the position callback can update the
    // bounds without causing recomposition or restarting the pointer loop.
    val bounds = remember { arrayOf(Rect.Zero) }
    // pointerInput is keyed on text and keyShortcut, so the loop restarts with new values when
    // either changes.
    onGloballyPositioned { bounds[0] = it.boundsInRoot() }.pointerInput(text, keyShortcut) {
        awaitPointerEventScope {
            while (true) {
                when (awaitPointerEvent().type) {
                    // The bounds are read at the moment of Enter, so the tooltip keeps that
                    // position until the next Enter.
                    PointerEventType.Enter -> tooltips.current = Tooltip(text, keyShortcut, bounds[0], position)
                    // Clears only a tooltip with this element's text, so an Exit that arrives
                    // after another element's Enter does not erase the newer tooltip.
                    PointerEventType.Exit -> if (tooltips.current?.text == text) tooltips.current = null
                }
            }
        }
    }
}
