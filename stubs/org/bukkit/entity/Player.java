package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** Stand-in for the server API's Player: an online player that types commands through the server's dispatch. */
public class Player extends CommandSender {

    /**
     * Random at each start, unlike a player's fixed UUID on a server.
     */
    private final UUID uniqueId = UUID.randomUUID();

    public Player(String name, boolean op, Set<String> permissions) {
        super(name, op, permissions);
    }

    public UUID getUniqueId() { return uniqueId; }

    public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }
}
