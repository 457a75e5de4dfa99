/* Stand-in for the Paper server API: the owner of an inventory, which plugins use to tell menus apart. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
