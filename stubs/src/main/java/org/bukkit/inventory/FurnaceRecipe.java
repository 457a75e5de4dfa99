/* Stand-in for the Paper server API: a furnace recipe; the stand-in server does not cook. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class FurnaceRecipe extends Recipe {
    public FurnaceRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        super(key, result);
    }
}
