/*
 * Exercises NetworkManager directly, with a new manager built over the Harness's plugin before
 * each test and networks and disk slots constructed by hand. The tests cover inserting and
 * extracting across disks, turning disk slots into items and back, and the reach check. They also
 * cover per-player page and search state and loading networks.yml from the data folder.
 */
package net.norvano.infa_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkManagerTest {
    @TempDir
    Path folder;
    Harness host;
    NetworkManager manager;

    @BeforeEach
    void start() throws Exception {
        host = new Harness(folder);
        // A separate manager, so these tests touch none of the plugin's own networks.
        manager = new NetworkManager(host.plugin);
    }

    @Test
    void insertFillsDisksInOrderUpToCapacityAndExtractTakesAcrossThem() {
        // With two disks of 100, 90 dirt go into the first. Of 30 stone, 10 fill the first disk
        // and 20 go to the second, then 80 more stone fill the second, and the next insert stores
        // 0. The return is the amount stored, taken from the count argument and not from the
        // stack's own amount, and the keys are one-item stacks.
        NetworkManager.StorageNetwork network = new NetworkManager.StorageNetwork();
        NetworkManager.DiskSlot small = new NetworkManager.DiskSlot(100);
        network.addDiskSlot(small);
        network.addDiskSlot(new NetworkManager.DiskSlot(100));
        assertEquals(90, network.insert(new ItemStack(Material.DIRT, 64), 90));
        assertEquals(30, network.insert(new ItemStack(Material.STONE, 7), 30));
        assertEquals(Map.of(ItemStack.of(Material.DIRT), 90, ItemStack.of(Material.STONE), 10), small.getItems());
        assertEquals(80, network.insert(ItemStack.of(Material.STONE), 100));
        assertEquals(0, network.insert(ItemStack.of(Material.STONE), 1));

        // 110 stone are stored. The first extract returns a full 64 and the next the 46 left,
        // fewer than asked. An emptied entry is removed from its disk, and extracting something
        // not stored, or a count of 0, gives null. Only the 90 dirt remain.
        assertEquals(new ItemStack(Material.STONE, 64), network.extract(new ItemStack(Material.STONE, 3), 64));
        assertEquals(new ItemStack(Material.STONE, 46), network.extract(ItemStack.of(Material.STONE), 64));
        assertFalse(small.getItems().containsKey(ItemStack.of(Material.STONE)));
        assertNull(network.extract(ItemStack.of(Material.STONE), 1));
        assertNull(network.extract(ItemStack.of(Material.DIRT), 0));
        assertEquals(90, network.getTotalStored());
    }

    @Test
    void diskItemsKeepTheirContentsAndBadPayloadsFallBackToAnEmptyDisk() {
        NetworkManager.DiskSlot slot = new NetworkManager.DiskSlot(512);
        slot.getItems().put(host.plugin.createSiliconItem(), 7);
        slot.getItems().put(ItemStack.of(Material.QUARTZ), 3);
        // The round trip keeps the capacity of 512 read from the item rather than the 128 passed
        // in, and keeps both entries.
        NetworkManager.DiskSlot back = manager.createSlotFromDiskItem(manager.buildDiskItemFromSlot(slot), 128);
        assertEquals(512, back.getCapacity());
        assertEquals(slot.getItems(), back.getItems());

        ItemStack noPayload = host.plugin.createStorageDiskItem(256);
        ItemStack badPayload = noPayload.clone();
        badPayload.editMeta(meta -> meta.getPersistentDataContainer().set(host.plugin.getDiskDataKey(), PersistentDataType.STRING, "items: [unclosed"));
        ItemStack partPayload = noPayload.clone();
        partPayload.editMeta(meta -> meta.getPersistentDataContainer().set(host.plugin.getDiskDataKey(), PersistentDataType.STRING,
                "items:\n  '0': {count: 5}\n  '1': {stack: {'==': x, type: DIRT}, count: 0}\n  '2': {stack: {'==': x, type: STONE}, count: 4}\n"));
        // For null, a plain stone, a disk with no payload, unparsable YAML and a partly bad
        // payload, the slot falls back to the given 256 with no items. The one exception is the
        // partial payload's one complete entry, 4 stone, which is kept. Its entry with no stack
        // and its entry with count 0 are dropped.
        for (ItemStack item : new ItemStack[] {null, ItemStack.of(Material.STONE), noPayload, badPayload, partPayload}) {
            NetworkManager.DiskSlot fallback = manager.createSlotFromDiskItem(item, 256);
            assertEquals(256, fallback.getCapacity());
            assertEquals(item == partPayload ? Map.of(ItemStack.of(Material.STONE), 4) : Map.of(), fallback.getItems());
        }
    }

    @Test
    void rangeIsFiveBlocksFromTheBlockCentreInTheSameWorld() {
        // The controller block's centre is (0.5, 64.5, 0.5). At x 5.5 the player is 5.0 away and
        // in range, and at 5.6 it is 5.1 away and out. Another world or a null location is out
        // too.
        Location controller = new Location(host.world, 0, 64, 0);
        host.player.teleport(new Location(host.world, 5.5, 64.5, 0.5));
        assertTrue(manager.isWithinRange(host.player, controller));
        host.player.teleport(new Location(host.world, 5.6, 64.5, 0.5));
        assertFalse(manager.isWithinRange(host.player, controller));
        host.player.teleport(new Location(host.server.createWorld("nether"), 0.5, 64.5, 0.5));
        assertFalse(manager.isWithinRange(host.player, controller));
        assertFalse(manager.isWithinRange(host.player, null));
    }

    @Test
    void searchQueriesAreTrimmedLowerCasedAndResetThePage() {
        // A page below 0 clamps to 0. Setting a query trims and lowercases it and resets the page,
        // so page 3 becomes 0. With no search pending, chat input is not consumed, and a blank
        // query becomes the empty string.
        UUID id = host.player.getUniqueId();
        manager.setPage(id, -2);
        assertEquals(0, manager.getPage(id));
        manager.setPage(id, 3);
        manager.setSearchQuery(id, "  Oak Planks ");
        assertEquals("oak planks", manager.getSearchQuery(id));
        assertEquals(0, manager.getPage(id));
        assertFalse(manager.consumeSearchInput(host.player, "x"));
        manager.setSearchQuery(id, "   ");
        assertEquals("", manager.getSearchQuery(id));
    }

    @Test
    void loadingKeepsTenDisksAndDropsEmptyEntries() throws Exception {
        // The key names world:0:64:0, the controller at (0, 64, 0). Disk d holds d stone and none
        // gives a capacity, yet the loaded disks report 4096. Only the first ten are kept and disk
        // 0's zero-count entry is dropped, so 0 + 1 + ... + 9 = 45 items remain, and the network
        // starts with 10000 energy.
        StringBuilder yaml = new StringBuilder("networks:\n  world:0:64:0:\n    disks:\n");
        for (int d = 0; d < 12; d++) {
            yaml.append("      '").append(d).append("':\n        items:\n")
                    .append("          '0': {stack: {'==': x, type: STONE}, count: ").append(d).append("}\n");
        }
        File save = new File(host.plugin.getDataFolder(), "networks.yml");
        Files.createDirectories(save.getParentFile().toPath());
        Files.writeString(save.toPath(), yaml);
        manager.loadNetworks();
        NetworkManager.StorageNetwork network = manager.getNetwork(new Location(host.world, 0, 64, 0));
        assertEquals(10, network.getDisks().size());
        assertEquals(10000, network.getEnergy());
        assertEquals(4096, network.getDisks().get(0).getCapacity());
        assertTrue(network.getDisks().get(0).getItems().isEmpty());
        assertEquals(45, network.getTotalStored());
    }
}
