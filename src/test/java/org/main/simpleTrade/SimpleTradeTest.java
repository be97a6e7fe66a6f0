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

    @TempDir
    File plugins;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Console console;

    @BeforeEach
    void start() throws Exception {
        console = new Console(plugins, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /**
     * Runs the lines and returns what they printed.
     */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) console.run(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void assertShows(String text, String... expected) {
        for (String line : expected) assertTrue(text.contains(line), () -> "no \"" + line + "\" in:\n" + text);
    }

    private static void assertLacks(String text, String... unexpected) {
        for (String line : unexpected) assertFalse(text.contains(line), () -> "\"" + line + "\" in:\n" + text);
    }

    @Test
    void enableCopiesConfigRegistersCommandsAndLogs() {
        assertShows(out.toString(StandardCharsets.UTF_8), "[SimpleTrade] SimpleTrade enabled");
        assertTrue(new File(plugins, "SimpleTrade/config.yml").isFile());
        String text = run("console /trade Bob", "console /tradeaccept Bob", "console /tradedeny Bob",
                "console /tradecancel Bob", "console /tradeblock Bob", "console /tradetoggle");
        assertTrue(text.split("\\[CONSOLE] \\[Trade] Only players can use this command\\.", -1).length == 7, text);
    }

    @Test
    void tradingBackStartsTheTradeAtOnce() {
        String text = run("join Alice", "join Bob", "Alice /trade Bob", "Alice /trade Bob");
        assertShows(text, "[Bob] [Trade] Alice wants to trade with you.");
        assertLacks(text, "opened");
        text = run("Bob /trade Alice", "Bob /tradeaccept Alice", "wait 61");
        assertShows(text, "[Bob] opened Trade: Bob <-> Alice", "[Alice] opened Trade: Alice <-> Bob",
                "[Bob] [Trade] You have no trade request from that player.");
        assertLacks(text, "wants to trade", "expired");
    }

}
