/*
 * Drives the plug-in end to end through the stub server. Each test gets a fresh temporary server
 * folder, and start() enables the plug-in there, which writes its default files under
 * plugins/RalriVia. Console lines are typed bare, player lines as "Name: /cmd", and a "?" prefix
 * asks for tab completion. Each check reads what was printed to standard output meanwhile.
 * Settings change by literal text replacement in config.yml followed by a console reload.
 */
package de.ralrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the stand-in server loads it, with commands typed by the console and by players. */
class SudoCommandTest {

    /**
     * Each entry is a name, then op or permissions after colons, so Bob holds only ralrivia.use
     * while Carl and Dave hold nothing.
     */
    private static final String[] PLAYERS = { "Alice:op", "Bob:ralrivia.use", "Carl", "Dave", "Eve:op" };
    /**
     * Kept so restoreOut can put the real stream back after each test swaps in the capture.
     */
    private static final PrintStream STDOUT = System.out;

    /**
     * JUnit gives each test its own directory, so files written by one test never reach another.
     */
    @TempDir Path server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Path folder;

    @BeforeEach
    void start() throws Exception {
        // Must come before start, or the enable message checked by the first test would not be
        // captured.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        folder = server.resolve("plugins/RalriVia");
        Bukkit.start(server.toFile(), PLAYERS);
    }

    @AfterEach
    void restoreOut() { System.setOut(STDOUT); }

    /** Types the lines and returns what the server printed meanwhile. */
    private String type(String... lines) {
        // Drops earlier output, so the result holds only what these lines printed.
        out.reset();
        for (String line : lines) Bukkit.type(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Changes a setting in config.yml, then reloads it as the console. */
    private String config(String from, String to) throws Exception {
        Path file = folder.resolve("config.yml");
        // The replacement is literal, so a from text that is not in the file leaves the file and
        // the setting unchanged.
        Files.writeString(file, Files.readString(file).replace(from, to));
        return type("sudo reload");
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    void enableCopiesDefaultsKeepsExistingAndDisables() throws Exception {
        // Nothing has reset the capture yet, so it still holds the output of the start in start().
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("RalriVia aktiviert!"));
        assertTrue(Files.readString(folder.resolve("commands.yml")).contains("gamemode"));
        // A second start must keep this file, which lacks most keys, because existing files are
        // not overwritten.
        Files.writeString(folder.resolve("config.yml"), "messages:\n  usage: eigen\n");
        var plugin = Bukkit.start(server.toFile(), PLAYERS);
        assertEquals("messages:\n  usage: eigen\n", Files.readString(folder.resolve("config.yml")));
        assertTrue(type("sudo").contains("eigen"));
        // A message key missing from config.yml shows a placeholder naming the key instead of a
        // default text.
        assertTrue(type("sudo Zoe spawn").contains("§c[player-not-found fehlt in config.yml]"));
        plugin.onDisable();
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("RalriVia deaktiviert!"));
    }

    @Test
    void sudoFromConsoleAndPlayer() throws Exception {
        String console = type("sudo bob gamemode creative");
        // gamemode is no plug-in command, so the stub server only logs it under the performing
        // player; the lower-case "bob" still finds Bob.
        assertTrue(console.contains("[Server] Bob issued server command: /gamemode creative"));
        assertTrue(console.contains("An CONSOLE: §8[§cSudo§8] §r§a/gamemode creative wurde als Bob ausgeführt."));
        assertTrue(console.contains("[RalriVia] CONSOLE -> /gamemode creative als Bob"));
        // notify-target is false by default, so the target gets no message.
        assertFalse(console.contains("An Bob"));
        config("notify-target: false", "notify-target: true");
        String player = type("Alice: /sudo Bob spawn");
        assertTrue(player.contains("Bob issued server command: /spawn"));
        assertTrue(player.contains("An Bob: §eEin Admin hat einen Befehl als du ausgeführt."));
        assertTrue(player.contains("Alice -> /spawn als Bob"));
    }

    @Test
    void refusalsPerformNothing() throws Exception {
        // The loop below only checks that each refusal text appears somewhere, not which typed
        // line produced it.
        String refused = type("sudo Bob", "Carl: /sudo Bob spawn", "sudo Zoe spawn", "Bob: /sudo bob spawn",
                "Bob: /sudo Alice spawn", "sudo Bob OP Carl",
                "Bob: /sudo Carl minecraft:op Carl", "Bob: /sudo Carl /op Carl");
        for (String message : List.of("Benutzung: /sudo", "Dazu hast du keine Rechte.", "Spieler Zoe ist nicht online.",
                "nicht auf dich selbst", "keine Befehle als OP", "Dieser Befehl ist gesperrt."))
            assertTrue(refused.contains(message), message);
        config("allow-console: true", "allow-console: false");
        refused += type("sudo Bob spawn");
        // endsWith proves the console refusal is the last output, after allow-console was turned
        // off.
        assertTrue(refused.endsWith("An CONSOLE: §8[§cSudo§8] §r§cDazu hast du keine Rechte.\n"));
        assertFalse(refused.contains("issued server command"));
    }

    @Test
    void cooldownGlobalPerTargetAndBypass() throws Exception {
        config("seconds: 0", "seconds: 60");
        assertTrue(type("Bob: /sudo Carl spawn").contains("Bob -> /spawn als Carl"));
        // The cooldown is per sender here, so Bob waits even for another target; the full 60 shows
        // the check ran within the same second.
        assertTrue(type("Bob: /sudo Dave spawn").contains("Bitte warte noch 60 Sekunden."));
        String free = type("sudo Carl spawn", "sudo Carl spawn", "Alice: /sudo Eve spawn", "Alice: /sudo Eve spawn");
        // Four occurrences split into five pieces, since text always follows each occurrence.
        assertEquals(4, free.split("issued server command").length - 1);
        config("per-target: false", "per-target: true");
        // After the switch to per-target, Dave and then Carl each pass once, and only the repeat
        // on Carl waits.
        assertTrue(type("Bob: /sudo Dave spawn").contains("Bob -> /spawn als Dave"));
        assertTrue(type("Bob: /sudo Carl spawn").contains("Bob -> /spawn als Carl"));
        assertTrue(type("Bob: /sudo Carl spawn").contains("Bitte warte noch"));
    }

    @Test
    void reloadNeedsPermissionAndReadsBothFiles() throws Exception {
        // Written before the reload, so the completion at the next check still lists the old
        // commands.
        Files.writeString(folder.resolve("commands.yml"), "commands:\n  - name: kit\n");
        assertTrue(type("Carl: /sudo reload").contains("Dazu hast du keine Rechte."));
        // The trailing space yields an empty last argument, which asks for the command word.
        assertTrue(type("Bob: ?sudo Bob ").contains("Tab: [spawn"));
        assertTrue(config("neu geladen", "frisch geladen").contains("frisch geladen"));
        assertTrue(type("Bob: ?sudo Bob ").contains("Tab: [kit]"));
    }

    @Test
    void tabCompletion() {
        assertEquals("Tab: [Bob]\n", type("Alice: ?sudo b"));
        assertEquals("Tab: [spawn, home, gamemode, tpa, msg]\n", type("Alice: ?sudo Bob "));
        // Typed from the console; the upper-case S still matches both modes.
        assertEquals("Tab: [survival, spectator]\n", type("?sudo Bob gamemode S"));
        assertEquals("Tab: [Carl]\n", type("Alice: ?sudo Bob tpa c"));
        // spawn offers nothing after it.
        assertEquals("Tab: []\n", type("Alice: ?sudo Bob spawn "));
        // Carl lacks the permission, so nothing is offered.
        assertEquals("Tab: []\n", type("Carl: ?sudo "));
    }

    @Test
    void fileLog() throws Exception {
        config("log-to-file: false", "log-to-file: true");
        type("Alice: /sudo Bob spawn");
        config("log-to-file: true", "log-to-file: false");
        type("sudo Bob home");
        List<String> log = Files.readAllLines(folder.resolve("sudo.log"));
        // Only the command typed while logging was on is written.
        assertEquals(1, log.size());
        assertTrue(log.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Alice -> /spawn als Bob"), log.get(0));
    }
}
