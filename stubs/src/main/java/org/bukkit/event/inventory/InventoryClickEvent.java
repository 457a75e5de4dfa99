/* Stand-in for the Paper server API: a player clicks a raw slot of the open view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Entity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The stack in the clicked slot itself, so changing its amount changes the slot. */
    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        getView().setItem(rawSlot, item);
    }

    public ItemStack getCursor() {
        return getView().getPlayer().getItemOnCursor();
    }
}
