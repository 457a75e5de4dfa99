/* Stand-in for the Paper server API: a crafting recipe whose ingredients may lie anywhere. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe extends Recipe {
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapelessRecipe addIngredient(Material material) {
        ingredients.add(new RecipeChoice.MaterialChoice(material));
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(ingredients);
    }
}
