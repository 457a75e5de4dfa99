/* Stand-in for the Paper server API: a fixed number of item slots with a holder and a title. */
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    final Component title;
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    /** The stack in the slot itself, or null when the slot is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    /**
     * Tops up similar stacks to the material's max stack size, then fills empty slots. Returns
     * what did not fit, keyed by the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            int max = items[i].getMaxStackSize();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int s = 0; s < slots.length && left > 0; s++) {
                    if (pass == 0 && slots[s] != null && slots[s].isSimilar(items[i])) {
                        int moved = Math.min(left, max - slots[s].getAmount());
                        if (moved > 0) {
                            slots[s].setAmount(slots[s].getAmount() + moved);
                            left -= moved;
                        }
                    } else if (pass == 1 && slots[s] == null) {
                        slots[s] = items[i].asQuantity(Math.min(left, max));
                        left -= slots[s].getAmount();
                    }
                }
            }
            if (left > 0) {
                leftover.put(i, items[i].asQuantity(left));
            }
        }
        return leftover;
    }
}
