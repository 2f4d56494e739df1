package org.bukkit.command;

import java.util.List;

/** Stand-in for the server API's plug-in command: a command of plugin.yml with its executor and tab completer. */
public class Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    /**
     * Unlike Bukkit, there is no permission check and no usage message on false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
