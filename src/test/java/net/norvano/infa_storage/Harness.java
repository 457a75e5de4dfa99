package net.norvano.infa_storage;

import java.io.File;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Starts the stand-in server on a folder, loads the plugin from target/classes as the host does,
 * and lets a player with infastorage.admin act on a controller at (0, 64, 0).
 */
final class Harness {
    final Server server;
    final World world;
    final InfaStoragePlugin plugin;
    final Player player;
    final Block controller;

    Harness(Path folder) throws Exception {
        server = new Server(folder.toFile());
        world = server.createWorld("world");
        plugin = (InfaStoragePlugin) server.loadPlugin(new File("target/classes"));
        player = server.join("Alex", new Location(world, 2.5, 64, 0.5), "infastorage.admin");
        controller = world.getBlockAt(0, 64, 0);
    }

    static String plain(Component component) {
        return component == null ? null : PlainTextComponentSerializer.plainText().serialize(component);
    }

    void placeController() {
        player.getInventory().setItemInMainHand(plugin.createControllerItem());
        player.placeItem(controller);
    }

    /** Places a controller, inserts the disks through the disk menu and leaves the grid open. */
    void placeControllerWithDisks(int... capacities) {
        placeController();
        player.rightClick(controller);
        click(48, ClickType.LEFT);
        for (int capacity : capacities) {
            player.getInventory().setItem(35, plugin.createStorageDiskItem(capacity));
            click(27 + 35, ClickType.LEFT);
        }
        click(22, ClickType.LEFT);
    }

    /** Puts the stack in inventory slot 35 and clicks it in the open 54-slot menu. */
    void deposit(ItemStack stack, ClickType click) {
        player.getInventory().setItem(35, stack);
        click(54 + 35, click);
    }

    void click(int rawSlot, ClickType click) {
        player.click(rawSlot, click);
    }

    String title() {
        return player.getOpenInventory() == null ? null : plain(player.getOpenInventory().title());
    }

    /** The display name, or else the material, of a slot of the open menu. */
    String slotName(int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null) {
            return null;
        }
        return item.getItemMeta().hasDisplayName() ? plain(item.getItemMeta().displayName()) : item.getType().name();
    }

    String lastMessage() {
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    int count(Material type) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            total += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return total;
    }
}
