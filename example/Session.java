/*
 * Plays the host's part for one player's session with the plugin jar: it starts the stand-in
 * server, lets a player with infastorage.admin act, and prints what the player sees after each
 * step: the new messages, the open menu's title and its named slots.
 */
import java.io.File;
import java.nio.file.Files;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

public class Session {
    /**
     * The one joined player. main drives it, and show and count read its messages, menus and
     * inventory.
     */
    private static Player player;
    /**
     * Index of the first message not yet printed. show moves it to the end of the message list, so
     * each message is printed under exactly one step.
     */
    private static int seen;

    /**
     * args[0] is the path of the plugin jar, and the array access throws when no argument is
     * given. Each click slot below assumes the menu that the step before it opened, so the steps
     * can't be reordered one at a time.
     */
    public static void main(String[] args) throws Exception {
        // A fresh temporary folder on every run, so no networks.yml from an earlier run is loaded.
        // The file printed at the end lies under it.
        File folder = Files.createTempDirectory("infa-storage-server").toFile();
        Server server = new Server(folder);
        World world = server.createWorld("world");
        // A recipe of the host's own, so that the terminal has something to craft from planks.
        server.addRecipe(new ShapedRecipe(NamespacedKey.fromString("minecraft:stick"), new ItemStack(Material.STICK, 4))
                .shape("P", "P").setIngredient('P', Material.OAK_PLANKS));
        server.loadPlugin(new File(args[0]));
        // From here the player is about 2.1 blocks from the centre (0.5, 64.5, 0.5) of the
        // controller block, well inside the five-block range that opening the grid needs.
        player = server.join("Alex", new Location(world, 2.5, 64, 0.5), "infastorage.admin");
        Block block = world.getBlockAt(0, 64, 0);

        player.performCommand("/infastorage give");
        show("/infastorage give");
        player.placeItem(block);
        show("place the controller at 0 64 0");
        player.rightClick(block);
        show("right-click the controller");
        // Slot 48 of the grid is the Disk Slots Menu button.
        player.click(48, ClickType.LEFT);
        show("open the disk menu");
        // The disk menu's top has 27 slots, so raw slot 28 is player inventory slot 1, where give
        // put the 128 disk.
        player.click(27 + 1, ClickType.LEFT);
        show("click the 128 disk in the inventory");
        // Slot 22 of the disk menu returns to the grid.
        player.click(22, ClickType.LEFT);
        show("back to the grid");
        player.getInventory().setItem(20, new ItemStack(Material.OAK_PLANKS, 8));
        // The grid's top has 54 slots, so raw slot 74 is inventory slot 20, and a left click
        // deposits the whole stack.
        player.click(54 + 20, ClickType.LEFT);
        show("deposit 8 oak planks");
        // Slot 51 closes the menu and waits for a term in chat. The tick lets the chat be handled,
        // and the right-click then reopens the grid with the filter.
        player.click(51, ClickType.LEFT);
        player.chat("oak");
        server.tick(1);
        player.rightClick(block);
        show("search 'oak' by chat and right-click again");
        player.click(47, ClickType.LEFT);
        show("open the crafting terminal");
        Inventory terminal = player.getOpenInventory().getTopInventory();
        // Recipe icons fill slots 0 to 44 and the bottom row holds controls. The first stick icon
        // is clicked, and if none is found nothing is crafted.
        for (int slot = 0; slot < 45; slot++) {
            if (terminal.getItem(slot) != null && terminal.getItem(slot).getType() == Material.STICK) {
                player.click(slot, ClickType.LEFT);
                break;
            }
        }
        show("craft sticks");
        System.out.println("  sticks in the inventory: " + count(Material.STICK));
        player.closeInventory();
        // Breaking drops the controller and its disks as item entities, which the loop below
        // prints.
        player.breakBlock(block);
        show("break the controller");
        for (Item drop : world.getEntitiesByClass(Item.class)) {
            ItemStack item = drop.getItemStack();
            // The second lore line is printed only when the lore has more than one line, since
            // get(1) would fail otherwise.
            System.out.println("  dropped: " + describe(item) + (item.getItemMeta().hasLore() && item.getItemMeta().lore().size() > 1 ? ", " + plain(item.getItemMeta().lore().get(1)) : ""));
        }
        // Stopping writes networks.yml, which is printed next.
        server.stop();
        System.out.println("== stop the server: networks.yml");
        System.out.print(Files.readString(new File(folder, "plugins/Infa-Storage/networks.yml").toPath()));
    }

    private static void show(String step) {
        System.out.println("== " + step);
        for (; seen < player.getMessages().size(); seen++) {
            System.out.println("  message: " + player.getMessages().get(seen));
        }
        // With no menu open there is nothing more to print, so the step ends after its messages.
        if (player.getOpenInventory() == null) {
            System.out.println("  no menu open");
            return;
        }
        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println("  menu: " + plain(player.getOpenInventory().title()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            // Empty slots and items whose plain name is blank are left out.
            if (item != null && !describe(item).isBlank()) {
                System.out.println("  slot " + slot + ": " + describe(item));
            }
        }
    }

    /**
     * Sums inventory slots 0 to 35 only, so armour and off-hand slots are not counted.
     */
    private static int count(Material type) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            total += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return total;
    }

    /**
     * Uses the display name as plain text, or else the material name, plus the amount; a plain
     * stack of four sticks gives "STICK x4". A blank name gives "", which show skips.
     */
    private static String describe(ItemStack item) {
        String name = item.getItemMeta().hasDisplayName() ? plain(item.getItemMeta().displayName()) : item.getType().name();
        return name.isBlank() ? "" : name + " x" + item.getAmount();
    }

    /**
     * Drops colours and styles and keeps only the text.
     */
    private static String plain(net.kyori.adventure.text.Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }
}
