/* Stand-in for the Paper server API: a blasting recipe; the stand-in server does not cook. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class BlastingRecipe extends Recipe {
    public BlastingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        super(key, result);
    }
}
