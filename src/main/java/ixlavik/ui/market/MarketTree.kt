/*
 * Shows the market group hierarchy as a flattened, indented list with expandable branches, next to
 * a list of items for a chosen group. MarketTree rebuilds its visible rows on each composition
 * from the expanded map, skipping groups that hold no item passing the filter. Clicking a branch
 * toggles it, and clicking a leaf reports it through onLeafMarketGroupSelected. MarketGroupItems
 * then lists that group's items with icons.
 */
package ixlavik.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

data class MarketTreeGroupItem(val marketGroup: MarketGroup)

@Composable
fun MarketTree(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    filter: (EveItemType) -> Boolean,
    showSpinner: Boolean,
    modifier: Modifier,
) {
    /**
     * A group missing from the map counts as collapsed, and the map lives only as long as this
     * composition.
     */
    val expanded = remember { mutableStateMapOf<MarketGroup, Boolean>() }
    /**
     * The rows are a depth-first walk of (group, depth) pairs; a group's children follow it
     * directly, so order in the list equals tree order.
     */
    val rows = buildList {
        fun addVisible(group: MarketGroup, depth: Int) {
            // A group failing holdsAny is skipped together with its whole subtree.
            if (!group.holdsAny(filter)) return
            add(group to depth)
            // Children are added only under an expanded group, so collapsing hides all its
            // descendants at once.
            if (expanded[group] == true) group.children.forEach { addVisible(it, depth + 1) }
        }
        // The root itself is never shown; its children are the depth-0 rows.
        IxlavikContext.eveData.marketRoot.children.forEach { addVisible(it, 0) }
    }
    Box(modifier) {
        LazyColumn {
            items(rows) { (group, depth) ->
                val isLeaf = group.children.isEmpty()
                Text(
                    (if (isLeaf) "  " else if (expanded[group] == true) "▾ " else "▸ ") + group.name,
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Leaves are only reported and never stored as expanded. For branches,
                            // a missing entry counts as false, so the first click expands.
                            if (isLeaf) onLeafMarketGroupSelected(MarketTreeGroupItem(group))
                            else expanded[group] = expanded[group] != true
                        }
                        .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin + 16.dp * depth, top = 3.dp, bottom = 3.dp),
                )
            }
        }
        // The spinner is drawn over the top-right corner of the list rather than replacing it.
        if (showSpinner) CircularProgressIndicator(Modifier.align(Alignment.TopEnd).padding(IxlavikTheme.spacing.small).size(16.dp))
    }
}

@Composable
fun MarketGroupItems(marketGroupItem: MarketTreeGroupItem?, modifier: Modifier) {
    if (marketGroupItem == null) {
        Box(modifier, contentAlignment = Alignment.Center) { Text("Select a market group") }
        return
    }
    LazyColumn(modifier.padding(IxlavikTheme.spacing.large)) {
        items(marketGroupItem.marketGroup.items) { item ->
            Row(Modifier.padding(vertical = IxlavikTheme.spacing.xsmall), verticalAlignment = Alignment.CenterVertically) {
                Icons.EveItemType(item, Modifier.size(IxlavikTheme.sizes.eveTypeIconMedium))
                Spacer(Modifier.width(IxlavikTheme.spacing.small))
                Text(item.name)
            }
        }
    }
}
