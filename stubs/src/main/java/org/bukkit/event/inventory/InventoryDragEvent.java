/* Stand-in for the Paper server API: a player drags the cursor's stack over slots of a view. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
