// Stand-in host for the Paper server: loads the plug-in that plugin.yml names and runs console lines against it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Lines: join NAME, quit NAME, give NAME MATERIAL [AMOUNT], wait SECONDS, stop, and for a player
 * (or "console" for commands) NAME /COMMAND [ARGS], NAME click SLOT [shift|double], NAME drag SLOT...,
 * NAME view, NAME close. One tick runs after every line.
 */
public class Console {
    private final Server server;
    private final JavaPlugin plugin;
    private final CommandSender consoleSender = new CommandSender("CONSOLE");

    @SuppressWarnings("unchecked")
    public Console(File pluginsFolder, PrintStream out) throws IOException, ReflectiveOperationException {
        server = new Server(out);
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), ((Map<String, Object>) description.get("commands")).keySet());
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("plugins"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!console.run(line)) return;
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        console.run("stop");
    }

    /**
     * Runs one line, then one tick. Returns false once the server has stopped.
     */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player(words[1]));
            case "give" -> player(words[1]).getInventory().addItem(
                    new ItemStack(Material.valueOf(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "wait" -> {
                for (int i = 0; i < 20 * Integer.parseInt(words[1]); i++) server.getScheduler().tick();
            }
            default -> act(words);
        }
        server.getScheduler().tick();
        return true;
    }

    private void act(String[] words) {
        CommandSender sender = words[0].equals("console") ? consoleSender : player(words[0]);
        String verb = words.length > 1 ? words[1] : "";
        if (verb.startsWith("/")) {
            PluginCommand command = plugin.getCommand(verb.substring(1));
            if (command == null) server.print("Unknown command " + verb);
            else command.execute(sender, verb.substring(1), Arrays.copyOfRange(words, 2, words.length));
            return;
        }
        Player player = (Player) sender;
        if (verb.equals("view")) {
            view(player);
        } else if (verb.equals("close")) {
            player.closeInventory();
        } else if (player.getOpenInventory() == null) {
            server.print(player.getName(), "has no window open");
        } else if (verb.equals("click")) {
            click(player, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
        } else if (verb.equals("drag")) {
            Set<Integer> rawSlots = new LinkedHashSet<>();
            for (int i = 2; i < words.length; i++) rawSlots.add(Integer.parseInt(words[i]));
            drag(player, rawSlots);
        } else {
            server.print("Unknown line: " + String.join(" ", words));
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void view(Player player) {
        String name = player.getName();
        if (player.getOpenInventory() != null) server.print(name, "window: " + player.getOpenInventory().getTopInventory().describe());
        server.print(name, "inventory: " + player.getInventory().describe());
        server.print(name, "cursor: " + (player.getItemOnCursor() == null ? "empty" : player.getItemOnCursor()));
    }

    private static Inventory inventoryAt(InventoryView view, int rawSlot) {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    private static int slotAt(InventoryView view, int rawSlot) {
        int topSize = view.getTopInventory().getSize();
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    /**
     * Fires the click, then applies it to the slots unless a listener cancelled it.
     */
    private void click(Player player, int rawSlot, String how) {
        InventoryView view = player.getOpenInventory();
        Inventory clicked = inventoryAt(view, rawSlot);
        int slot = slotAt(view, rawSlot);
        ItemStack item = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        InventoryAction action = switch (how) {
            case "shift" -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case "double" -> InventoryAction.COLLECT_TO_CURSOR;
            // Unlike Paper, a cursor over an occupied slot always swaps, even when both stacks are
            // alike; Paper places the cursor onto a similar stack instead.
            default -> cursor == null ? InventoryAction.PICKUP_ALL
                    : item == null ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        };
        InventoryClickEvent event = new InventoryClickEvent(player, view, clicked, slot, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                if (item == null) return;
                clicked.setItem(slot, null);
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                other.addItem(item).values().forEach(rest -> clicked.setItem(slot, rest));
            }
            case COLLECT_TO_CURSOR -> collect(view, cursor);
            default -> {
                player.setItemOnCursor(item);
                clicked.setItem(slot, cursor);
            }
        }
    }

    /**
     * Gathers stacks like the cursor's, window first, until the cursor holds a full stack.
     */
    private static void collect(InventoryView view, ItemStack cursor) {
        if (cursor == null) return;
        for (Inventory inventory : List.of(view.getTopInventory(), view.getBottomInventory())) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack == null || !stack.isSimilar(cursor)) continue;
                // Every material is capped at the one Inventory.MAX_STACK, whereas Paper uses each
                // material's own maximum stack size.
                int moved = Math.min(stack.getAmount(), Inventory.MAX_STACK - cursor.getAmount());
                cursor.setAmount(cursor.getAmount() + moved);
                stack.setAmount(stack.getAmount() - moved);
                if (stack.getAmount() == 0) inventory.setItem(slot, null);
            }
        }
    }

    /**
     * Fires the drag, then spreads the cursor stack evenly over the empty slots among those given.
     */
    private void drag(Player player, Set<Integer> rawSlots) {
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null || rawSlots.isEmpty()) return;
        InventoryView view = player.getOpenInventory();
        InventoryDragEvent event = new InventoryDragEvent(player, view, rawSlots);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        int share = cursor.getAmount() / rawSlots.size();
        for (int rawSlot : rawSlots) {
            Inventory inventory = inventoryAt(view, rawSlot);
            int slot = slotAt(view, rawSlot);
            // Only empty slots receive a share, though the share is divided over all given slots;
            // Paper also tops up slots that hold a similar stack.
            if (share == 0 || inventory.getItem(slot) != null) continue;
            ItemStack placed = cursor.clone();
            placed.setAmount(share);
            inventory.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - share);
        }
        if (cursor.getAmount() == 0) player.setItemOnCursor(null);
    }
}
