package org.bukkit.command;

import java.util.Set;

/** Stand-in for the server API's CommandSender: the console, or the base of a player. */
public class CommandSender {

    private final String name;
    private final boolean op;
    private final Set<String> permissions;

    public CommandSender(String name, boolean op, Set<String> permissions) {
        this.name = name;
        this.op = op;
        this.permissions = permissions;
    }

    public String getName() { return name; }

    public boolean isOp() { return op; }

    /** The permissions of plugin.yml default to op, so an op holds them all. */
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    /** What is sent to a sender is printed with its name. */
    public void sendMessage(String message) { System.out.println("An " + name + ": " + message); }
}
