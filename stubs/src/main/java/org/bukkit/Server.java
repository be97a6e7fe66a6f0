// Stand-in for the Paper server: the online players, the scheduler, the listeners and where output goes.
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final Map<String, Player> players = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();

    public Server(PrintStream out) { this.out = out; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Player getPlayerExact(String name) { return players.get(name); }

    public Player join(String name) {
        Player player = new Player(name);
        players.put(name, player);
        print(name + " joined");
        return player;
    }

    /**
     * Closes the player's window while still online, then takes the player offline.
     */
    public void quit(Player player) {
        player.closeInventory();
        players.remove(player.getName());
        print(player.getName() + " left");
    }

    public void print(String line) { out.println(line); }

    /**
     * A line that a player (or the console, or a plug-in's logger) gets, as "[NAME] text".
     */
    public void print(String name, String text) { print("[" + name + "] " + text); }

    /**
     * Plain text of a component, each clickable part followed by its command in braces.
     */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        for (Component child : component.children()) text.append(plain(child));
        if (component.clickEvent() != null) text.append('{').append(component.clickEvent().value()).append('}');
        return text.toString();
    }
}
