/* Stand-in for the Paper server API: what may fill one ingredient of a recipe. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    /** Matches only stacks equal to one of these, meta included. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            choices = Arrays.stream(stacks).map(ItemStack::clone).toList();
        }

        public List<ItemStack> getChoices() {
            return choices;
        }
    }

    /** Matches any stack of one of these materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... materials) {
            choices = List.of(materials);
        }

        public List<Material> getChoices() {
            return choices;
        }
    }
}
