// Stand-in for the Paper server API: a player's own 36 slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(36, Component.text("inventory")); }
}
