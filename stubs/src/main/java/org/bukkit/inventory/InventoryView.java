/* Stand-in for the Paper server API: an open menu (top) above the player's inventory (bottom). */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public Component title() {
        return top.title;
    }

    /** Raw slots below the top's size are the top's; raw slot size + i is the player's slot i. */
    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : getBottomInventory().getItem(rawSlot - top.getSize());
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) {
            top.setItem(rawSlot, item);
        } else {
            getBottomInventory().setItem(rawSlot - top.getSize(), item);
        }
    }
}
