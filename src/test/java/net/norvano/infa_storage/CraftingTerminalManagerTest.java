/*
 * Checks the crafting terminal reached from grid slot 47, where recipes are listed as icons and a
 * click crafts from items stored in the controller's network, putting the result in the player's
 * inventory. Each test gets a fresh Harness with a controller spot at (0, 64, 0). It adds any
 * recipes it needs to the server, places the controller with disks, deposits ingredients through
 * the grid and crafts through the craft helper. A left click makes one batch and a shift-left
 * click up to eight, limited by what is stored. The tests check the chat message, inventory counts
 * and menu titles after each click.
 */
package net.norvano.infa_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftingTerminalManagerTest {
    @TempDir
    Path folder;
    /**
     * Rebuilt by start before every test, so no stored items or added recipes carry over between
     * tests.
     */
    Harness host;
    Player player;

    @BeforeEach
    void start() throws Exception {
        host = new Harness(folder);
        player = host.player;
        // The host's own recipe: two planks in a column make four sticks.
        host.server.addRecipe(new ShapedRecipe(NamespacedKey.fromString("minecraft:stick"), new ItemStack(Material.STICK, 4))
                .shape("P", "P").setIngredient('P', Material.OAK_PLANKS));
    }

    /** Opens the terminal and clicks the recipe whose result is of the type. */
    private void craft(Material result, ClickType click) {
        // Right-clicking the controller reopens the grid from whatever menu the last click left
        // open, so slot 47 reaches the terminal.
        player.rightClick(host.controller);
        host.click(47, ClickType.LEFT);
        // Only slots 0 to 44 hold recipe icons. The first icon of the wanted type is clicked, so
        // with two recipes of one result only the earlier-listed one is reached.
        for (int slot = 0; slot < 45; slot++) {
            ItemStack icon = player.getOpenInventory().getTopInventory().getItem(slot);
            if (icon != null && icon.getType() == result) {
                host.click(slot, click);
                return;
            }
        }
        // Turns a missing recipe into an explicit test failure instead of a silent no-op.
        throw new AssertionError("No recipe for " + result);
    }

    @Test
    void craftsOneOrUpToEightBatchesFromStoredItems() {
        // Twenty planks at two per batch: a left click uses 2 (18 left, 4 sticks), and shift-left
        // makes 8 batches from 16 (2 left, 36 sticks). The next shift-left can make only 1 batch
        // (0 left, 40 sticks), and the last left click finds nothing to use.
        host.placeControllerWithDisks(128);
        host.deposit(new ItemStack(Material.OAK_PLANKS, 20), ClickType.LEFT);
        craft(Material.STICK, ClickType.LEFT);
        assertEquals("Crafted 1x Stick.", host.lastMessage());
        assertEquals(4, host.count(Material.STICK));
        // startsWith leaves room for a search suffix after the page count. The terminal stays open
        // after crafting.
        assertTrue(host.title().startsWith("Crafting Terminal P1/1"));

        craft(Material.STICK, ClickType.SHIFT_LEFT);
        assertEquals("Crafted 8x Stick.", host.lastMessage());
        assertEquals(36, host.count(Material.STICK));
        craft(Material.STICK, ClickType.SHIFT_LEFT);
        assertEquals("Crafted 1x Stick.", host.lastMessage());
        craft(Material.STICK, ClickType.LEFT);
        assertEquals("Not enough materials in network to craft this item.", host.lastMessage());
        assertEquals(40, host.count(Material.STICK));
    }

    @Test
    void poolsIngredientsByMaterialOrVisualIdAndConsumesAcrossEntries() {
        host.server.addRecipe(new ShapelessRecipe(NamespacedKey.fromString("test:gravel"), ItemStack.of(Material.COBBLESTONE))
                .addIngredient(Material.DIRT).addIngredient(Material.DIRT));
        host.placeControllerWithDisks(128, 128);
        // The named plank and the plain one are stored as two separate entries, so the stick craft
        // must take one plank from each.
        ItemStack namedPlank = ItemStack.of(Material.OAK_PLANKS);
        namedPlank.editMeta(meta -> meta.displayName(Component.text("Old Plank")));
        host.deposit(namedPlank, ClickType.LEFT);
        host.deposit(ItemStack.of(Material.OAK_PLANKS), ClickType.LEFT);
        host.deposit(new ItemStack(Material.DIRT, 3), ClickType.LEFT);
        craft(Material.STICK, ClickType.LEFT);
        assertEquals(4, host.count(Material.STICK));
        // Three dirt at two per batch allow one batch even on shift-left, leaving one dirt. That
        // dirt is the 1 of 256 in the grid title, and the two 128 disks give the 256.
        craft(Material.COBBLESTONE, ClickType.SHIFT_LEFT);
        assertEquals("Crafted 1x Cobblestone.", host.lastMessage());
        player.rightClick(host.controller);
        assertEquals("Grid (1/256) P1/1", host.title());

        // Silicon is matched by its visual id: four iron, two redstone, two silicon and a lodestone
        // make a controller, which sorts first as a plugin item.
        host.deposit(new ItemStack(Material.IRON_INGOT, 4), ClickType.LEFT);
        host.deposit(new ItemStack(Material.REDSTONE, 2), ClickType.LEFT);
        host.deposit(host.plugin.createSiliconItem().asQuantity(2), ClickType.LEFT);
        host.deposit(ItemStack.of(Material.LODESTONE), ClickType.LEFT);
        host.click(47, ClickType.LEFT);
        assertEquals("Storage Controller", host.slotName(0));
        host.click(0, ClickType.LEFT);
        assertEquals("Crafted 1x Storage Controller.", host.lastMessage());
        // The first craft left sticks in slot 0 and the cobblestone in slot 1, so the controller
        // is expected in slot 2, equal to a fresh controller item.
        assertEquals(host.plugin.createControllerItem(), player.getInventory().getItem(2));
    }

    @Test
    void anyMaterialOfAChoiceServesAndTheOneHeldIsTaken() {
        host.server.addRecipe(new ShapedRecipe(NamespacedKey.fromString("test:ladder"), new ItemStack(Material.LADDER, 3))
                .shape("P", "P").setIngredient('P', new RecipeChoice.MaterialChoice(Material.OAK_PLANKS, Material.SPRUCE_PLANKS)));
        // Only spruce planks are stored, so the craft works only if the choice's other material
        // can serve. Three spruce make one batch of two, so shift-left crafts once and one plank
        // stays, which gives 1/128 once slot 49 returns to the grid.
        host.placeControllerWithDisks(128);
        host.deposit(new ItemStack(Material.SPRUCE_PLANKS, 3), ClickType.LEFT);
        craft(Material.LADDER, ClickType.SHIFT_LEFT);
        assertEquals("Crafted 1x Ladder.", host.lastMessage());
        assertEquals(3, host.count(Material.LADDER));
        host.click(49, ClickType.LEFT);
        assertEquals("Grid (1/128) P1/1", host.title());
    }

    @Test
    void pagesThroughRecipesAndGoesBackToTheGrid() {
        // Forty extra dirt-from-stone recipes push the list past one page of 45 icons. Page two
        // then holds icons 46 to 48, and the stick recipe is the last.
        for (int i = 0; i < 40; i++) {
            host.server.addRecipe(new ShapedRecipe(NamespacedKey.fromString("test:r" + i), ItemStack.of(Material.DIRT))
                    .shape("S").setIngredient('S', Material.STONE));
        }
        host.placeControllerWithDisks(128);
        host.deposit(new ItemStack(Material.OAK_PLANKS, 2), ClickType.LEFT);
        host.deposit(ItemStack.of(Material.STONE), ClickType.LEFT);
        host.click(47, ClickType.LEFT);
        assertEquals("Crafting Terminal P1/2", host.title());
        // Slot 47 is a pane of the bottom row, not the 48th recipe (sticks, on page two).
        host.click(47, ClickType.LEFT);
        assertEquals(0, host.count(Material.STICK));
        host.click(53, ClickType.LEFT);
        assertEquals("Crafting Terminal P2/2", host.title());
        assertEquals("STICK", host.slotName(2));
        assertNull(host.slotName(3));
        // Clicking next on the last page keeps page two.
        host.click(53, ClickType.LEFT);
        assertEquals("Crafting Terminal P2/2", host.title());
        host.click(45, ClickType.LEFT);
        assertEquals("Crafting Terminal P1/2", host.title());
        host.click(49, ClickType.LEFT);
        // Back in the grid, two planks and one stone are stored, so the title reads 3 of 128.
        assertEquals("Grid (3/128) P1/1", host.title());
    }

    @Test
    void chatSearchReopensTheTerminalFilteredWhenAControllerIsInRange() {
        // Slot 51 closes the terminal to take a term from chat, and one tick later the terminal
        // reopens with the term lowercased in its title. Six recipes match "Disk", in slots 0 to
        // 5. "clear" removes the filter, and the controller recipe then follows the disks at slot
        // 6. At x 20, beyond five blocks, the search reopens nothing.
        host.placeControllerWithDisks(128);
        host.click(47, ClickType.LEFT);
        host.click(51, ClickType.LEFT);
        assertNull(player.getOpenInventory());
        player.chat("Disk");
        // The tick is needed before the result of the chat shows.
        host.server.tick(1);
        assertEquals("Filtering recipes by: \"Disk\"", host.lastMessage());
        assertEquals("Crafting Terminal P1/1 [disk]", host.title());
        for (int slot = 0; slot < 6; slot++) {
            assertTrue(host.slotName(slot).endsWith("Item Storage Disk"));
        }
        assertNull(host.slotName(6));

        host.click(51, ClickType.LEFT);
        player.chat("clear");
        host.server.tick(1);
        assertEquals("Crafting Terminal P1/1", host.title());
        assertEquals("Storage Controller", host.slotName(6));

        host.click(51, ClickType.LEFT);
        player.teleport(new Location(host.world, 20, 64, 0));
        player.chat("stick");
        host.server.tick(1);
        assertNull(player.getOpenInventory());
    }
}
