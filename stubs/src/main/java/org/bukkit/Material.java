/* Stand-in for the Paper server API: the item and block types that the plugin and its runs use. */
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, OAK_PLANKS, SPRUCE_PLANKS, STICK, LADDER, ENDER_PEARL(16), MUSIC_DISC_13(1),
    QUARTZ, DRIED_KELP, LODESTONE, COPPER_INGOT, IRON_INGOT, REDSTONE, GOLD_INGOT, DIAMOND, NETHERITE_INGOT,
    NETHERITE_UPGRADE_SMITHING_TEMPLATE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, CHEST, HOPPER,
    ARROW, CRAFTING_TABLE, ENDER_CHEST, NETHER_STAR, COMPASS;

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
