/*
 * Sets up the plugin when it is enabled. It creates the two persistent-data keys, builds the
 * texture hook and the two managers, loads saved networks, registers recipes and listeners, and
 * adds the admin command tree. Each item factory writes a string type tag under the item-type key
 * and passes the same tag to the texture hook, so an item's identity does not depend on its base
 * material. Networks are saved when the plugin is disabled.
 */
package net.norvano.infa_storage;

import com.mojang.brigadier.Command;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 *
 * Main plugin class. Wires all subsystems together and provides
 * accessors for the managers that other classes need.
 *
 */

public final class InfaStoragePlugin extends JavaPlugin
{
    /**
     * Key for the string tag ("silicon", "controller", "disk_<capacity>") that marks custom items;
     * factories read it, so it must be assigned in onEnable before any factory runs.
     */
    private NamespacedKey itemTypeKey;
    /**
     * Assigned in onEnable and only exposed through getDiskDataKey here.
     */
    private NamespacedKey diskDataKey;
    private NetworkManager networkManager;
    private CraftingTerminalManager craftingTerminalManager;
    private TextureHook textureHook;
    private RecipeRegistry recipeRegistry;
    @Override
    public void onEnable()
    {
        itemTypeKey = new NamespacedKey(this, "rs_item_type");
        diskDataKey = new NamespacedKey(this, "disk_payload");

        // Built first because every item factory calls applyItemVisual on it.
        textureHook = new TextureHook(this);
        networkManager = new NetworkManager(this);
        // Takes the network manager, so that manager must already exist at this point.
        craftingTerminalManager = new CraftingTerminalManager(this, networkManager);
        // Saved networks are loaded before either listener is registered.
        networkManager.loadNetworks();
        recipeRegistry = new RecipeRegistry(this);
        recipeRegistry.registerAll();
        getServer().getPluginManager().registerEvents(new StorageListener(this, networkManager), this);
        getServer().getPluginManager().registerEvents(craftingTerminalManager, this);
        // Commands go through Paper's lifecycle COMMANDS event; the requires check hides the whole
        // tree from senders lacking infastorage.admin.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();

            commands.register(
                Commands.literal("infastorage")
                    .requires(src -> src.getSender().hasPermission("infastorage.admin"))
                    .then(Commands.literal("give")
                        .executes(ctx -> {
                            // The executor may not be a player, for example the console; then
                            // nothing is given, yet the command still reports success.
                            var executor = ctx.getSource().getExecutor();
                            if (executor instanceof Player player) {
                                // Gives one controller, one disk for each tier from 128 to 4096
                                // (doubling each time), and one silicon.
                                player.getInventory().addItem(
                                        createControllerItem(),
                                        createStorageDiskItem(128),
                                        createStorageDiskItem(256),
                                        createStorageDiskItem(512),
                                        createStorageDiskItem(1024),
                                        createStorageDiskItem(2048),
                                        createStorageDiskItem(4096),
                                        createSiliconItem());
                                player.sendMessage(Component.text("Given Storage Controller, all disk tiers, and Silicon.", NamedTextColor.GREEN));
                            }
                            return Command.SINGLE_SUCCESS;
                        }))
                    .then(Commands.literal("reload")
                        .executes(ctx -> {
                            // Re-runs the same registration that onEnable performs at startup.
                            recipeRegistry.registerAll();
                            ctx.getSource().getSender().sendMessage(Component.text("Infa-Storage recipes reloaded.", NamedTextColor.GREEN));
                            return Command.SINGLE_SUCCESS;
                        }))
                    .build()
            );
        });
    }

    @Override
    public void onDisable()
    {
        // Guards the case where onEnable failed before networkManager was assigned, so disable
        // does not throw.
        if (networkManager != null) {
            networkManager.saveNetworks();
        }
    }
    public NamespacedKey getItemTypeKey()
    {
        return itemTypeKey;
    }
    public NamespacedKey getDiskDataKey()
    {
        return diskDataKey;
    }
    public TextureHook getTextureHook()
    {
        return textureHook;
    }
    public RecipeRegistry getRecipeRegistry()
    {
        return recipeRegistry;
    }
    // --- Item factories ---
    public ItemStack createSiliconItem()
    {
        // Dried kelp is only the base; the tag, name, lore and glint set it apart from normal
        // kelp.
        ItemStack item = ItemStack.of(Material.DRIED_KELP);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Silicon", NamedTextColor.DARK_GRAY));
            meta.lore(List.of(Component.text("Smelted from Quartz; used in storage components", NamedTextColor.GRAY)));
            meta.setEnchantmentGlintOverride(true);
            meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, "silicon");
        });
        textureHook.applyItemVisual(item, "silicon");
        return item;
    }

    public ItemStack createControllerItem()
    {
        ItemStack item = ItemStack.of(Material.LODESTONE);
        item.editMeta(meta -> {
            meta.displayName(Component.text("Storage Controller", NamedTextColor.AQUA));
            meta.lore(List.of(Component.text("Place to create a digital storage network", NamedTextColor.GRAY)));
            meta.setEnchantmentGlintOverride(true);
            meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, "controller");
        });
        textureHook.applyItemVisual(item, "controller");
        return item;
    }

    public ItemStack createStorageDiskItem(int capacity)
    {
        // Capacity selects the base material. An unlisted value such as 300 falls back to
        // MUSIC_DISC_13, yet the item is still tagged "disk_300" and shows 300 in its name and
        // lore.
        Material baseMat = switch (capacity) {
            case 128 -> Material.COPPER_INGOT;
            case 256 -> Material.IRON_INGOT;
            case 512 -> Material.REDSTONE;
            case 1024 -> Material.GOLD_INGOT;
            case 2048 -> Material.DIAMOND;
            case 4096 -> Material.NETHERITE_INGOT;
            default -> Material.MUSIC_DISC_13;
        };
        ItemStack item = ItemStack.of(baseMat);
        item.editMeta(meta -> {
            meta.displayName(Component.text(capacity + " Item Storage Disk", NamedTextColor.LIGHT_PURPLE));
            meta.lore(List.of(
                    Component.text("Capacity: " + capacity + " items", NamedTextColor.GRAY),
                    Component.text("Stored: 0 / " + capacity, NamedTextColor.GREEN),
                    Component.text("Click inside a Controller Grid to insert disk", NamedTextColor.YELLOW)
            ));
            meta.setEnchantmentGlintOverride(true);
            // For capacity 1024 the tag is "disk_1024", the same string that is passed to the
            // texture hook below.
            meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, "disk_" + capacity);
        });
        textureHook.applyItemVisual(item, "disk_" + capacity);
        return item;
    }

    public CraftingTerminalManager getCraftingTerminalManager() {
        return craftingTerminalManager;
    }
}
