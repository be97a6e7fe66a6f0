// Stand-in for the Paper server API: a click on one slot of the window or of the player's own inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final Inventory clickedInventory;
    private final int slot;
    private final InventoryAction action;

    public InventoryClickEvent(HumanEntity whoClicked, InventoryView view, Inventory clickedInventory, int slot, InventoryAction action) {
        super(whoClicked, view);
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.action = action;
    }

    public Inventory getClickedInventory() { return clickedInventory; }

    public int getSlot() { return slot; }

    public InventoryAction getAction() { return action; }

    public boolean isShiftClick() { return action == InventoryAction.MOVE_TO_OTHER_INVENTORY; }
}
