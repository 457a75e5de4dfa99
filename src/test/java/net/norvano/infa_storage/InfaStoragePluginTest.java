/*
 * Checks the plugin as a whole: enabling from its descriptor, recipe registration and reload, and
 * the give and reload commands with and without infastorage.admin. It also checks that a network
 * survives a restart. Each test builds its own Harness on a temporary folder, and the restart test
 * builds a second one on the same folder to load what the first saved.
 */
package net.norvano.infa_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfaStoragePluginTest {
    @TempDir
    Path folder;

    /**
     * Reads the server-wide recipe list through Bukkit, so every registered recipe is seen, and
     * these tests add none of their own. Keys print as namespace:key.
     */
    private static List<String> recipeKeys() {
        List<String> keys = new ArrayList<>();
        Bukkit.recipeIterator().forEachRemaining(recipe -> keys.add(recipe.getKey().toString()));
        return keys;
    }

    @Test
    void enablesFromPluginYmlAndKeepsNetworksAcrossRestart() throws Exception {
        Harness host = new Harness(folder);
        assertEquals("Infa-Storage", host.plugin.getName());
        assertEquals(new File(folder.toFile(), "plugins/Infa-Storage"), host.plugin.getDataFolder());
        List<String> keys = recipeKeys();
        // Ten recipes, all in the infa-storage namespace. The key list is passed as the failure
        // message so that any stray key shows.
        assertEquals(10, keys.size());
        assertTrue(keys.stream().allMatch(key -> key.startsWith("infa-storage:")), keys.toString());
        // Console dispatch returns true when the command is handled.
        assertTrue(host.server.dispatchCommand(host.server.getConsoleSender(), "infastorage reload"));

        // A single 1024 disk holding 40 stone is what must survive. Stopping writes networks.yml
        // into the data folder.
        host.placeControllerWithDisks(1024);
        host.deposit(new ItemStack(Material.STONE, 40), ClickType.LEFT);
        host.server.stop();
        assertTrue(new File(host.plugin.getDataFolder(), "networks.yml").isFile());

        // A second Harness on the same folder starts a new server, which loads the saved file.
        Harness again = new Harness(folder);
        // The stand-in server keeps no world between starts: the saved world still holds the lodestone.
        again.controller.setType(Material.LODESTONE);
        again.player.rightClick(again.controller);
        // The title shows stored over capacity, 40 of 1024, so both the disk and its stone came
        // back.
        assertEquals("Grid (40/1024) P1/1", again.title());
        assertEquals("STONE", again.slotName(0));
    }

    @Test
    void giveHandsEveryItemToAPlayerWithThePermissionOnly() throws Exception {
        Harness host = new Harness(folder);
        // performCommand accepts the leading slash here.
        assertTrue(host.player.performCommand("/infastorage give"));
        assertEquals("Given Storage Controller, all disk tiers, and Silicon.", host.lastMessage());
        List<ItemStack> given = new ArrayList<>();
        // give fills slots 0 to 7: the controller, the six disk tiers in rising capacity, then
        // silicon.
        for (int slot = 0; slot < 8; slot++) {
            given.add(host.player.getInventory().getItem(slot));
        }
        assertEquals(List.of(host.plugin.createControllerItem(), host.plugin.createStorageDiskItem(128),
                host.plugin.createStorageDiskItem(256), host.plugin.createStorageDiskItem(512),
                host.plugin.createStorageDiskItem(1024), host.plugin.createStorageDiskItem(2048),
                host.plugin.createStorageDiskItem(4096), host.plugin.createSiliconItem()), given);
        // Index 6 is the 4096 disk, whose item is a netherite ingot.
        assertEquals(Material.NETHERITE_INGOT, given.get(6).getType());

        // Sam joins without the permission. Both commands return false and nothing is given, while
        // the console may still give.
        Player guest = host.server.join("Sam", host.player.getLocation());
        assertFalse(guest.performCommand("infastorage give"));
        assertNull(guest.getInventory().getItem(0));
        assertFalse(guest.performCommand("infastorage reload"));
        assertTrue(host.server.dispatchCommand(host.server.getConsoleSender(), "infastorage give"));
    }

    @Test
    void reloadRegistersTheRecipesAgainWithoutDuplicates() throws Exception {
        // Reloading must register the same keys again without adding copies. Both the count and
        // the set of keys are compared, so a duplicate would show up as a change in size.
        Harness host = new Harness(folder);
        List<String> before = recipeKeys();
        assertTrue(host.player.performCommand("infastorage reload"));
        assertEquals("Infa-Storage recipes reloaded.", host.lastMessage());
        assertEquals(before.size(), recipeKeys().size());
        assertEquals(Set.copyOf(before), Set.copyOf(recipeKeys()));
    }
}
