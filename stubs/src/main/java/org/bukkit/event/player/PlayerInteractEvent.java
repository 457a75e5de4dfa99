/* Stand-in for the Paper server API: a player left- or right-clicks a block with one hand. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Unlike Paper, this stub has no item, no block face and no separate use-block or use-item
 * results.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, Block clicked, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clicked = clicked;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
