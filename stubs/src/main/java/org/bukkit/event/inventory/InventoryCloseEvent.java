/* Stand-in for the Paper server API: a player's inventory view closes. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }
}
