// Stand-in for the Paper server API: what a click in a window does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR
}
