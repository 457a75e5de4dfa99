/* Stand-in for the Paper server API: a chat message a player sends. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }
}
