// Stand-in for the Paper server API: the cursor stack spread over raw slots of the open window.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(HumanEntity whoClicked, InventoryView view, Set<Integer> rawSlots) {
        super(whoClicked, view);
        this.rawSlots = rawSlots;
    }

    public Set<Integer> getRawSlots() { return rawSlots; }
}
