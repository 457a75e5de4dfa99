/* Stand-in for the Paper server API: a player's 36 slots; the main hand holds slot 0. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private static final int HELD_SLOT = 0;

    public PlayerInventory(Player player) {
        super(null, 36, Component.text(player.getName()));
    }

    /** The held stack itself, or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(HELD_SLOT);
        return held == null ? ItemStack.of(Material.AIR) : held;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(HELD_SLOT, item);
    }
}
