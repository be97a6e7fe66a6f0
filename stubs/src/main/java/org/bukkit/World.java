// Stand-in for the Paper server API: the world, which only reports what is dropped in it.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print(location.playerName, "dropped " + item.getAmount() + " " + item.getType());
    }
}
