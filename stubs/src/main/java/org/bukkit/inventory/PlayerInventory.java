/* Stand-in for the Paper server API: a player's 36 slots, slot 0 to 8 being the hotbar. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(Player player) {
        super(null, 36, Component.text(player.getName()));
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** The held stack itself, or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held == null ? ItemStack.of(Material.AIR) : held;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }
}
