package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Minecraft server and its Bukkit API (no server is served here). It loads the
 * plug-in as a server does, holds the online players named on start and takes typed lines:
 * "sudo Bob spawn" from the console, "Alice: /sudo Bob spawn" from a player, "Alice: ?sudo B" for
 * tab completion. Output goes to standard output.
 */
public final class Bukkit {

    private static final CommandSender CONSOLE = new CommandSender("CONSOLE", true, Set.of());
    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static Logger serverLogger;
    private static JavaPlugin plugin;

    /** Arguments: the online players, each as name:op or name:permission,... ; then one typed line a line. */
    public static void main(String[] args) throws Exception {
        start(new File("."), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) type(line);
        plugin.onDisable();
    }

    /** Starts the server in the given folder with these players online and enables the plug-in. */
    public static JavaPlugin start(File folder, String... onlinePlayers) throws ReflectiveOperationException {
        players.clear();
        for (String spec : onlinePlayers) {
            List<String> parts = Arrays.asList(spec.split("[:,]"));
            Player player = new Player(parts.get(0), parts.contains("op"), Set.copyOf(parts.subList(1, parts.size())));
            players.put(player.getName().toLowerCase(), player);
        }
        serverLogger = logger("Server");
        plugin = JavaPlugin.load(folder);
        return plugin;
    }

    /** One typed line, from the console or from "Name: ". A leading "?" asks for tab completion. */
    public static void type(String line) {
        int colon = line.indexOf(": ");
        Player player = colon > 0 ? getPlayer(line.substring(0, colon)) : null;
        CommandSender sender = player == null ? CONSOLE : player;
        String typed = player == null ? line : line.substring(colon + 2);
        if (typed.startsWith("?")) {
            String[] words = typed.substring(1).split(" ", -1);
            Command command = plugin.getCommand(words[0].toLowerCase());
            if (command != null)
                System.out.println("Tab: " + command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
        } else {
            dispatchCommand(sender, typed.startsWith("/") ? typed.substring(1) : typed);
        }
    }

    /** A command of the plug-in runs its executor; any other is only logged, as a server logs it. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            serverLogger.info(sender.getName() + " issued server command: /" + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Only an exact name, ignoring case, is found here; Bukkit's getPlayer also accepts a name
     * prefix.
     */
    public static Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    public static Collection<Player> getOnlinePlayers() { return players.values(); }

    /** A logger that prints "LEVEL [name] message" to standard output. */
    public static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                System.out.println(record.getLevel() + " [" + name + "] " + record.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
