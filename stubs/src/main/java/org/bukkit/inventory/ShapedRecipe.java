/* Stand-in for the Paper server API: a crafting recipe laid out as rows of ingredient characters. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe extends Recipe {
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();
    private String[] rows = new String[0];

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    /**
     * Paper demands one to three equal rows of at most three characters, but this stub checks
     * nothing.
     */
    public ShapedRecipe shape(String... shape) {
        rows = shape.clone();
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public ShapedRecipe setIngredient(char key, Material material) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(material));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        ingredients.put(key, choice);
        return this;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(ingredients);
    }
}
