/* Stand-in for the Paper server API: a display entity that shows an item. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack stack;

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }
}
