/*
 * Drives the controller block and its menus through player actions and checks what the player
 * sees. The grid is a 54-slot menu with stored items in slots 0 to 44 and controls in the bottom
 * row: 45 previous page, 48 disk menu, 51 search, 53 next page. Its title reads stored over
 * capacity, then the page. The disk menu has 27 top slots, with disks in slots 0 to 9, 22 back to
 * the grid and 26 eject. So player inventory slot n is raw slot 27 + n in the disk menu and 54 + n
 * in the grid. Each test starts from a fresh Harness with no controller placed.
 */
package net.norvano.infa_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageListenerTest {
    @TempDir
    Path folder;
    Harness host;
    Player player;

    @BeforeEach
    void start() throws Exception {
        host = new Harness(folder);
        player = host.player;
    }

    /**
     * Every item entity in the world. Here these come only from a broken controller or from taken
     * items that did not fit.
     */
    private List<ItemStack> drops() {
        return host.world.getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
    }

    /**
     * A named stack differs from a plain one of the same material, so each name becomes its own
     * stored entry.
     */
    private static ItemStack named(Material type, int amount, String name) {
        ItemStack item = new ItemStack(type, amount);
        item.editMeta(meta -> meta.displayName(Component.text(name)));
        return item;
    }

    @Test
    void placingAControllerItemMakesALodestoneControllerButAPlainLodestoneIsNone() {
        // The placed controller item becomes a lodestone with one text display, reading no disks
        // of ten and no items. A plain lodestone placed at (0, 64, 2) is only a block:
        // right-clicking it opens nothing and adds no second display.
        host.placeController();
        assertEquals(Material.LODESTONE, host.controller.getType());
        assertEquals("Storage Controller online.", host.lastMessage());
        List<TextDisplay> status = host.world.getEntitiesByClass(TextDisplay.class);
        assertEquals(1, status.size());
        assertEquals("Disks: 0/10 | Items: 0/0", Harness.plain(status.get(0).text()));

        player.getInventory().setItemInMainHand(ItemStack.of(Material.LODESTONE));
        player.placeItem(host.world.getBlockAt(0, 64, 2));
        assertEquals(Material.LODESTONE, host.world.getBlockAt(0, 64, 2).getType());
        player.rightClick(host.world.getBlockAt(0, 64, 2));
        assertNull(player.getOpenInventory());
        assertEquals(1, host.world.getEntitiesByClass(TextDisplay.class).size());
    }

    @Test
    void rightClickOpensTheGridOnlyInRange() {
        // With no disks the grid reads 0/0. At x 5.6 the player is 5.1 from the block centre,
        // beyond five blocks, so a right-click only warns.
        host.placeController();
        player.rightClick(host.controller);
        assertEquals("Grid (0/0) P1/1", host.title());
        assertEquals("Disk Slots Menu", host.slotName(48));

        player.closeInventory();
        player.teleport(new Location(host.world, 5.6, 64.5, 0.5));
        player.rightClick(host.controller);
        assertNull(player.getOpenInventory());
        assertEquals("Move within 4-5 blocks of the Storage Controller.", host.lastMessage());

        // A left-click starts mining the controller: it goes on and opens nothing.
        player.teleport(new Location(host.world, 2.5, 64, 0.5));
        assertFalse(player.leftClick(host.controller).isCancelled());
        assertNull(player.getOpenInventory());
    }

    @Test
    void depositsStacksOrSingleItemsRefusesDisksAndReportsAFullNetwork() {
        // A right click deposits one cobblestone (31 left in slot 35) and a left click the rest,
        // 32 in all. A disk is refused with a pointer to the disk menu. A shift-left of 64 stone
        // brings the total to 96, and of the next 64 only 32 fit, reaching 128/128 with 32 left in
        // slot 35. One more click reports the network full.
        host.placeControllerWithDisks(128);
        host.deposit(new ItemStack(Material.COBBLESTONE, 32), ClickType.RIGHT);
        assertEquals("Grid (1/128) P1/1", host.title());
        assertEquals(31, player.getInventory().getItem(35).getAmount());
        host.click(54 + 35, ClickType.LEFT);
        assertEquals("Grid (32/128) P1/1", host.title());
        assertNull(player.getInventory().getItem(35));

        host.deposit(host.plugin.createStorageDiskItem(256), ClickType.LEFT);
        assertEquals("Open the Disk Slots Menu (slot 48) to insert or remove disks.", host.lastMessage());
        assertEquals("Grid (32/128) P1/1", host.title());

        host.deposit(new ItemStack(Material.STONE, 64), ClickType.SHIFT_LEFT);
        host.deposit(new ItemStack(Material.STONE, 64), ClickType.LEFT);
        assertEquals("Grid (128/128) P1/1", host.title());
        assertEquals(32, player.getInventory().getItem(35).getAmount());
        host.click(54 + 35, ClickType.LEFT);
        assertEquals("Not enough disk capacity in network.", host.lastMessage());
    }

    @Test
    void takesAStackOrOneAndDropsWhatDoesNotFit() {
        // The two pearl deposits merge into 32 and the named stone into 100, and the grid icon at
        // slot 0 shows at most 64. A right click takes one stone and a left click a full stack of
        // 64, making 65 in the inventory and leaving 67 of 132 stored. A left click on the pearls
        // takes 16, their stack limit.
        host.placeControllerWithDisks(1024);
        host.deposit(new ItemStack(Material.ENDER_PEARL, 16), ClickType.LEFT);
        host.deposit(new ItemStack(Material.ENDER_PEARL, 16), ClickType.LEFT);
        host.deposit(named(Material.STONE, 64, "Shiny Rock"), ClickType.LEFT);
        host.deposit(named(Material.STONE, 36, "Shiny Rock"), ClickType.LEFT);
        assertEquals("Shiny Rock", host.slotName(0));
        assertEquals(64, player.getOpenInventory().getTopInventory().getItem(0).getAmount());

        host.click(0, ClickType.RIGHT);
        assertEquals(named(Material.STONE, 1, "Shiny Rock"), player.getInventory().getItem(0));
        host.click(0, ClickType.LEFT);
        assertEquals(65, host.count(Material.STONE));
        assertEquals("Grid (67/1024) P1/1", host.title());
        host.click(1, ClickType.LEFT);
        assertEquals(16, host.count(Material.ENDER_PEARL));

        // With all 36 slots full of dirt, the remaining 35 named stone leave storage and drop as
        // one item entity, so only the 16 pearls stay stored.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        host.click(0, ClickType.LEFT);
        assertEquals(List.of(named(Material.STONE, 35, "Shiny Rock")), drops());
        assertEquals("Grid (16/1024) P1/1", host.title());
    }

    @Test
    void pagesForwardAndBackWithinThePageCount() {
        // 46 distinct names make 46 entries, one more than a page of 45, so page two shows a
        // single rock in slot 0. Next on the last page and previous twice from page two both stop
        // at the ends.
        host.placeControllerWithDisks(128);
        for (int i = 0; i < 46; i++) {
            host.deposit(named(Material.STONE, 1, "Rock " + i), ClickType.LEFT);
        }
        assertEquals("Grid (46/128) P1/2", host.title());
        host.click(53, ClickType.LEFT);
        assertEquals("Grid (46/128) P2/2", host.title());
        host.click(53, ClickType.LEFT);
        assertEquals("Grid (46/128) P2/2", host.title());
        assertTrue(host.slotName(0).startsWith("Rock "));
        assertNull(host.slotName(1));
        host.click(45, ClickType.LEFT);
        host.click(45, ClickType.LEFT);
        assertEquals("Grid (46/128) P1/2", host.title());
    }

    @Test
    void searchesByChatAndClearsOrCancels() {
        // Sam, far away, must see none of the search chat. The chat is cancelled, and the message
        // keeps the term's case while the title shows it lowercased. The filter hides the dirt,
        // but the title still counts all 8 stored items.
        Player other = host.server.join("Sam", new Location(host.world, 30, 64, 30));
        host.placeControllerWithDisks(128);
        host.deposit(named(Material.STONE, 5, "Shiny Rock"), ClickType.LEFT);
        host.deposit(new ItemStack(Material.DIRT, 3), ClickType.LEFT);

        host.click(51, ClickType.LEFT);
        assertNull(player.getOpenInventory());
        assertTrue(player.chat("  SHINY ").isCancelled());
        host.server.tick(1);
        assertEquals("Filtering grid by: \"SHINY\"", host.lastMessage());
        assertTrue(other.getMessages().isEmpty());
        player.rightClick(host.controller);
        assertEquals("Grid (8/128) P1/1 [shiny]", host.title());
        assertEquals("Shiny Rock", host.slotName(0));
        assertNull(host.slotName(1));

        // Typing "Cancel" ends the prompt but keeps the old filter. A right click on 51 clears the
        // filter at once, and typing "clear" clears it as well.
        host.click(51, ClickType.LEFT);
        player.chat("Cancel");
        host.server.tick(1);
        assertEquals("Search cancelled.", host.lastMessage());
        player.rightClick(host.controller);
        assertEquals("Grid (8/128) P1/1 [shiny]", host.title());

        host.click(51, ClickType.RIGHT);
        assertEquals("Grid (8/128) P1/1", host.title());

        host.click(51, ClickType.LEFT);
        player.chat("dirt");
        host.server.tick(1);
        player.rightClick(host.controller);
        assertEquals("Grid (8/128) P1/1 [dirt]", host.title());
        host.click(51, ClickType.LEFT);
        player.chat("clear");
        host.server.tick(1);
        assertEquals("Search filter cleared.", host.lastMessage());
        player.rightClick(host.controller);
        assertEquals("Grid (8/128) P1/1", host.title());
    }

    @Test
    void walkingAwayOrQuittingEndsAPendingSearch() {
        // After 20 ticks the last message is the search prompt. Moving 40 blocks away cancels the
        // pending search within the next 20 ticks, after which chat passes as normal. Quitting
        // with a search pending cancels it too.
        host.placeControllerWithDisks(128);
        host.click(51, ClickType.LEFT);
        host.server.tick(20);
        assertTrue(host.lastMessage().startsWith("Type a search term"));

        player.teleport(new Location(host.world, 40, 64, 0));
        host.server.tick(20);
        assertEquals("Search cancelled.", host.lastMessage());
        assertFalse(player.chat("stone").isCancelled());
        assertEquals("<Alex> stone", host.lastMessage());

        player.teleport(new Location(host.world, 2.5, 64, 0.5));
        player.rightClick(host.controller);
        host.click(51, ClickType.LEFT);
        host.server.quit(player);
        assertEquals("Search cancelled.", host.lastMessage());
    }

    @Test
    void diskMenuInsertsUpToTenTakesOutEjectsAndGoesBack() {
        // Removing the only disk leaves 0/0. Going back through slot 22 moves the disk off the
        // cursor into inventory slot 0, as a copper ingot item. Clicking it at raw slot 27
        // reinserts it with its 100 stone intact.
        host.placeControllerWithDisks(128);
        host.deposit(new ItemStack(Material.STONE, 100), ClickType.LEFT);
        host.click(48, ClickType.LEFT);
        assertEquals("Controller Disks (1/10)", host.title());
        assertEquals("Slot #1 - 128 Disk", host.slotName(0));

        host.click(0, ClickType.LEFT);
        assertEquals("Removed disk from Slot #1 (0/10).", host.lastMessage());
        assertEquals("Slot #1 - Empty", host.slotName(0));
        host.click(22, ClickType.LEFT);
        assertNull(player.getItemOnCursor());
        assertEquals("Grid (0/0) P1/1", host.title());
        assertEquals(Material.COPPER_INGOT, player.getInventory().getItem(0).getType());

        host.click(48, ClickType.LEFT);
        host.click(27, ClickType.LEFT);
        host.click(22, ClickType.LEFT);
        assertEquals("Grid (100/128) P1/1", host.title());
        assertEquals("STONE", host.slotName(0));

        // Eject at 26 needs a disk chosen first: clicking slot 0 and then 26 moves that disk into
        // the inventory instead of onto the cursor. A disk on the cursor goes back in by clicking
        // an empty slot such as 5.
        host.click(48, ClickType.LEFT);
        host.click(26, ClickType.LEFT);
        assertTrue(host.lastMessage().startsWith("Click a disk in slots 1-10 first"));
        host.click(0, ClickType.LEFT);
        host.click(26, ClickType.LEFT);
        assertEquals("Moved disk to your inventory.", host.lastMessage());
        assertNull(player.getItemOnCursor());
        player.setItemOnCursor(player.getInventory().getItem(0));
        player.getInventory().setItem(0, null);
        host.click(5, ClickType.LEFT);
        assertEquals("Inserted 128 Disk (1/10).", host.lastMessage());

        // Ten 512 disks are clicked ten times. Nine fit beside the 128 disk, the tenth click
        // reports the controller full, and one disk stays in slot 2. Capacity is then 128 + 9 ×
        // 512 = 4736.
        ItemStack stack = host.plugin.createStorageDiskItem(512).asQuantity(10);
        player.getInventory().setItem(2, stack);
        for (int i = 0; i < 10; i++) {
            host.click(27 + 2, ClickType.LEFT);
        }
        assertEquals("Controller is full (10/10 disks).", host.lastMessage());
        assertEquals("Controller Disks (10/10)", host.title());
        assertEquals(1, player.getInventory().getItem(2).getAmount());
        host.click(22, ClickType.LEFT);
        assertEquals("Grid (100/4736) P1/1", host.title());
    }

    @Test
    void breakingDropsTheControllerAndDisksWhoseItemsComeBackElsewhere() {
        // The stone fills the 128 disk and puts 36 into the 256 disk. Breaking the controller
        // leaves air, gives three drops with the controller last, and removes the status display.
        host.placeControllerWithDisks(128, 256);
        host.deposit(new ItemStack(Material.STONE, 64), ClickType.LEFT);
        host.deposit(new ItemStack(Material.STONE, 100), ClickType.LEFT);
        player.closeInventory();
        player.breakBlock(host.controller);
        assertEquals(Material.AIR, host.controller.getType());
        List<ItemStack> drops = drops();
        assertEquals(3, drops.size());
        assertEquals(host.plugin.createControllerItem(), drops.get(2));
        assertTrue(host.world.getEntitiesByClass(TextDisplay.class).isEmpty());

        // The dropped 256 disk, at index 1, goes into a controller placed at (0, 64, 3), and its
        // 36 stone come back with it.
        player.getInventory().setItem(35, drops.get(1));
        player.getInventory().setItemInMainHand(drops.get(2));
        player.placeItem(host.world.getBlockAt(0, 64, 3));
        player.rightClick(host.world.getBlockAt(0, 64, 3));
        host.click(48, ClickType.LEFT);
        host.click(27 + 35, ClickType.LEFT);
        host.click(22, ClickType.LEFT);
        assertEquals("Grid (36/256) P1/1", host.title());
    }

    @Test
    void dragsInTheGridAndDiskMenuAreCancelled() {
        // Drags are cancelled in both the grid and the disk menu.
        host.placeControllerWithDisks(128);
        assertTrue(player.drag().isCancelled());
        host.click(48, ClickType.LEFT);
        assertTrue(player.drag().isCancelled());
    }
}
