/*
 * Each test builds a fresh Console over a new temporary plugins folder, which starts SimpleTrade,
 * then feeds it text lines as the console, an admin and players would type them: joins, commands,
 * item gifts, window clicks and drags, views, waits and stop. Everything the server prints,
 * including what each player is sent, goes into one byte buffer, and run returns only the part
 * printed by its own lines. Assertions look for substrings of that text, so a test fixes exact
 * message wording, window slot contents, and the order of any lines that are checked together
 * across a newline.
 */
package org.main.simpleTrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Drives SimpleTrade through the stand-in console, line by line as an admin and players would.
 */
class SimpleTradeTest {

    /**
     * JUnit gives each test its own empty folder, so config.yml is copied afresh and no state
     * carries over between tests; the plugin's files live in its SimpleTrade subfolder.
     */
    @TempDir
    File plugins;

    /**
     * Shared by every run call; it also holds what start printed until the first run resets it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Console console;

    @BeforeEach
    void start() throws Exception {
        // Autoflush keeps the buffer current after each println. Building the Console already
        // enables the plugin, which is why the first test can read the enable log before any run;
        // anEditedConfigIsUsedAtTheNextStart calls this again to restart on the same folder.
        console = new Console(plugins, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /**
     * Runs the lines and returns what they printed.
     */
    private String run(String... lines) {
        // Resetting first drops earlier output, so an assertLacks cannot be tripped by a message
        // from a previous run.
        out.reset();
        for (String line : lines) console.run(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void assertShows(String text, String... expected) {
        // The failure message is built only when an assertion fails, and it shows the whole
        // output; an expected string may contain a newline to check that two lines are printed one
        // right after the other.
        for (String line : expected) assertTrue(text.contains(line), () -> "no \"" + line + "\" in:\n" + text);
    }

    private static void assertLacks(String text, String... unexpected) {
        for (String line : unexpected) assertFalse(text.contains(line), () -> "\"" + line + "\" in:\n" + text);
    }

    /**
     * Alice and Bob trading, each with an offer in slot 10: Alice 5 diamonds, Bob 3 emeralds.
     */
    private void tradeWithOffers() {
        // Each player picks up the given stack with click 54 and puts it down in offer slot 10, so
        // both stacks end up in the window.
        run("join Alice", "join Bob", "Alice /trade Bob", "Bob /tradeaccept Alice",
                "give Alice DIAMOND 5", "Alice click 54", "Alice click 10",
                "give Bob EMERALD 3", "Bob click 54", "Bob click 10");
    }

    @Test
    void enableCopiesConfigRegistersCommandsAndLogs() {
        // Read before any run, so this is the output printed while start enabled the plugin.
        assertShows(out.toString(StandardCharsets.UTF_8), "[SimpleTrade] SimpleTrade enabled");
        assertTrue(new File(plugins, "SimpleTrade/config.yml").isFile());
        String text = run("console /trade Bob", "console /tradeaccept Bob", "console /tradedeny Bob",
                "console /tradecancel Bob", "console /tradeblock Bob", "console /tradetoggle");
        // Splitting with limit -1 keeps trailing empty pieces, so 7 pieces means exactly 6
        // matches, one for each of the six commands sent from the console.
        assertTrue(text.split("\\[CONSOLE] \\[Trade] Only players can use this command\\.", -1).length == 7, text);
    }

    @Test
    void requestAndAcceptOpenBothWindowsWithTheLayout() {
        String text = run("join Alice", "join Bob", "Alice /trade Bob");
        assertShows(text, "[Alice] [Trade] Trade request sent to Bob. It expires in 60 seconds.",
                "[Bob] [Trade] Alice wants to trade with you. [Accept]{/tradeaccept Alice} [Deny]{/tradedeny Alice}");
        text = run("Bob /tradeaccept Alice", "Alice view");
        assertShows(text, "[Alice] [Trade] Trade with Bob started.", "[Bob] [Trade] Trade with Alice started.",
                "[Alice] opened Trade: Alice <-> Bob\n[Bob] opened Trade: Bob <-> Alice",
                "window: 0 CYAN_STAINED_GLASS_PANE x1, 1 ", "2 PLAYER_HEAD x1 \"Alice\"", "6 PLAYER_HEAD x1 \"Bob\"",
                "13 PURPLE_STAINED_GLASS_PANE", "22 PURPLE_STAINED_GLASS_PANE", "31 PURPLE_STAINED_GLASS_PANE",
                "47 CYAN_STAINED_GLASS_PANE x1, 48 RED_STAINED_GLASS_PANE x1 \"Cancel\", "
                        + "49 WHITE_STAINED_GLASS_PANE x1 \"Change\", 50 GREEN_STAINED_GLASS_PANE x1 \"Accept\", 51 ");
        // Offer slot 10 and mirror slot 14 must still be empty when the trade opens.
        assertLacks(text, " 10 ", " 14 ");
    }

    @Test
    void requestExpiresAfterTheTimeoutAndANewOneReplacesTheOld() {
        // Alice's request to Carl is replaced by the one to Bob. After 59 seconds nothing has
        // expired; 2 more take it past the 60-second timeout, and Carl, whose request was
        // replaced, is never mentioned.
        String text = run("join Alice", "join Bob", "join Carl", "Alice /trade Carl", "Alice /trade Bob", "wait 59");
        assertLacks(text, "expired");
        text = run("wait 2");
        assertShows(text, "[Alice] [Trade] Your trade request to Bob expired.",
                "[Bob] [Trade] The trade request from Alice expired.");
        assertLacks(text, "Carl");
    }

    @Test
    void tradingBackStartsTheTradeAtOnce() {
        // A repeated request to the same player only sends the request again; it does not open a
        // trade.
        String text = run("join Alice", "join Bob", "Alice /trade Bob", "Alice /trade Bob");
        assertShows(text, "[Bob] [Trade] Alice wants to trade with you.");
        assertLacks(text, "opened");
        // When Bob answers with /trade Alice, the trade opens at once, so his following
        // /tradeaccept finds no request, and waiting 61 seconds shows that the request's timer was
        // stopped too.
        text = run("Bob /trade Alice", "Bob /tradeaccept Alice", "wait 61");
        assertShows(text, "[Bob] opened Trade: Bob <-> Alice", "[Alice] opened Trade: Alice <-> Bob",
                "[Bob] [Trade] You have no trade request from that player.");
        assertLacks(text, "wants to trade", "expired");
    }

    @Test
    void denyEndsTheRequestAndItsTimer() {
        // Waiting past the timeout checks that the deny also cancelled the timer.
        String text = run("join Alice", "join Bob", "Alice /trade Bob", "Bob /tradedeny Alice", "wait 61");
        assertShows(text, "[Bob] [Trade] You denied the trade request from Alice.",
                "[Alice] [Trade] Bob denied your trade request.");
        assertLacks(text, "expired");
    }

    @Test
    void cancelWithdrawsTheRequest() {
        // After the withdrawal, Bob's accept must find nothing to accept.
        String text = run("join Alice", "join Bob", "Alice /trade Bob", "Alice /tradecancel Bob", "Bob /tradeaccept Alice");
        assertShows(text, "[Alice] [Trade] You cancelled your trade request to Bob.",
                "[Bob] [Trade] Alice cancelled the trade request.",
                "[Bob] [Trade] You have no trade request from that player.");
    }

    @Test
    void blockTogglesRefusingThatPlayersRequests() {
        String text = run("join Alice", "join Bob", "Bob /tradeblock Alice", "Alice /trade Bob");
        assertShows(text, "[Bob] [Trade] You now block trade requests from Alice.",
                "[Alice] [Trade] That player blocked your trade requests.");
        // Running the same block command again lifts the block, so the second request goes
        // through.
        text = run("Bob /tradeblock Alice", "Alice /trade Bob");
        assertShows(text, "[Bob] [Trade] You no longer block trade requests from Alice.", "[Alice] [Trade] Trade request sent to Bob.");
    }

    @Test
    void toggleRefusesAllTrades() {
        // With his trades switched off, Bob is refused both as the target and as the sender.
        String text = run("join Alice", "join Bob", "Bob /tradetoggle", "Alice /trade Bob", "Bob /trade Alice");
        assertShows(text, "[Bob] [Trade] You now refuse all trades.",
                "[Alice] [Trade] That player does not accept trades.",
                "[Bob] [Trade] Your trades are switched off. Use /tradetoggle to allow them.");
        text = run("Bob /tradetoggle", "Alice /trade Bob");
        assertShows(text, "[Bob] [Trade] You accept trades again.", "[Alice] [Trade] Trade request sent to Bob.");
    }

    @Test
    void ownOfferShowsInThePartnersMirrorSlots() {
        tradeWithOffers();
        // Alice spreads 4 iron ingots over slots 11 and 12 with a drag, 2 each. Bob's window shows
        // the partner's offer 4 slots to the right of where it sits in the owner's window, so
        // Alice's 10, 11 and 12 appear as 14, 15 and 16, while Bob's own emeralds stay in 10.
        String text = run("give Alice IRON_INGOT 4", "Alice click 54", "Alice drag 11 12", "Bob view");
        assertShows(text, "10 EMERALD x3", "14 DIAMOND x5, 15 IRON_INGOT x2, 16 IRON_INGOT x2");
    }

    @Test
    void bothAcceptingCountsDownAndExchangesTheOffers() {
        // 2240 is 35 stacks of 64, which together with the diamonds fills the 36-slot inventory.
        // Once the diamonds are in the offer, the extra 64 cobblestone takes their slot, so Alice
        // has no room for Bob's 3 emeralds and they are dropped at her feet.
        run("join Alice", "join Bob", "Alice /trade Bob", "Bob /tradeaccept Alice",
                "give Alice DIAMOND 5", "give Alice COBBLESTONE 2240", "Alice click 54", "Alice click 10",
                "give Alice COBBLESTONE 64", "give Bob EMERALD 3", "Bob click 54", "Bob click 10");
        // Completion comes 5 seconds after both accept: after 4 the countdown shows 1, but nothing
        // has been exchanged yet.
        String text = run("Alice click 50", "Bob click 50", "wait 4");
        assertShows(text, "[Alice] [Trade] Both accepted. The trade completes in 5 seconds.",
                "[Bob] [Trade] Trade completes in 1...");
        assertLacks(text, "completed");
        // One more second completes the trade; Bob's window is closed afterwards, so his view
        // shows only his inventory, with the diamonds in slot 0.
        text = run("wait 1", "Bob view");
        assertShows(text, "[Alice] dropped 3 EMERALD", "[Alice] [Trade] Trade completed.", "[Bob] [Trade] Trade completed.",
                "[Bob] inventory: 0 DIAMOND x5\n");
        assertLacks(text, "[Bob] window");
    }

    @Test
    void changeResetsBothAcceptancesAndStopsTheCountdown() {
        tradeWithOffers();
        // Change (slot 49) is pressed after both accepted. Waiting 6 seconds, past the 5-second
        // countdown, must complete nothing, Bob's accept button shows unpressed again, and only
        // the other player, not Alice herself, is told.
        String text = run("Alice click 50", "Bob click 50", "Alice click 49", "wait 6", "Bob view");
        assertShows(text, "[Bob] [Trade] The other player changed the offer. Accept again.",
                "50 GREEN_STAINED_GLASS_PANE x1 \"Accept\"");
        assertLacks(text, "[Alice] [Trade] The other player", "Trade completes in", "Trade completed.");
    }

    @Test
    void cancelButtonClosingAndQuittingRefundBothOffers() {
        tradeWithOffers();
        // Slot 48 is the Cancel button; both offers return to slot 0 of their owners and both
        // windows close.
        String text = run("Alice click 48", "Alice view", "Bob view");
        assertShows(text, "[Alice] [Trade] Trade cancelled.", "[Bob] [Trade] Trade cancelled.",
                "[Alice] inventory: 0 DIAMOND x5\n", "[Bob] inventory: 0 EMERALD x3\n");
        assertLacks(text, "window:");

        // This time Bob's emeralds go into slot 19 instead of 10, and the trade ends with Bob
        // closing his window rather than pressing the button.
        run("Alice /trade Bob", "Bob /tradeaccept Alice", "Alice click 54", "Alice click 10", "Bob click 54", "Bob click 19");
        text = run("Bob close", "Alice view", "Bob view");
        assertShows(text, "[Alice] [Trade] Trade cancelled: a trade window was closed.",
                "[Bob] [Trade] Trade cancelled: a trade window was closed.",
                "[Alice] inventory: 0 DIAMOND x5\n", "[Bob] inventory: 0 EMERALD x3\n");

        // Bob still holds his emeralds on the cursor; quitting closes his window first, which
        // cancels the trade and returns Alice's diamonds.
        run("Alice /trade Bob", "Bob /tradeaccept Alice", "Alice click 54", "Alice click 10", "Bob click 54");
        text = run("quit Bob", "Alice view");
        assertShows(text, "[Bob] [Trade] Trade cancelled: a trade window was closed.",
                "[Alice] inventory: 0 DIAMOND x5\n");
    }

    @Test
    void stopRefundsOpenTradesAndCancelsRequestTimers() {
        tradeWithOffers();
        // Carl's pending request to Alice must not expire after the stop either, so stopping also
        // cancels request timers.
        String text = run("join Carl", "Carl /trade Alice", "stop", "wait 61", "Alice view");
        assertShows(text, "[Alice] [Trade] Trade cancelled: the server is stopping.",
                "[Bob] [Trade] Trade cancelled: the server is stopping.", "[SimpleTrade] SimpleTrade disabled",
                "[Alice] inventory: 0 DIAMOND x5\n");
        assertLacks(text, "expired");
    }

    @Test
    void anEditedConfigIsUsedAtTheNextStart() throws Exception {
        // Stopping disables the plugin before start builds a new Console on the same folder, and
        // that Console keeps the edited config.yml because the default is copied only when the
        // file is missing.
        run("stop");
        Path config = plugins.toPath().resolve("SimpleTrade/config.yml");
        // There are three edits: the timeout drops to 2 seconds, the request message loses its
        // colour tags but keeps the target placeholder, and the Cancel button names a material
        // that does not exist.
        Files.writeString(config, Files.readString(config)
                .replace("request_timeout_seconds: 60", "request_timeout_seconds: 2")
                .replace("Trade request sent to <yellow><target></yellow>.", "Asked <target>.")
                .replace("material: RED_STAINED_GLASS_PANE", "material: NO_SUCH_BLOCK"));
        start();
        String text = run("join Alice", "join Bob", "Alice /trade Bob", "wait 2");
        assertShows(text, "[Alice] [Trade] Asked Bob. It expires in 2 seconds.", "Your trade request to Bob expired.");
        text = run("Alice /trade Bob", "Bob /tradeaccept Alice", "Alice view");
        // The unknown material name falls back to the default, which the test expects to be the
        // red pane again.
        assertShows(text, "48 RED_STAINED_GLASS_PANE x1 \"Cancel\"");
    }

    @Test
    void tradeRefusals() {
        // Carl's request is refused because Alice is already trading with Bob, and Alice hears
        // nothing from Carl.
        String text = run("join Alice", "join Bob", "join Carl", "Alice /trade", "Alice /trade Zed", "Alice /trade Alice",
                "Alice /trade Bob", "Bob /tradeaccept Alice", "Carl /trade Alice");
        assertShows(text, "[Alice] [Trade] Usage: /trade <player>", "[Alice] [Trade] That player was not found.",
                "[Alice] [Trade] You cannot trade with yourself.", "[Carl] [Trade] You or that player are already trading.");
        assertLacks(text, "[Alice] [Trade] Carl");
    }

    @Test
    void acceptRefusals() {
        // Each refusal is set up and then undone before the next, so each accept fails for one
        // reason only: no argument, an unknown name, no request from Carl, Bob blocking Alice,
        // Alice blocking Bob, Alice switched off, and Bob switched off. Alice's request outlasts
        // all of them, and the run ends with Bob's trades off.
        String text = run("join Alice", "join Bob", "join Carl", "Alice /trade Bob", "Bob /tradeaccept", "Bob /tradeaccept Zed",
                "Bob /tradeaccept Carl", "Bob /tradeblock Alice", "Bob /tradeaccept Alice", "Bob /tradeblock Alice",
                "Alice /tradeblock Bob", "Bob /tradeaccept Alice", "Alice /tradeblock Bob", "Alice /tradetoggle",
                "Bob /tradeaccept Alice", "Bob /tradetoggle", "Alice /tradetoggle", "Bob /tradeaccept Alice");
        assertShows(text, "[Bob] [Trade] Usage: /tradeaccept <player>", "[Bob] [Trade] That player is not online.",
                "[Bob] [Trade] You have no trade request from that player.",
                "[Bob] [Trade] You blocked that player. Use /tradeblock to unblock.",
                "[Bob] [Trade] That player blocked your trade requests.",
                "[Bob] [Trade] That player does not accept trades.",
                "[Bob] [Trade] Your trades are switched off.");
        assertLacks(text, "opened");
        // Bob switches trades back on and takes Carl's request, so Alice's request, still pending,
        // is refused because Bob is now trading.
        text = run("Bob /tradetoggle", "Carl /trade Bob", "Bob /tradeaccept Carl", "Bob /tradeaccept Alice");
        assertShows(text, "[Bob] opened Trade: Bob <-> Carl", "[Bob] [Trade] You or that player are already trading.");
    }

    @Test
    void denyCancelAndBlockRefusals() {
        // Alice /tradedeny Bob fails because the request went the other way, and Bob /tradecancel
        // Alice fails because Bob sent no request.
        String text = run("join Alice", "join Bob", "Alice /trade Bob",
                "Bob /tradedeny", "Bob /tradedeny Zed", "Alice /tradedeny Bob",
                "Alice /tradecancel", "Alice /tradecancel Zed", "Bob /tradecancel Alice",
                "Bob /tradeblock", "Bob /tradeblock Zed", "Bob /tradeblock Bob");
        assertShows(text, "[Bob] [Trade] Usage: /tradedeny <player>", "[Alice] [Trade] You have no trade request from that player.",
                "[Alice] [Trade] Usage: /tradecancel <player>", "[Alice] [Trade] That player is not online.",
                "[Bob] [Trade] You have no pending trade request to that player.",
                "[Bob] [Trade] Usage: /tradeblock <player>", "[Bob] [Trade] You cannot block yourself.");
        // Four pieces means three matches, one each for Zed in /tradedeny, /tradecancel and
        // /tradeblock.
        assertTrue(text.split("That player is not online", -1).length == 4, text);
        assertLacks(text, "denied", "cancelled", "now block");
    }

    @Test
    void windowRefusesEditsOutsideTheOwnOfferAndAfterAccepting() {
        // Alice ends up holding all 10 diamonds on her cursor.
        run("join Alice", "join Bob", "Alice /trade Bob", "Bob /tradeaccept Alice", "give Alice DIAMOND 10", "Alice click 54");
        // Clicking the partner's slot 14 or the frame slot 4, and a drag that touches 14, must
        // change nothing; the click on 10 then places the stack. While Alice holds one more
        // diamond, a shift-click into the window and a double-click that would gather from it must
        // both leave the window unchanged.
        String text = run("Alice click 14", "Alice click 4", "Alice drag 10 14", "Alice click 10",
                "give Alice DIAMOND 1", "Alice click 54 shift", "Alice click 54", "Alice click 54 double", "Alice view");
        // Slot 10 holds exactly 10 and the next filled slot is 13, so nothing reached 11 or 12;
        // the extra diamond is still on the cursor.
        assertShows(text, "window: 0 CYAN_STAINED_GLASS_PANE x1, 1 ", "4 CYAN_STAINED_GLASS_PANE x1, 5 ",
                "10 DIAMOND x10, 13 PURPLE_STAINED_GLASS_PANE x1, 17 ", "[Alice] cursor: DIAMOND x1\n");
        text = run("Alice click 50", "Alice click 10", "Alice drag 11", "Alice view", "Bob view");
        // Three pieces means the refusal was sent twice, once for the click on 10 and once for the
        // drag onto 11.
        assertTrue(text.split("You accepted. Press Change before editing your offer.", -1).length == 3, text);
        // Bob's mirror slot 14 still shows the 10 diamonds.
        assertShows(text, "10 DIAMOND x10, 13 ", "[Alice] cursor: DIAMOND x1\n", "14 DIAMOND x10, 17 ");
    }
}
