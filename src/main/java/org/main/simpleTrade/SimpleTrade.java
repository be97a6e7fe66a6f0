/*
 * Runs a two-player item trade on a Bukkit server. Commands create, answer, withdraw and expire
 * trade requests, and a mutual request or /tradeaccept opens a 54-slot chest GUI for each player.
 * Each player places items in the 3x3 grid on the left of their own GUI; the event handlers allow
 * only that grid to be edited, then copy it a tick later into the right-hand grid of the other
 * player's GUI. Any edit clears both accept flags, and once both players accept, a repeating
 * one-second task counts down and then gives each player clones of the other's offer. Cancelling,
 * closing the GUI or disabling the plugin instead returns each player's own offer, and all
 * request, session, toggle and block state lives in maps on this plugin instance.
 */
package org.main.simpleTrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the plugin, the listener for its own inventory events and the owner of all trade state;
 * the command executors are inner classes so they share that state.
 */
public final class SimpleTrade extends JavaPlugin implements Listener {

    // ---------- CONFIG ----------
    private ConfigManager cfg;

    /**
     * Looked up each time a request is sent, with 60 passed as the fallback; TradeCommand turns it
     * into ticks at 20 per second.
     */
    private int requestTimeoutSeconds() {
        return cfg.getInt("settings.request_timeout_seconds", 60);
    }

    /**
     * Looked up when both players accept; the countdown task decrements it once per second, so 5
     * completes the trade about five seconds after the second accept.
     */
    private int acceptCountdownSeconds() {
        return cfg.getInt("settings.accept_countdown_seconds", 5);
    }

    // ---------- STATE ----------
    private final Map<Player, Player> tradingRequestMap = new HashMap<>();
    /**
     * Requester to the scheduler id of that request's expiry timer, keyed the same way as the
     * request map above; clearRequest removes entries from both together so an answered, withdrawn
     * or replaced request cannot later expire.
     */
    private final Map<Player, Integer> requestTimeoutTask = new HashMap<>();
    /**
     * Both participants' UUIDs map to the same TradeSession object, so events from either player
     * find it, and clearSession must remove both keys.
     */
    private final Map<UUID, TradeSession> sessions = new HashMap<>(); // player UUID -> session
    /**
     * UUIDs of players who used /tradetoggle to refuse trades; both sides are checked when
     * requesting and when accepting.
     */
    private final Set<UUID> globalTradeDisabled = new HashSet<>();
    /**
     * Owner UUID to the UUIDs that owner has blocked; read through isBlocked(owner, from).
     */
    private final Map<UUID, Set<UUID>> blockedPlayers = new HashMap<>();

    // ---------- CONSTANTS ----------
    private static final int[] SELF_TRADE_SLOTS_LEFT = {10,11,12,19,20,21,28,29,30};
    /**
     * Index i of the left grid pairs with index i of the right grid, e.g. what the first player
     * puts in slot 10 shows in slot 14 of the second player's GUI; the arrays cover columns 1-3
     * and 5-7 of rows 1-3 of the chest.
     */
    private static final int[] OTHER_TRADE_SLOTS_RIGHT = {14,15,16,23,24,25,32,33,34};
    /**
     * Centre pane of the separator column; isSpecialButton counts it, so clicking it after
     * accepting gives no warning.
     */
    private static final int SLOT_BARRIER = 22;

    /**
     * Bottom-row buttons; clicks on these three slots are handled even after a player has
     * accepted.
     */
    private static final int SLOT_CANCEL = 48;
    private static final int SLOT_CHANGE = 49;
    private static final int SLOT_ACCEPT = 50;

    // ---------- LIFECYCLE ----------
    @Override
    public void onEnable() {
        this.cfg = new ConfigManager(this);
        cfg.load();

        // The plugin itself is the listener, so the three @EventHandler methods below receive
        // inventory events.
        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null for a command missing from the plugin description, so
        // requireNonNull makes that fail at startup with a NullPointerException.
        Objects.requireNonNull(getCommand("trade")).setExecutor(new TradeCommand());
        Objects.requireNonNull(getCommand("tradeaccept")).setExecutor(new TradeAcceptCommand());
        Objects.requireNonNull(getCommand("tradedeny")).setExecutor(new TradeDenyCommand());
        Objects.requireNonNull(getCommand("tradecancel")).setExecutor(new TradeCancelCommand());
        Objects.requireNonNull(getCommand("tradeblock")).setExecutor(new TradeBlockCommand());
        Objects.requireNonNull(getCommand("tradetoggle")).setExecutor(new TradeToggleCommand());

        getLogger().info("SimpleTrade enabled");
    }

    /**
     * Cancels pending request timers and every open trade, so items still in the GUIs go back to
     * their owners.
     */
    @Override
    public void onDisable() {
        for (int id : requestTimeoutTask.values()) Bukkit.getScheduler().cancelTask(id);
        requestTimeoutTask.clear();

        // Copying into a HashSet avoids changing sessions while iterating, since cancelTrade
        // removes entries, and collapses the two map entries of each session into one, so each
        // trade is refunded once.
        for (TradeSession s : new HashSet<>(sessions.values())) {
            cancelTrade(s, cfg.msg("messages.session.cancelled_plugin_disable"));
        }

        getLogger().info("SimpleTrade disabled");
    }

    // ----------------------- Commands -----------------------
    private class TradeCommand implements CommandExecutor {
        /**
         * Handles /trade <player>: after validation it either starts a session when the target
         * already requested this sender, or records a new outgoing request with an expiry timer.
         */
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            // Checks run in order and the first failure sends its message and stops; returning
            // true in every case keeps Bukkit from printing the command's usage text.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_trade"));
                return true;
            }
            // getPlayerExact returns null when no online player has exactly that name.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_found"));
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(cfg.msg("messages.errors.cannot_trade_self"));
                return true;
            }
            // Either side already being in a session blocks a new request.
            if (sessions.containsKey(player.getUniqueId()) || sessions.containsKey(target.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.already_active_trade"));
                return true;
            }
            if (isTradeGloballyDisabled(player.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.your_trades_globally_disabled"));
                return true;
            }
            if (isTradeGloballyDisabled(target.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.other_trades_globally_disabled"));
                return true;
            }
            // Only the target's block list is consulted here: a target who blocked the sender
            // never receives the request.
            if (isBlocked(target.getUniqueId(), player.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.blocked_by_other"));
                return true;
            }

            // A mutual request: the target had already sent /trade to this sender, so instead of
            // storing a second request the session starts at once, with the sender as first
            // player.
            Player prev = tradingRequestMap.get(target);
            if (prev != null && prev.equals(player)) {
                // Clearing both requests cancels their expiry timers, including a request this
                // sender had open to someone else.
                clearRequest(player);
                clearRequest(target);

                TradeSession session = startSession(player, target);
                player.sendMessage(cfg.msg("messages.session.started_self", cfg.ph("target", target.getName())));
                target.sendMessage(cfg.msg("messages.session.started_target", cfg.ph("sender", player.getName())));
                player.openInventory(session.firstInv);
                target.openInventory(session.secondInv);
                return true;
            }

            // A sender has at most one outgoing request: any earlier one is dropped and its timer
            // cancelled before the new target is stored.
            clearRequest(player);
            tradingRequestMap.put(player, target);

            int timeout = requestTimeoutSeconds();
            player.sendMessage(cfg.msg("messages.trade_request.sent", cfg.ph("target", target.getName(), "seconds", String.valueOf(timeout))));

            // The delay is in ticks at 20 per second, so the default 60 seconds becomes 1200
            // ticks. The task acts only if the sender's request still points at this target, then
            // removes itself from both maps and tells the sender and, if online, the target.
            int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(SimpleTrade.this, () -> {
                Player currentTarget = tradingRequestMap.get(player);
                if (currentTarget != null && currentTarget.equals(target)) {
                    tradingRequestMap.remove(player);
                    requestTimeoutTask.remove(player);
                    player.sendMessage(cfg.msg("messages.trade_request.expired_sender", cfg.ph("target", target.getName())));
                    if (target.isOnline()) {
                        target.sendMessage(cfg.msg("messages.trade_request.expired_target", cfg.ph("sender", player.getName())));
                    }
                }
            }, timeout * 20L);
            // Stored so clearRequest can cancel this timer when the request is answered, withdrawn
            // or replaced.
            requestTimeoutTask.put(player, taskId);

            // The target gets one message whose accept and deny parts are clickable and run
            // /tradeaccept or /tradedeny with the sender's name, the commands handled below.
            Component base = cfg.msg("messages.trade_request.received_base", cfg.ph("sender", player.getName()));
            Component accept = cfg.cfg("messages.trade_request.received_accept_button")
                    .clickEvent(ClickEvent.runCommand("/tradeaccept " + player.getName()));
            Component sep = cfg.cfg("messages.trade_request.received_separator");
            Component deny = cfg.cfg("messages.trade_request.received_deny_button")
                    .clickEvent(ClickEvent.runCommand("/tradedeny " + player.getName()));
            target.sendMessage(base.append(accept).append(sep).append(deny));
            return true;
        }
    }

    /**
     * Handles /tradeaccept <requester>: the named requester must have a pending request aimed at
     * the sender, and neither side may be in a session, have trades toggled off or be blocked by
     * the other.
     */
    private class TradeAcceptCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradeaccept"));
                return true;
            }
            Player requester = Bukkit.getPlayerExact(args[0]);
            if (requester == null || !requester.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }
            // The request map is keyed by requester, so this confirms that request points at the
            // accepting player and not at someone else.
            Player pending = tradingRequestMap.get(requester);
            if (pending == null || !pending.equals(player)) {
                player.sendMessage(cfg.msg("messages.errors.no_request_from_player"));
                return true;
            }
            if (sessions.containsKey(player.getUniqueId()) || sessions.containsKey(requester.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.already_active_trade"));
                return true;
            }
            if (isTradeGloballyDisabled(player.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.your_trades_globally_disabled"));
                return true;
            }
            if (isTradeGloballyDisabled(requester.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.other_trades_globally_disabled"));
                return true;
            }
            // Unlike /trade, both block directions are checked here, each with its own message.
            if (isBlocked(player.getUniqueId(), requester.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.you_blocked_other"));
                return true;
            }
            if (isBlocked(requester.getUniqueId(), player.getUniqueId())) {
                player.sendMessage(cfg.msg("messages.errors.blocked_by_other"));
                return true;
            }

            // Both players' outgoing requests are cleared so no expiry timer or stale request
            // outlives the start of the session.
            clearRequest(requester);
            clearRequest(player);

            // The requester becomes the first player and sees firstInv; the accepting player sees
            // secondInv.
            TradeSession session = startSession(requester, player);
            requester.sendMessage(cfg.msg("messages.session.started_self", cfg.ph("target", player.getName())));
            player.sendMessage(cfg.msg("messages.session.started_target", cfg.ph("sender", requester.getName())));
            requester.openInventory(session.firstInv);
            player.openInventory(session.secondInv);
            return true;
        }
    }

    /**
     * Handles /tradedeny <requester>: removes a request aimed at the sender and tells both
     * players; the requester must be online to be named.
     */
    private class TradeDenyCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradedeny"));
                return true;
            }
            Player requester = Bukkit.getPlayerExact(args[0]);
            if (requester == null || !requester.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }
            Player pending = tradingRequestMap.get(requester);
            if (pending == null || !pending.equals(player)) {
                player.sendMessage(cfg.msg("messages.errors.no_request_from_player"));
                return true;
            }

            // Clearing the requester's entry also cancels its expiry timer, so no expiry message
            // follows the denial.
            clearRequest(requester);

            player.sendMessage(cfg.msg("messages.trade_request.denied_self", cfg.ph("sender", requester.getName())));
            requester.sendMessage(cfg.msg("messages.trade_request.denied_sender", cfg.ph("target", player.getName())));
            return true;
        }
    }

    /**
     * Handles /tradecancel <target>, with which the sender withdraws its own pending request to
     * that target.
     */
    private class TradeCancelCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradecancel"));
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }
            // Looks up the sender's own outgoing request, the reverse of accept and deny, which
            // look up the named requester's request.
            Player pending = tradingRequestMap.get(player);
            if (pending == null || !pending.equals(target)) {
                player.sendMessage(cfg.msg("messages.errors.no_pending_request_to_player"));
                return true;
            }

            clearRequest(player);

            player.sendMessage(cfg.msg("messages.trade_request.cancelled_sender", cfg.ph("target", target.getName())));
            target.sendMessage(cfg.msg("messages.trade_request.cancelled_target", cfg.ph("sender", player.getName())));
            return true;
        }
    }

    /**
     * Handles /tradeblock <player>, toggling that player in the sender's block list; the player
     * must be online to be named.
     */
    private class TradeBlockCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(cfg.msg("messages.errors.usage_tradeblock"));
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(cfg.msg("messages.errors.player_not_online"));
                return true;
            }
            if (target.equals(player)) {
                player.sendMessage(cfg.msg("messages.errors.cannot_block_self"));
                return true;
            }

            // computeIfAbsent creates an empty set on first use; a set emptied by unblocking stays
            // in the map, which isBlocked treats the same as no set.
            Set<UUID> blocked = blockedPlayers.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
            if (blocked.contains(target.getUniqueId())) {
                blocked.remove(target.getUniqueId());
                player.sendMessage(cfg.msg("messages.block.unblocked", cfg.ph("target", target.getName())));
            } else {
                blocked.add(target.getUniqueId());
                player.sendMessage(cfg.msg("messages.block.blocked", cfg.ph("target", target.getName())));
            }
            return true;
        }
    }

    /**
     * Handles /tradetoggle, flipping whether the sender refuses all trades; any arguments are
     * ignored.
     */
    private class TradeToggleCommand implements CommandExecutor {
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cfg.msg("messages.errors.only_players"));
                return true;
            }
            UUID id = player.getUniqueId();
            if (globalTradeDisabled.contains(id)) {
                globalTradeDisabled.remove(id);
                player.sendMessage(cfg.msg("messages.toggle.enabled"));
            } else {
                globalTradeDisabled.add(id);
                player.sendMessage(cfg.msg("messages.toggle.disabled"));
            }
            return true;
        }
    }

    /**
     * Removes a requester's outgoing request and cancels its expiry timer; does nothing for a
     * player with no request. Used whenever a request is answered, withdrawn, replaced or turned
     * into a session.
     */
    private void clearRequest(Player requester) {
        tradingRequestMap.remove(requester);
        Integer taskId = requestTimeoutTask.remove(requester);
        if (taskId != null) Bukkit.getScheduler().cancelTask(taskId);
    }

    // ----------------------- Helpers -----------------------
    private boolean isTradeGloballyDisabled(UUID uuid) { return globalTradeDisabled.contains(uuid); }
    /**
     * True when owner's block list contains from; a player who never used /tradeblock has no set
     * and blocks nobody.
     */
    private boolean isBlocked(UUID owner, UUID from) {
        Set<UUID> set = blockedPlayers.get(owner);
        return set != null && set.contains(from);
    }

    /**
     * Builds one item with the given display name; if the material yields no ItemMeta the stack is
     * returned unnamed.
     */
    private ItemStack namedItem(Material material, Component name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(name);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Filler panes get an empty name; each call builds a new stack, so every slot holds its own
     * item.
     */
    public ItemStack borderFiller() {
        Material m = cfg.getMaterial("gui.materials.border_filler", Material.CYAN_STAINED_GLASS_PANE);
        return namedItem(m, Component.empty());
    }

    public ItemStack bottomFiller() {
        Material m = cfg.getMaterial("gui.materials.bottom_filler", Material.CYAN_STAINED_GLASS_PANE);
        return namedItem(m, Component.empty());
    }

    public ItemStack separator() {
        Material m = cfg.getMaterial("gui.materials.separator", Material.PURPLE_STAINED_GLASS_PANE);
        return namedItem(m, Component.empty());
    }

    public ItemStack cancelButton() {
        Material m = cfg.getMaterial("gui.buttons.cancel.material", Material.RED_STAINED_GLASS_PANE);
        Component name = cfg.cfg("gui.buttons.cancel.name");
        return namedItem(m, name);
    }

    public ItemStack changeButton() {
        Material m = cfg.getMaterial("gui.buttons.change.material", Material.WHITE_STAINED_GLASS_PANE);
        Component name = cfg.cfg("gui.buttons.change.name");
        return namedItem(m, name);
    }

    /**
     * The accepted and not-accepted looks come from separate config keys; both fall back to green
     * panes, so without configured materials only the names differ.
     */
    public ItemStack acceptButton(boolean accepted) {
        Material m;
        Component name;
        if (accepted) {
            m = cfg.getMaterial("gui.buttons.accepted.material", Material.GREEN_STAINED_GLASS_PANE);
            name = cfg.cfg("gui.buttons.accepted.name");
        } else {
            m = cfg.getMaterial("gui.buttons.accept.material", Material.GREEN_STAINED_GLASS_PANE);
            name = cfg.cfg("gui.buttons.accept.name");
        }
        return namedItem(m, name);
    }

    /**
     * With SkullMeta the head also shows the player's skin; otherwise only the display name is
     * set.
     */
    public ItemStack getHead(Player player) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta baseMeta = stack.getItemMeta();
        Component display = cfg.cfg("gui.head.name", cfg.ph("player", player.getName()));

        if (baseMeta instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.displayName(display);
            stack.setItemMeta(meta);
        } else if (baseMeta != null) {
            baseMeta.displayName(display);
            stack.setItemMeta(baseMeta);
        }
        return stack;
    }

    /**
     * Builds one player's 54-slot GUI, 6 rows of 9: self's head at slot 2 and other's at slot 6,
     * separators at 13, 22 and 31 between the grids, buttons at 48 to 50, and the slots of both
     * trade grids left empty.
     */
    public Inventory createTradeInventory(Player self, Player other) {
        Component title = cfg.cfg("gui.title", cfg.ph("self", self.getName(), "other", other.getName()));
        // The null holder ties the GUI to no block or entity; the listeners recognise it by
        // comparing with the inventories stored in the session.
        Inventory inventory = Bukkit.createInventory(null, 54, title);

        // Columns 0 and 8 of every row, from slots 0 and 8 down to 45 and 53.
        for (int row = 0; row < 6; row++) {
            inventory.setItem(row * 9, borderFiller());
            inventory.setItem(row * 9 + 8, borderFiller());
        }
        
        inventory.setItem(1, borderFiller());
        inventory.setItem(2, getHead(self));
        inventory.setItem(3, borderFiller());
        
        inventory.setItem(4, borderFiller());
        
        inventory.setItem(5, borderFiller());
        inventory.setItem(6, getHead(other));
        inventory.setItem(7, borderFiller());

        inventory.setItem(SLOT_BARRIER, separator());
        inventory.setItem(31, separator());
        inventory.setItem(13, separator());

        // Fills slots 37 to 47 and then 51 to 53; these ranges include 44, 45 and 53, replacing
        // the border panes placed there above.
        for (int i = 37; i < SLOT_CANCEL; i++) inventory.setItem(i, bottomFiller());
        for (int i = 51; i < 54; i++) inventory.setItem(i, bottomFiller());

        inventory.setItem(SLOT_CANCEL, cancelButton());
        inventory.setItem(SLOT_CHANGE, changeButton());
        inventory.setItem(SLOT_ACCEPT, acceptButton(false));

        return inventory;
    }

    /**
     * Registers the same session under both UUIDs; a is the first player, and each player's GUI is
     * titled from their own side.
     */
    public TradeSession startSession(Player a, Player b) {
        TradeSession session = new TradeSession(a, b, createTradeInventory(a, b), createTradeInventory(b, a));
        sessions.put(a.getUniqueId(), session);
        sessions.put(b.getUniqueId(), session);
        return session;
    }

    // ----------------------- Listeners -----------------------
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Clicks in the top inventory are cancelled unless they land in the clicker's own left
        // grid or on a button, while clicks in the player's own inventory pass except
        // shift-clicks. Players without a session are ignored.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null) return; // player has no active trade

        Inventory top = e.getView().getTopInventory();
        Inventory clickedInv = e.getClickedInventory();
        if (clickedInv == null) return;

        // A double-click gathers matching items into the cursor from every slot in the view,
        // including the mirrored right-hand grid, so it is cancelled while the trade GUI is open.
        if (session.isOurInventory(player, top) && e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }

        // Clicks in the player's own inventory are allowed, but a shift-click there would move a
        // stack into the GUI without passing the slot checks below.
        if (!clickedInv.equals(top)) {
            if (e.isShiftClick()) {
                e.setCancelled(true);
            }
            return;
        }

        int slot = e.getSlot();
        // Top-inventory clicks start cancelled; only a valid left-grid click turns this back off.
        e.setCancelled(true);

        // While in a session the player may be viewing some other inventory; only their own trade
        // GUI is handled.
        if (!session.isOurInventory(player, top)) return;
        // After accepting, a player may still use the buttons but cannot edit their grid until
        // they press change or un-accept.
        if (session.isAccepted(player.equals(session.firstPlayer)) && !isSpecialButton(slot)) {
            player.sendMessage(cfg.msg("messages.errors.must_change_before_edit"));
            return;
        }

        if (slot == SLOT_CANCEL) {
            cancelTrade(session, cfg.msg("messages.session.cancelled_generic"));
            return;
        }

        if (slot == SLOT_CHANGE) {
            handleChange(session, player);
            return;
        }

        if (slot == SLOT_ACCEPT) {
            handleAcceptToggle(session, player);
            return;
        }

        // The right grid only mirrors the other player's offer and stays read-only.
        if (contains(OTHER_TRADE_SLOTS_RIGHT, slot)) return;

        if (contains(SELF_TRADE_SLOTS_LEFT, slot)) {
            // The click is let through and both accepts are reset; the mirror copy runs on the
            // next tick because the slot contents change only after this handler returns.
            e.setCancelled(false);
            handleChange(session, player);
            Bukkit.getScheduler().runTask(this, () -> syncTradeItems(session));
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Applies the same rules to drags: a drag touching any top slot outside the left grid is
        // cancelled as a whole, and one confined to the player's own inventory passes untouched.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null) return;

        Inventory top = e.getView().getTopInventory();
        if (!session.isOurInventory(player, top)) return;

        int topSize = top.getSize();
        boolean touchesTop = false;
        for (int raw : e.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the top inventory, where a raw
            // slot equals the slot index, so it can be compared with the grid array directly.
            if (raw < topSize) {
                touchesTop = true;
                if (!contains(SELF_TRADE_SLOTS_LEFT, raw)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
        if (!touchesTop) return;

        // Unlike clicks, a drag also checks closing, so no items can be added once the trade is
        // finishing.
        if (session.closing || session.isAccepted(player.equals(session.firstPlayer))) {
            e.setCancelled(true);
            player.sendMessage(cfg.msg("messages.errors.must_change_before_edit"));
            return;
        }

        // Same as a left-grid click: reset both accepts now and mirror the grids on the next tick,
        // after the drag has been applied.
        handleChange(session, player);
        Bukkit.getScheduler().runTask(this, () -> syncTradeItems(session));
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Closing one's own trade GUI cancels the trade and refunds both players. completeTrade
        // and cancelTrade set closing before they close the inventories themselves, so the close
        // events they cause stop here instead of cancelling again.
        if (!(e.getPlayer() instanceof Player player)) return;
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null) return;

        if (!session.isOurInventory(player, e.getInventory())) return;
        if (session.closing) return;

        cancelTrade(session, cfg.msg("messages.session.cancelled_inventory_close"));
    }

    /**
     * Linear scan over the nine-entry slot arrays.
     */
    private boolean contains(int[] arr, int v) {
        for (int i : arr) if (i == v) return true;
        return false;
    }

    /**
     * Slots still usable after accepting; the barrier slot is included so a click on it gives no
     * warning.
     */
    private boolean isSpecialButton(int slot) {
        return slot == SLOT_CANCEL ||
               slot == SLOT_CHANGE ||
               slot == SLOT_ACCEPT ||
               slot == SLOT_BARRIER;
    }

    /**
     * Runs on any grid edit or change-button press: clears both accept flags, stops a running
     * countdown and resets both accept buttons. The other player is told only if both had
     * accepted, that is when a countdown was already under way.
     */
    private void handleChange(TradeSession session, Player clicker) {
        boolean wasBothAccepted = session.firstAccepted && session.secondAccepted;

        session.firstAccepted = false;
        session.secondAccepted = false;

        if (session.countdownTaskId != -1) {
            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
            session.countdownTaskId = -1;
        }

        session.firstInv.setItem(SLOT_ACCEPT, acceptButton(false));
        session.secondInv.setItem(SLOT_ACCEPT, acceptButton(false));

        if (wasBothAccepted) {
            Player other = session.getOther(clicker);
            if (other != null && other.isOnline()) {
                other.sendMessage(cfg.msg("messages.session.other_changed_reset"));
            }
        }
    }

    /**
     * Flips only the clicker's flag and button. When both flags are true and no countdown runs, a
     * repeating task starts; a toggle that leaves either flag false cancels it.
     */
    private void handleAcceptToggle(TradeSession session, Player clicker) {
        boolean isFirst = clicker.equals(session.firstPlayer);
        if (isFirst) {
            session.firstAccepted = !session.firstAccepted;
            session.firstInv.setItem(SLOT_ACCEPT, acceptButton(session.firstAccepted));
        } else {
            session.secondAccepted = !session.secondAccepted;
            session.secondInv.setItem(SLOT_ACCEPT, acceptButton(session.secondAccepted));
        }

        if (session.firstAccepted && session.secondAccepted) {
            // The -1 check keeps a second countdown from starting while one is running.
            if (session.countdownTaskId == -1) {
                session.countdownSeconds = acceptCountdownSeconds();

                session.firstPlayer.sendMessage(cfg.msg("messages.session.both_accepted_start", cfg.ph("seconds", String.valueOf(session.countdownSeconds))));
                session.secondPlayer.sendMessage(cfg.msg("messages.session.both_accepted_start", cfg.ph("seconds", String.valueOf(session.countdownSeconds))));

                // Runs every 20 ticks, first after 20. With the default 5, the ticks announce 4,
                // 3, 2 and 1, and the fifth reaches 0 and completes the trade; a value of 0 or
                // less completes on the first tick.
                session.countdownTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
                    // Stops itself if the session was removed or is closing, or if either accept
                    // was withdrawn, beside the cancellations in handleChange and clearSession.
                    if (!sessions.containsKey(session.firstPlayer.getUniqueId()) ||
                        !sessions.containsKey(session.secondPlayer.getUniqueId()) ||
                        session.closing) {
                        if (session.countdownTaskId != -1) {
                            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                            session.countdownTaskId = -1;
                        }
                        return;
                    }

                    if (!session.firstAccepted || !session.secondAccepted) {
                        if (session.countdownTaskId != -1) {
                            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                            session.countdownTaskId = -1;
                        }
                        return;
                    }

                    session.countdownSeconds--;
                    if (session.countdownSeconds <= 0) {
                        // The id is reset before completeTrade so clearSession does not cancel
                        // this task again.
                        if (session.countdownTaskId != -1) {
                            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                            session.countdownTaskId = -1;
                        }
                        completeTrade(session);
                    } else {
                        session.firstPlayer.sendMessage(cfg.msg("messages.session.countdown_tick", cfg.ph("seconds", String.valueOf(session.countdownSeconds))));
                        session.secondPlayer.sendMessage(cfg.msg("messages.session.countdown_tick", cfg.ph("seconds", String.valueOf(session.countdownSeconds))));
                    }
                }, 20L, 20L);
            }
        } else {
            if (session.countdownTaskId != -1) {
                Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                session.countdownTaskId = -1;
            }
        }
    }

    /**
     * Copies each player's left grid into the other's right grid, index by index, cloning so the
     * two GUIs never share a stack; an empty left slot clears its mirror. Runs a tick after an
     * edit so it sees the result.
     */
    private void syncTradeItems(TradeSession session) {
        for (int i = 0; i < SELF_TRADE_SLOTS_LEFT.length; i++) {
            int left = SELF_TRADE_SLOTS_LEFT[i];
            int right = OTHER_TRADE_SLOTS_RIGHT[i];
            ItemStack itemFirst = session.firstInv.getItem(left);
            session.secondInv.setItem(right, itemFirst == null ? null : itemFirst.clone());
        }
        for (int i = 0; i < SELF_TRADE_SLOTS_LEFT.length; i++) {
            int left = SELF_TRADE_SLOTS_LEFT[i];
            int right = OTHER_TRADE_SLOTS_RIGHT[i];
            ItemStack itemSecond = session.secondInv.getItem(left);
            session.firstInv.setItem(right, itemSecond == null ? null : itemSecond.clone());
        }
    }

    /**
     * Gives each player clones of the other's left-grid items. closing is set first so the close
     * events caused by closeInventory below do not reach cancelTrade and refund.
     */
    private void completeTrade(TradeSession session) {
        session.closing = true;

        List<ItemStack> firstItems = new ArrayList<>();
        List<ItemStack> secondItems = new ArrayList<>();

        for (int slot : SELF_TRADE_SLOTS_LEFT) {
            ItemStack firstItem = session.firstInv.getItem(slot);
            // Empty and air slots are skipped; each stack is cloned before being handed over.
            if (firstItem != null && firstItem.getType() != Material.AIR) firstItems.add(firstItem.clone());
            ItemStack secondItem = session.secondInv.getItem(slot);
            if (secondItem != null && secondItem.getType() != Material.AIR) secondItems.add(secondItem.clone());
        }

        giveItems(session.firstPlayer, secondItems);
        giveItems(session.secondPlayer, firstItems);

        session.firstPlayer.sendMessage(cfg.msg("messages.session.completed"));
        session.secondPlayer.sendMessage(cfg.msg("messages.session.completed"));

        session.firstPlayer.closeInventory();
        session.secondPlayer.closeInventory();

        clearSession(session);
    }

    /**
     * addItem returns the stacks that did not fit; those are dropped at the player's location, so
     * a full inventory loses nothing.
     */
    private void giveItems(Player player, List<ItemStack> items) {
        PlayerInventory inv = player.getInventory();
        for (ItemStack item : items) {
            HashMap<Integer, ItemStack> left = inv.addItem(item);
            left.values().forEach(remain -> player.getWorld().dropItemNaturally(player.getLocation(), remain));
        }
    }

    /**
     * Returns each player's own left-grid items to that player, then messages and closes the GUI
     * for whoever is online and removes the session. closing is set first for the same reason as
     * in completeTrade.
     */
    private void cancelTrade(TradeSession session, Component reason) {
        session.closing = true;

        refundPlayer(session.firstPlayer, session.firstInv);
        refundPlayer(session.secondPlayer, session.secondInv);

        if (session.firstPlayer.isOnline()) {
            session.firstPlayer.sendMessage(reason);
            session.firstPlayer.closeInventory();
        }
        if (session.secondPlayer.isOnline()) {
            session.secondPlayer.sendMessage(reason);
            session.secondPlayer.closeInventory();
        }

        clearSession(session);
    }

    /**
     * Collects clones of the non-air stacks in the player's left grid and hands them back through
     * giveItems, so leftovers are dropped as in a completed trade.
     */
    private void refundPlayer(Player player, Inventory gui) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : SELF_TRADE_SLOTS_LEFT) {
            ItemStack item = gui.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                items.add(item.clone());
            }
        }
        giveItems(player, items);
    }

    /**
     * Stops any running countdown and removes both UUID keys; request maps are left alone.
     */
    private void clearSession(TradeSession session) {
        if (session.countdownTaskId != -1) {
            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
        }
        sessions.remove(session.firstPlayer.getUniqueId());
        sessions.remove(session.secondPlayer.getUniqueId());
    }

    // ----------------------- Session Model -----------------------
    private static class TradeSession {
        /**
         * firstPlayer sees firstInv and secondPlayer sees secondInv; in each, the left grid holds
         * that player's own offer.
         */
        final Player firstPlayer;
        final Player secondPlayer;
        final Inventory firstInv;
        final Inventory secondInv;

        /**
         * Cleared by handleChange on any edit and flipped by handleAcceptToggle.
         */
        boolean firstAccepted = false;
        boolean secondAccepted = false;

        /**
         * Scheduler id of the running countdown, or -1 when none runs; countdownSeconds holds the
         * seconds left.
         */
        int countdownTaskId = -1;
        int countdownSeconds = 0;

        /**
         * Set once the session is completing or being cancelled, so close and drag events and the
         * countdown task leave it alone.
         */
        boolean closing = false;

        TradeSession(Player firstPlayer, Player secondPlayer, Inventory firstInv, Inventory secondInv) {
            this.firstPlayer = firstPlayer;
            this.secondPlayer = secondPlayer;
            this.firstInv = firstInv;
            this.secondInv = secondInv;
        }

        /**
         * Compares the inventory with the one this player is shown; a player outside the session
         * gets false.
         */
        boolean isOurInventory(Player player, Inventory inv) {
            if (player.equals(firstPlayer)) return inv.equals(firstInv);
            if (player.equals(secondPlayer)) return inv.equals(secondInv);
            return false;
        }

        /**
         * Callers pass whether the player is firstPlayer.
         */
        boolean isAccepted(boolean isFirst) {
            return isFirst ? firstAccepted : secondAccepted;
        }

        /**
         * Returns null for a player outside the session.
         */
        Player getOther(Player player) {
            if (player.equals(firstPlayer)) return secondPlayer;
            if (player.equals(secondPlayer)) return firstPlayer;
            return null;
        }
    }
}
