// Stand-in for the Paper server API: an online player with a 36-slot inventory, a cursor and at most one open window.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity {
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView view;
    private ItemStack cursor;

    public Player(String name) {
        super(name);
        // The id comes from the name bytes alone, whereas a real server takes it from the account,
        // or in offline mode from "OfflinePlayer:" plus the name.
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uniqueId; }

    public boolean isOnline() { return Bukkit.getPlayerExact(getName()) == this; }

    public PlayerInventory getInventory() { return inventory; }

    public World getWorld() { return new World(); }

    public Location getLocation() { return new Location(getName()); }

    public InventoryView getOpenInventory() { return view; }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }

    public void openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, this.inventory);
        Bukkit.getServer().print(getName(), "opened " + Server.plain(inventory.getTitle()));
    }

    /**
     * Fires the close event, then puts the cursor stack back into the inventory.
     */
    public void closeInventory() {
        if (view == null) return;
        InventoryView closed = view;
        view = null;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
    }
}
