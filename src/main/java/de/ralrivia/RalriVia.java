/*
 * Bukkit plugin entry point that prepares config.yml and commands.yml, then registers one
 * SudoCommand instance as both executor and tab completer for "sudo". It owns the optional
 * append-mode sudo.log writer, which openLogFile opens and the reload path calls it again, so the
 * writer can be swapped while the plugin runs; it is closed on disable. The msg helpers build
 * prefixed, colour-translated chat lines from messages.* keys, and SudoCommand reuses colorize.
 */
package de.ralrivia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * RalriVia
 * Befehle in commands.yml | Cooldown | /sudo reload | Config-Nachrichten
 */
public class RalriVia extends JavaPlugin {

    // Log-Datei, bleibt zwischen Schreibvorgängen offen
    private PrintWriter logWriter;
    /**
     * Timestamp for each log line: year first, 24-hour clock, with seconds.
     */
    private static final DateTimeFormatter LOG_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onEnable() {
        // Must run before openLogFile, which reads notifications.log-to-file from this config.
        saveDefaultConfig();

        // commands.yml beim ersten Start kopieren
        if (!new File(getDataFolder(), "commands.yml").exists())
            saveResource("commands.yml", false);

        openLogFile();

        SudoCommand sudoCommand = new SudoCommand(this);
        getCommand("sudo").setExecutor(sudoCommand);
        getCommand("sudo").setTabCompleter(sudoCommand);

        getLogger().info("RalriVia aktiviert!");
    }

    @Override
    public void onDisable() {
        // The writer is null when file logging is disabled or the file could not be opened.
        if (logWriter != null) logWriter.close();
        getLogger().info("RalriVia deaktiviert!");
    }

    // ── Log-Datei ──────────────────────────────────────────────────────────────

    /** Öffnet (oder neu öffnet nach Reload) die Log-Datei. */
    public void openLogFile() {
        // Erst alte Datei schließen
        if (logWriter != null) { logWriter.close(); logWriter = null; }

        // When file logging is off the writer stays null, which turns writeLog into a no-op.
        if (!getConfig().getBoolean("notifications.log-to-file", false)) return;

        try {
            File logFile = new File(getDataFolder(), "sudo.log");
            // Append mode keeps earlier entries across restarts and reloads, and autoflush on
            // println gets each entry written without waiting for close.
            logWriter = new PrintWriter(new FileWriter(logFile, true), true); // true = autoflush
        } catch (IOException e) {
            getLogger().warning("Konnte sudo.log nicht öffnen: " + e.getMessage());
        }
    }

    /** Schreibt einen Eintrag in die Log-Datei mit Zeitstempel. */
    public void writeLog(String entry) {
        if (logWriter == null) return;
        logWriter.println("[" + LocalDateTime.now().format(LOG_FORMAT) + "] " + entry);
    }

    // ── Hilfsmethoden ──────────────────────────────────────────────────────────

    /** Nachricht mit Prefix, Farben übersetzt. */
    public String msg(String key) {
        String prefix = colorize(getConfig().getString("messages.prefix", "&8[&cSudo&8] &r"));
        // A missing key yields a visible red placeholder naming the key instead of null.
        String message = colorize(getConfig().getString("messages." + key, "&c[" + key + " fehlt in config.yml]"));
        return prefix + message;
    }

    /** Nachricht mit Platzhaltern. */
    public String msg(String key, String... replacements) {
        String m = msg(key);
        // Replacements are read as placeholder/value pairs, and i + 1 < length drops an unpaired
        // last element, so three arguments apply one replacement.
        for (int i = 0; i + 1 < replacements.length; i += 2)
            m = m.replace(replacements[i], replacements[i + 1]);
        return m;
    }

    /**
     * Turns & codes into Bukkit colour codes, so "&cText" shows as red text.
     */
    public static String colorize(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
