/* Stand-in for the Paper server API: a smithing table recipe; the stand-in server does no smithing. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmithingTransformRecipe extends Recipe {
    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        super(key, result);
    }
}
