/* Stand-in for the Paper server API: who sent a command and who it runs as. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public final class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }

    /** The sender when it is an entity (a player), else null, as for the console. */
    public Entity getExecutor() {
        return sender instanceof Entity entity ? entity : null;
    }
}
