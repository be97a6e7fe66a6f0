// Stand-in for the Paper server API: a click or drag in an open window, which a listener may cancel.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryInteractEvent {
    private final HumanEntity whoClicked;
    private final InventoryView view;
    private boolean cancelled;

    public InventoryInteractEvent(HumanEntity whoClicked, InventoryView view) {
        this.whoClicked = whoClicked;
        this.view = view;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public InventoryView getView() { return view; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
