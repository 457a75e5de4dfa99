/*
 * Registers the plugin's custom crafting chain with the server. Quartz smelts into a silicon item,
 * a shaped recipe makes the controller, and a ladder of storage disk recipes makes each tier
 * consume disks of the tier below, with a smithing route to the top tier as well. The constructor
 * fixes ten keys in a list, and registerAll reads them strictly by index, so the list order and
 * the get(n) calls must stay aligned. getAllRecipeKeys exposes the same keys.
 */
package net.norvano.infa_storage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;

public final class RecipeRegistry {
    private final InfaStoragePlugin plugin;
    /**
     * Its order matters: index 0 and 1 are silicon, 2 is the controller, 3 to 8 are the disks from
     * 128 up to 4096, and 9 is the smithing upgrade.
     */
    private final List<NamespacedKey> recipeKeys;

    public RecipeRegistry(InfaStoragePlugin plugin) {
        this.plugin = plugin;
        this.recipeKeys = List.of(
                new NamespacedKey(plugin, "silicon_furnace"),
                new NamespacedKey(plugin, "silicon_blasting"),
                new NamespacedKey(plugin, "controller"),
                new NamespacedKey(plugin, "disk_128"),
                new NamespacedKey(plugin, "disk_256"),
                new NamespacedKey(plugin, "disk_512"),
                new NamespacedKey(plugin, "disk_1024"),
                new NamespacedKey(plugin, "disk_2048"),
                new NamespacedKey(plugin, "disk_4096"),
                new NamespacedKey(plugin, "disk_4096_upgrade")
        );
    }

    public void registerAll() {
        for (NamespacedKey key : recipeKeys) {
            // Removing first lets registerAll run again without colliding with its earlier
            // registrations; removeRecipe just returns false for a key that was never added.
            plugin.getServer().removeRecipe(key);
        }

        // These stacks serve both as results and, wrapped in ExactChoice, as ingredients of the
        // next tier, so an ingredient only matches what these factory methods produce.
        ItemStack silicon = plugin.createSiliconItem();
        ItemStack controller = plugin.createControllerItem();
        ItemStack disk128 = plugin.createStorageDiskItem(128);
        ItemStack disk256 = plugin.createStorageDiskItem(256);
        ItemStack disk512 = plugin.createStorageDiskItem(512);
        ItemStack disk1024 = plugin.createStorageDiskItem(1024);
        ItemStack disk2048 = plugin.createStorageDiskItem(2048);
        ItemStack disk4096 = plugin.createStorageDiskItem(4096);

        // Cooking time is in ticks: 200 is ten seconds at 20 ticks per second, and the blasting
        // recipe below cooks the same quartz in half that time for the same 0.35 experience.
        FurnaceRecipe furnaceSilicon = new FurnaceRecipe(
                recipeKeys.get(0),
                silicon,
                Material.QUARTZ,
                0.35f,
                200
        );
        plugin.getServer().addRecipe(furnaceSilicon);

        BlastingRecipe blastSilicon = new BlastingRecipe(
                recipeKeys.get(1),
                silicon,
                Material.QUARTZ,
                0.35f,
                100
        );
        plugin.getServer().addRecipe(blastSilicon);

        ShapedRecipe controllerRecipe = new ShapedRecipe(recipeKeys.get(2), controller);
        controllerRecipe.shape("IRI", "SLS", "IRI");
        controllerRecipe.setIngredient('I', Material.IRON_INGOT);
        controllerRecipe.setIngredient('R', Material.REDSTONE);
        // ExactChoice compares the whole silicon stack including its meta, so a plain item of the
        // same material will not fill these cells.
        controllerRecipe.setIngredient('S', new RecipeChoice.ExactChoice(silicon));
        controllerRecipe.setIngredient('L', Material.LODESTONE);
        plugin.getServer().addRecipe(controllerRecipe);

        ShapedRecipe r128 = new ShapedRecipe(recipeKeys.get(3), disk128);
        r128.shape("SCS", "CRC", "SCS");
        r128.setIngredient('S', new RecipeChoice.ExactChoice(silicon));
        r128.setIngredient('C', Material.COPPER_INGOT);
        r128.setIngredient('R', Material.REDSTONE);
        plugin.getServer().addRecipe(r128);

        ShapedRecipe r256 = new ShapedRecipe(recipeKeys.get(4), disk256);
        r256.shape("IDI", "RIR", "IDI");
        r256.setIngredient('I', Material.IRON_INGOT);
        r256.setIngredient('R', Material.REDSTONE);
        r256.setIngredient('D', new RecipeChoice.ExactChoice(disk128));
        plugin.getServer().addRecipe(r256);

        // R fills five cells and G two, so one 512 disk costs two 256 disks, five redstone and two
        // gold ingots.
        ShapedRecipe r512 = new ShapedRecipe(recipeKeys.get(5), disk512);
        r512.shape("RDR", "GRG", "RDR");
        r512.setIngredient('R', Material.REDSTONE);
        r512.setIngredient('G', Material.GOLD_INGOT);
        r512.setIngredient('D', new RecipeChoice.ExactChoice(disk256));
        plugin.getServer().addRecipe(r512);

        ShapedRecipe r1024 = new ShapedRecipe(recipeKeys.get(6), disk1024);
        r1024.shape("GDG", "QGQ", "GDG");
        r1024.setIngredient('G', Material.GOLD_INGOT);
        r1024.setIngredient('Q', Material.QUARTZ);
        r1024.setIngredient('D', new RecipeChoice.ExactChoice(disk512));
        plugin.getServer().addRecipe(r1024);

        ShapedRecipe r2048 = new ShapedRecipe(recipeKeys.get(7), disk2048);
        // Here D means diamond and C means the 1024 disk, unlike the lower tiers, where D is the
        // disk.
        r2048.shape("DCD", "RDR", "DCD");
        r2048.setIngredient('D', Material.DIAMOND);
        r2048.setIngredient('R', Material.REDSTONE);
        r2048.setIngredient('C', new RecipeChoice.ExactChoice(disk1024));
        plugin.getServer().addRecipe(r2048);

        ShapedRecipe r4096 = new ShapedRecipe(recipeKeys.get(8), disk4096);
        r4096.shape("NCN", "DND", "NCN");
        r4096.setIngredient('N', Material.NETHERITE_INGOT);
        r4096.setIngredient('D', Material.DIAMOND);
        r4096.setIngredient('C', new RecipeChoice.ExactChoice(disk2048));
        plugin.getServer().addRecipe(r4096);

        // A second route to the 4096 disk: one 2048 disk upgraded with the netherite template and
        // an ingot, instead of the two 2048 disks the shaped recipe takes.
        SmithingTransformRecipe diskUpgrade = new SmithingTransformRecipe(
                recipeKeys.get(9),
                disk4096,
                new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                new RecipeChoice.ExactChoice(disk2048),
                new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)
        );
        plugin.getServer().addRecipe(diskUpgrade);
    }

    public Set<NamespacedKey> getAllRecipeKeys() {
        // Returns a new mutable set, so callers can change it without touching this registry's
        // list.
        return new HashSet<>(recipeKeys);
    }
}
