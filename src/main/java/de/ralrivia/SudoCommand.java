/*
 * Handles /sudo <player> <command...>. After permission, console, self, operator, blacklist and
 * cooldown checks, it makes the online target player run the joined command, then notifies and
 * logs. commandMap is filled from commands.yml by loadCommands at construction and on /sudo
 * reload. It drives tab completion: the second word suggests configured names not on the
 * blacklist, and the third suggests player names or game modes according to that entry's args
 * type. Cooldown timestamps live in two in-memory maps keyed by sender UUID, and reload leaves
 * them untouched. isBlocked is shared by execution and completion, so both apply the same
 * matching.
 */
package de.ralrivia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * /sudo <spieler> <befehl> — führt einen Befehl stellvertretend aus.
 *
 * Features:
 *   • Tab-Completion passt Argumenttyp an (commands.yml)
 *   • /sudo reload — lädt config.yml + commands.yml neu
 *   • Cooldown-System (globaler Cooldown ODER pro Ziel-Spieler)
 */
public class SudoCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of config values, messages, logger and log writer; after reloadConfig on it, every
     * later check reads the new values.
     */
    private final RalriVia plugin;

    // Befehlsname → Argumenttyp (z. B. "player", "gamemode")
    private final Map<String, String> commandMap = new LinkedHashMap<>();

    // Cooldown-Tracking: senderId → (targetId → letzter Sudo-Zeitpunkt in ms)
    private final Map<UUID, Map<UUID, Long>> cooldownPerTarget = new HashMap<>();
    // Globaler Cooldown: senderId → letzter Sudo-Zeitpunkt in ms
    private final Map<UUID, Long> cooldownGlobal = new HashMap<>();
    // Führender Slash und Namespace eines Befehls ("/op", "minecraft:op"), für den Blacklist-Vergleich
    private static final String COMMAND_PREFIX = "^/?([^:]*:)?";

    public SudoCommand(RalriVia plugin) {
        this.plugin = plugin;
        loadCommands();
    }

    // ── commands.yml einlesen ──────────────────────────────────────────────────

    public void loadCommands() {
        // Cleared first so a reload drops commands removed from the file; if the file is missing
        // the map stays empty and completion offers no command names.
        commandMap.clear();
        File file = new File(plugin.getDataFolder(), "commands.yml");
        if (!file.exists()) {
            plugin.getLogger().warning("commands.yml nicht gefunden!");
            return;
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // Each list entry is a map with a name and an optional args type; a duplicate name keeps
        // its first position in the LinkedHashMap but takes the later args.
        for (Map<?, ?> entry : cfg.getMapList("commands")) {
            String name = (String) entry.get("name");
            String args = entry.containsKey("args") ? (String) entry.get("args") : "";
            // Names and args are stored lowercase, so lookups with lowercased input match whatever
            // case commands.yml uses.
            if (name != null && !name.isBlank())
                commandMap.put(name.toLowerCase(), args == null ? "" : args.toLowerCase());
        }
        plugin.getLogger().info(commandMap.size() + " Befehle aus commands.yml geladen.");
    }

    // ── Befehlsausführung ──────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // /sudo reload
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Unlike execution, reload requires ralrivia.use from consoles too.
            if (!sender.hasPermission("ralrivia.use")) {
                sender.sendMessage(plugin.msg("no-permission"));
                return true;
            }
            // Order matters: the config comes first so openLogFile sees the new log-to-file flag,
            // then the log file is reopened, then commands.yml is read.
            plugin.reloadConfig();
            plugin.openLogFile();
            loadCommands();
            sender.sendMessage(plugin.msg("reload-success"));
            return true;
        }

        // At least a target and a command word are needed; a lone word other than reload ends
        // here.
        if (args.length < 2) {
            sender.sendMessage(plugin.msg("usage"));
            return true;
        }

        boolean isConsole = !(sender instanceof Player);

        // Rechte prüfen
        if (isConsole) {
            // Console senders skip the permission node and are governed only by
            // security.allow-console, which defaults to true.
            if (!plugin.getConfig().getBoolean("security.allow-console", true)) {
                sender.sendMessage(plugin.msg("no-permission"));
                return true;
            }
        } else {
            if (!sender.hasPermission("ralrivia.use")) {
                sender.sendMessage(plugin.msg("no-permission"));
                return true;
            }
        }

        // Bukkit.getPlayer resolves online players only, so an offline name ends with
        // player-not-found.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.msg("player-not-found", "{player}", args[0]));
            return true;
        }

        // Selbst-Sudo
        if (!isConsole) {
            // The cast to Player is valid here only because isConsole is false.
            boolean isSelf = target.getUniqueId().equals(((Player) sender).getUniqueId());
            if (isSelf && !plugin.getConfig().getBoolean("security.allow-self-sudo", false)) {
                sender.sendMessage(plugin.msg("self-sudo-denied"));
                return true;
            }
        }

        // OP-Sudo
        if (!isConsole
                && !plugin.getConfig().getBoolean("security.allow-sudo-on-op", false)
                && target.isOp() && !sender.isOp()) {
            // Reached only when a non-operator player targets an operator and allow-sudo-on-op is
            // false; consoles and operators pass.
            sender.sendMessage(plugin.msg("op-sudo-denied"));
            return true;
        }

        // Blacklist
        List<String> blocked = plugin.getConfig().getStringList("security.blocked-commands");
        // Only the first word of the command is compared, ignoring case, a leading slash and a
        // namespace ("/op", "minecraft:op"). Later arguments never affect the match.
        if (isBlocked(blocked, args[1])) {
            sender.sendMessage(plugin.msg("command-blocked"));
            return true;
        }

        // ── Cooldown ──────────────────────────────────────────────────────────
        if (!isConsole) {
            Player senderPlayer = (Player) sender;
            String bypassPerm  = plugin.getConfig().getString("cooldown.bypass-permission", "ralrivia.cooldown.bypass");
            // A value of 0 or below disables the cooldown entirely.
            int cooldownSecs   = plugin.getConfig().getInt("cooldown.seconds", 0);
            boolean perTarget  = plugin.getConfig().getBoolean("cooldown.per-target", false);

            if (cooldownSecs > 0 && !senderPlayer.hasPermission(bypassPerm)) {
                long now = System.currentTimeMillis();
                // A sender with no recorded use keeps last at 0, so the difference is huge and the
                // check passes.
                long last = 0;

                if (perTarget) {
                    // computeIfAbsent creates the sender's inner map on the first lookup.
                    last = cooldownPerTarget
                        .computeIfAbsent(senderPlayer.getUniqueId(), k -> new HashMap<>())
                        .getOrDefault(target.getUniqueId(), 0L);
                } else {
                    last = cooldownGlobal.getOrDefault(senderPlayer.getUniqueId(), 0L);
                }

                // Whole seconds, rounded down: with cooldownSecs 10 and 3500 ms since the last
                // use, diff is 3 and the message reports 7 seconds remaining.
                long diff = (now - last) / 1000;
                // A rejected attempt returns before the timestamp update below, so it does not
                // restart the wait.
                if (diff < cooldownSecs) {
                    long remaining = cooldownSecs - diff;
                    sender.sendMessage(plugin.msg("cooldown-active", "{seconds}", String.valueOf(remaining)));
                    return true;
                }

                // Cooldown aktualisieren
                if (perTarget)
                    cooldownPerTarget.computeIfAbsent(senderPlayer.getUniqueId(), k -> new HashMap<>())
                        .put(target.getUniqueId(), now);
                else
                    cooldownGlobal.put(senderPlayer.getUniqueId(), now);
            }
        }
        // ─────────────────────────────────────────────────────────────────────

        // Befehl zusammensetzen & ausführen
        StringBuilder fullCommand = new StringBuilder(args[1]);
        // Everything after the player name is rejoined with single spaces: args [Alex, gamemode,
        // creative] give "gamemode creative".
        for (int i = 2; i < args.length; i++) fullCommand.append(" ").append(args[i]);
        String commandToRun = fullCommand.toString();

        // The command runs as the target player, so the target's own permissions decide whether it
        // succeeds; the notifications below follow whatever the outcome.
        target.performCommand(commandToRun);

        if (plugin.getConfig().getBoolean("notifications.notify-sender", true))
            sender.sendMessage(plugin.msg("success", "{cmd}", commandToRun, "{player}", target.getName()));

        if (plugin.getConfig().getBoolean("notifications.notify-target", false)) {
            // Sent without the messages prefix, unlike the msg-based replies.
            String notifyMsg = RalriVia.colorize(
                plugin.getConfig().getString("notifications.notify-message",
                    "&eEin Admin hat einen Befehl als du ausgeführt."));
            target.sendMessage(notifyMsg);
        }

        // One entry feeds both console and file; writeLog adds the timestamp and does nothing
        // while no file writer is open.
        String logEntry = sender.getName() + " -> /" + commandToRun + " als " + target.getName();
        if (plugin.getConfig().getBoolean("notifications.log-to-console", true))
            plugin.getLogger().info(logEntry);
        if (plugin.getConfig().getBoolean("notifications.log-to-file", false))
            plugin.writeLog(logEntry);

        return true;
    }

    /** Steht der Befehl (ohne Slash und Namespace) in der Blacklist? */
    private static boolean isBlocked(List<String> blocked, String command) {
        // COMMAND_PREFIX strips an optional leading slash and one namespace, so "/minecraft:op"
        // and "op" both reduce to "op". Blacklist entries are reduced the same way before a
        // case-insensitive equality check.
        String baseCommand = command.replaceFirst(COMMAND_PREFIX, "");
        return blocked.stream().anyMatch(b -> b.replaceFirst(COMMAND_PREFIX, "").equalsIgnoreCase(baseCommand));
    }

    // ── Tab-Completion ─────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        boolean isConsole = !(sender instanceof Player);
        // Players without ralrivia.use get no suggestions; consoles skip this check.
        if (!isConsole && !sender.hasPermission("ralrivia.use"))
            return new ArrayList<>();

        // args holds the words typed so far, the last one possibly partial; each branch filters by
        // a case-insensitive prefix match on that last word.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }

        if (args.length == 2) {
            List<String> blocked = plugin.getConfig().getStringList("security.blocked-commands");
            // Suggestions follow commands.yml order and hide blacklisted names; typing a
            // blacklisted name by hand is still rejected in onCommand.
            return commandMap.keySet().stream()
                .filter(c -> c.startsWith(args[1].toLowerCase()))
                .filter(c -> !isBlocked(blocked, c))
                .collect(Collectors.toList());
        }

        if (args.length == 3) {
            // The lookup uses the exact lowercased word, so a typed slash or namespace finds no
            // args type and yields no suggestions.
            String argType = commandMap.getOrDefault(args[1].toLowerCase(), "");
            if (argType.equals("player")) {
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
            }
            if (argType.equals("gamemode")) {
                // These game modes are fixed here, not read from commands.yml.
                return Arrays.asList("survival", "creative", "adventure", "spectator").stream()
                    .filter(m -> m.startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
            }
        }

        // Covers unknown args types and any fourth or later argument.
        return new ArrayList<>();
    }
}
