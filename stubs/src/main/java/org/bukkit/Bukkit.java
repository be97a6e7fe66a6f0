// Stand-in for the Paper server API: the static door to the one server that the stand-in console runs.
package org.bukkit;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static void setServer(Server server) { Bukkit.server = server; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    /**
     * The holder is ignored; the stand-in keeps no inventory holders.
     */
    public static Inventory createInventory(Object holder, int size, Component title) {
        return new Inventory(size, title);
    }
}
