/* Stand-in for the Paper server API: who can send commands and receive messages. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String permission);
}
