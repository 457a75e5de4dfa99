/*
 * Keeps one storage network per controller block, keyed by world and block coordinates. Each
 * network is an ordered list of capacity-limited disks that map single-item keys to counts.
 * Player-facing paged grid and disk menus read these networks, and per-player page and search
 * state decides which stored items a grid shows. A chat-based search prompt sets a waiting flag
 * that is cleared either by the next chat message or by a periodic range check. Disk contents are
 * written as YAML both into disk item persistent data and into networks.yml. The two formats share
 * the same capacity and items.N.stack/count layout.
 */
package net.norvano.infa_storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class NetworkManager {

    /**
     * The grid has 54 slots. Slots 0-44 hold item icons and slots 45-53 are the control row.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final double MAX_INTERACTION_RANGE = 5.0;

    private final InfaStoragePlugin plugin;
    private final Map<String, StorageNetwork> networks = new HashMap<>();
    /**
     * Page indices are 0-based. They are reset to 0 by setSearchQuery and clamped to the real page
     * count each time openGrid runs.
     */
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    /**
     * Stored queries are always trimmed, lowercased and non-empty; an absent entry means no
     * filter.
     */
    private final Map<UUID, String> playerSearches = new HashMap<>();
    /**
     * A player is in this set from startSearchPrompt until their next chat message is consumed or
     * tickSearchRangeCheck drops them.
     */
    private final Set<UUID> awaitingSearchInput = ConcurrentHashMap.newKeySet();
    private final File saveFile;

    public NetworkManager(InfaStoragePlugin plugin) {
        this.plugin = plugin;
        this.saveFile = new File(plugin.getDataFolder(), "networks.yml");
    }

    // Key format: world:x:y:z of the controller block
    public String toKey(Location location) {
        // A controller at block (10, 64, -3) in world "world" gives "world:10:64:-3". loadNetworks
        // reads these same strings back as map keys, so the format must stay stable.
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    public boolean isWithinRange(Player player, Location controllerLocation) {
        if (player == null || controllerLocation == null || controllerLocation.getWorld() == null) {
            return false;
        }
        // Distance between different worlds cannot be measured, so a world mismatch counts as out
        // of range.
        if (!player.getWorld().equals(controllerLocation.getWorld())) {
            return false;
        }
        // Measures to the block centre. With the controller at (0,64,0) the centre is
        // (0.5,64.5,0.5), so a player at (5.5,64.5,0.5) is exactly 5.0 away and still in range,
        // while one at (5.6,64.5,0.5) is out.
        Location center = controllerLocation.clone().add(0.5, 0.5, 0.5);
        return player.getLocation().distance(center) <= MAX_INTERACTION_RANGE;
    }

    public StorageNetwork createOrGetNetwork(Location location) {
        // An existing network is returned unchanged. The status display is refreshed on every
        // call, not only on creation.
        StorageNetwork network = networks.computeIfAbsent(toKey(location), key -> new StorageNetwork());
        updateDisplay(location, network);
        return network;
    }

    public StorageNetwork getNetwork(Location location) {
        return networks.get(toKey(location));
    }

    /**
     * The keys, made by toKey, of every network held.
     */
    public Set<String> getNetworkKeys() {
        return networks.keySet();
    }

    public void removeNetwork(Location location) {
        // Only the map entry and nearby displays are removed; nothing here returns or drops the
        // disks the network held.
        networks.remove(toKey(location));
        plugin.getTextureHook().clearDisplaysNear(location);
    }

    public int getPage(UUID id) {
        return playerPages.getOrDefault(id, 0);
    }

    public void setPage(UUID id, int page) {
        // Only negative pages are clamped here; an index past the last page is corrected later in
        // openGrid.
        playerPages.put(id, Math.max(0, page));
    }

    public String getSearchQuery(UUID id) {
        return playerSearches.getOrDefault(id, "");
    }

    public void setSearchQuery(UUID id, String query) {
        String normalized = query == null ? "" : query.trim();
        if (normalized.isEmpty()) {
            playerSearches.remove(id);
        } else {
            // Lowercased with ROOT locale because matchesFilter compares it against lowercased
            // names without further case folding.
            playerSearches.put(id, normalized.toLowerCase(Locale.ROOT));
        }
        // Resets to the first page so a narrower filter does not leave the player on a page that
        // no longer exists.
        playerPages.put(id, 0);
    }

    public void startSearchPrompt(Player player, Location controllerLoc) {
        if (!isWithinRange(player, controllerLoc)) {
            player.sendMessage(Component.text("Too far from Storage Controller (must be within 4-5 blocks).", NamedTextColor.RED));
            return;
        }
        awaitingSearchInput.add(player.getUniqueId());
        // Closes the grid so the player can type in chat. The next chat message is then routed
        // through consumeSearchInput.
        player.closeInventory();
        player.sendMessage(Component.text("Type a search term in chat within 5 blocks (or type 'clear' / 'cancel'):", NamedTextColor.AQUA));
    }

    public boolean consumeSearchInput(Player player, String message) {
        UUID id = player.getUniqueId();
        // Set.remove returns false when the player was not prompted, so the caller lets the chat
        // message through. Otherwise the flag is gone before parsing, so only one message is ever
        // consumed per prompt.
        if (!awaitingSearchInput.remove(id)) {
            return false;
        }

        String input = message == null ? "" : message.trim();
        // "cancel" keeps whatever filter was already stored; only "clear" or a new term changes
        // it.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(Component.text("Search cancelled.", NamedTextColor.GRAY));
            return true;
        }
        if (input.equalsIgnoreCase("clear")) {
            // An empty query removes the stored filter and also resets the page to 0.
            setSearchQuery(id, "");
            player.sendMessage(Component.text("Search filter cleared.", NamedTextColor.YELLOW));
            return true;
        }

        // A message that is blank after trimming also lands here and clears the filter, since
        // setSearchQuery treats empty as no filter.
        setSearchQuery(id, input);
        player.sendMessage(Component.text("Filtering grid by: \"" + input + "\"", NamedTextColor.GREEN));
        return true;
    }

    public boolean isAwaitingSearch(UUID id) {
        return awaitingSearchInput.contains(id);
    }

    public void tickSearchRangeCheck(Map<UUID, Location> lastOpenedController) {
        if (awaitingSearchInput.isEmpty()) {
            return;
        }
        // An explicit iterator is used so entries can be removed while looping without a
        // ConcurrentModificationException.
        var iterator = awaitingSearchInput.iterator();
        while (iterator.hasNext()) {
            UUID playerId = iterator.next();
            Player player = Bukkit.getPlayer(playerId);
            Location controller = lastOpenedController.get(playerId);
            // Players who went offline, have no remembered controller or walked out of range all
            // lose the prompt. Only online players are told why.
            if (player == null || controller == null || !isWithinRange(player, controller)) {
                iterator.remove();
                if (player != null) {
                    player.sendMessage(Component.text("Search cancelled: you moved too far from the Storage Controller.", NamedTextColor.RED));
                }
            }
        }
    }

    public void updateDisplay(Location location, StorageNetwork network) {
        if (location == null || location.getWorld() == null || network == null) {
            return;
        }

        plugin.getTextureHook().spawnControllerVisual(location, plugin.createControllerItem());
        // With two 4096-item disks holding 100 items this reads "Disks: 2/10 | Items: 100/8192".
        plugin.getTextureHook().spawnOrUpdateStatusDisplay(location, Component.text("Disks: "
            + network.getDisks().size()
            + "/" + StorageNetwork.MAX_DISKS
            + " | Items: " + network.getTotalStored() + "/" + network.getCapacity(), NamedTextColor.AQUA));
    }

    // Stores the disk contents as a YAML string in the item's persistent data
    public ItemStack buildDiskItemFromSlot(DiskSlot slot) {
        ItemStack item = plugin.createStorageDiskItem(slot.getCapacity());
        YamlConfiguration payload = new YamlConfiguration();
        // Capacity is saved with the items so createSlotFromDiskItem can rebuild a slot of the
        // same size.
        payload.set("capacity", slot.getCapacity());

        int index = 0;
        for (Map.Entry<ItemStack, Integer> entry : slot.getItems().entrySet()) {
            // Each entry gets a numeric index path, such as items.0.stack and items.0.count,
            // because an ItemStack cannot be a YAML key. The stack is serialized by Bukkit's YAML
            // support.
            payload.set("items." + index + ".stack", entry.getKey());
            payload.set("items." + index + ".count", entry.getValue());
            index++;
        }

        String encoded = payload.saveToString();
        item.editMeta(meta -> {
            meta.getPersistentDataContainer().set(plugin.getDiskDataKey(), PersistentDataType.STRING, encoded);
            // The lore is computed from the slot at build time and is not updated if the slot
            // changes afterwards.
            meta.lore(List.of(
                Component.text("Capacity: " + slot.getCapacity() + " items", NamedTextColor.GRAY),
                Component.text("Stored: " + slot.getStoredCount() + " / " + slot.getCapacity(), NamedTextColor.GREEN),
                Component.text("Click inside a Controller Grid to insert disk", NamedTextColor.YELLOW)
            ));
        });

        return item;
    }

    public DiskSlot createSlotFromDiskItem(ItemStack item, int fallbackCapacity) {
        // Any item without usable disk data yields an empty slot of the caller's capacity instead
        // of failing.
        DiskSlot fallbackSlot = new DiskSlot(fallbackCapacity);
        if (item == null || !item.hasItemMeta()) {
            return fallbackSlot;
        }

        String encoded = item.getItemMeta().getPersistentDataContainer().get(plugin.getDiskDataKey(), PersistentDataType.STRING);
        if (encoded == null || encoded.isBlank()) {
            return fallbackSlot;
        }

        YamlConfiguration payload = new YamlConfiguration();
        try {
            payload.loadFromString(encoded);
        } catch (Exception ignored) {
            return fallbackSlot;
        }

        // A payload without a capacity entry takes the caller's fallback capacity.
        int capacity = payload.getInt("capacity", fallbackCapacity);
        DiskSlot slot = new DiskSlot(capacity);
        ConfigurationSection itemsSection = payload.getConfigurationSection("items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ItemStack stack = itemsSection.getItemStack(key + ".stack");
                int count = itemsSection.getInt(key + ".count");
                if (stack != null && count > 0) {
                    // asOne normalizes the key to amount 1 so it matches keys written by insert
                    // and extract. Entries with a missing stack or a count of 0 or less are
                    // skipped.
                    slot.getItems().put(stack.asOne(), count);
                }
            }
        }
        return slot;
    }

    private boolean matchesFilter(ItemStack item, String filter) {
        // Callers pass the lowercased query from getSearchQuery, so an absent filter arrives as ""
        // and shows every item.
        if (filter == null || filter.isBlank()) {
            return true;
        }

        // DIAMOND_SWORD becomes "diamond sword", so a query of "sword" or "diamond s" matches.
        String enumName = item.getType().name().replace('_', ' ').toLowerCase(Locale.ROOT);
        if (enumName.contains(filter)) {
            return true;
        }

        // The custom display name is checked only when the material name did not match, and it is
        // flattened to plain text first.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            String displayName = PlainTextComponentSerializer.plainText()
                .serialize(item.getItemMeta().displayName())
                .toLowerCase(Locale.ROOT);
            return displayName.contains(filter);
        }

        return false;
    }

    public void openGrid(Player player, Location controller) {
        StorageNetwork network = getNetwork(controller);
        if (network == null) {
            return;
        }
        if (!isWithinRange(player, controller)) {
            player.sendMessage(Component.text("Move within 4-5 blocks of the Storage Controller to use the grid.", NamedTextColor.RED));
            return;
        }
        updateDisplay(controller, network);

        String filter = getSearchQuery(player.getUniqueId());
        // getItems merges all disks into one map. Entries that match are sorted by total count,
        // largest first.
        List<Map.Entry<ItemStack, Integer>> entries = network.getItems().entrySet().stream()
            .filter(entry -> matchesFilter(entry.getKey(), filter))
            .sorted(Comparator.<Map.Entry<ItemStack, Integer>>comparingInt(Map.Entry::getValue).reversed())
            .toList();

        // 100 matching entries give ceil(100/45) = 3 pages. Zero entries still give 1 page, so
        // page 0 stays valid.
        int totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) ITEMS_PER_PAGE));
        // A stored page past the end, for example 5 when only 2 pages exist, is pulled back to 1
        // and saved.
        int page = Math.min(getPage(player.getUniqueId()), totalPages - 1);
        setPage(player.getUniqueId(), page);

        String filterTitle = filter.isEmpty() ? "" : " [" + filter + "]";
        GridHolder holder = new GridHolder(controller);
        // With page 0 of 3 and filter "stone" the title reads "Grid (100/8192) P1/3 [stone]".
        Inventory menu = Bukkit.createInventory(holder, 54, Component.text("Grid (" + network.getTotalStored() + "/" + network.getCapacity() + ") P" + (page + 1) + "/" + totalPages + filterTitle));
        // The holder is created before the inventory because createInventory needs it. Its
        // inventory reference must be filled in right afterwards.
        holder.setInventory(menu);

        // On page index 2 with 100 entries this shows entries 90 to 99 in slots 0-9.
        int from = page * ITEMS_PER_PAGE;
        int to = Math.min(entries.size(), from + ITEMS_PER_PAGE);
        int slot = 0;
        for (int i = from; i < to; i++) {
            Map.Entry<ItemStack, Integer> entry = entries.get(i);
            ItemStack icon = entry.getKey().clone();
            int totalAmount = entry.getValue();
            // The icon shows at most one full stack, so 300 cobblestone appears as 64; the true
            // total is in the lore.
            icon.setAmount(Math.min(icon.getMaxStackSize(), totalAmount));
            icon.editMeta(meta -> {
                // Existing lore from the stored item is kept, and the stored count and click hints
                // are appended after it.
                List<Component> lore = meta.hasLore() ? new ArrayList<>(meta.lore()) : new ArrayList<>();
                lore.add(Component.text("Stored: " + totalAmount, NamedTextColor.GREEN));
                lore.add(Component.text("Left-click: Take stack | Right-click: Take 1", NamedTextColor.YELLOW));
                meta.lore(lore);
            });
            menu.setItem(slot++, icon);
        }

        ItemStack filler = ItemStack.of(Material.GRAY_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(Component.empty()));
        // Fills the whole control row first. The buttons below overwrite slots 45, 47, 48, 49, 51
        // and 53, leaving 46, 50 and 52 as filler.
        for (int i = ITEMS_PER_PAGE; i < 54; i++) {
            menu.setItem(i, filler);
        }

        ItemStack prev = ItemStack.of(Material.ARROW);
        prev.editMeta(meta -> {
            meta.displayName(Component.text("Previous Page", NamedTextColor.YELLOW));
            meta.lore(List.of(Component.text("Page " + (page + 1) + " of " + totalPages, NamedTextColor.GRAY)));
        });
        // Previous and next buttons show the same page text. Which arrow was clicked is told apart
        // by slot 45 versus 53.
        menu.setItem(45, prev);

        ItemStack crafting = ItemStack.of(Material.CRAFTING_TABLE);
        crafting.editMeta(meta -> {
            meta.displayName(Component.text("Crafting Menu", NamedTextColor.GREEN));
            meta.lore(List.of(
                Component.text("Open numbered crafting terminal", NamedTextColor.GRAY),
                Component.text("Craft items using network materials", NamedTextColor.YELLOW)
            ));
        });
        menu.setItem(47, crafting);

        ItemStack diskMenu = ItemStack.of(Material.ENDER_CHEST);
        diskMenu.editMeta(meta -> {
            meta.displayName(Component.text("Disk Slots Menu", NamedTextColor.AQUA));
            meta.lore(List.of(
                Component.text("View slots: " + network.getDisks().size() + "/" + StorageNetwork.MAX_DISKS, NamedTextColor.GRAY),
                Component.text("Click to inspect disk capacity & slots", NamedTextColor.YELLOW)
            ));
        });
        menu.setItem(48, diskMenu);

        ItemStack status = ItemStack.of(Material.NETHER_STAR);
        status.editMeta(meta -> {
            meta.displayName(Component.text("Network Status", NamedTextColor.AQUA));
            meta.lore(List.of(
                Component.text("Used: " + network.getTotalStored() + " / " + network.getCapacity() + " items", NamedTextColor.GRAY),
                Component.text("Disks: " + network.getDisks().size() + "/" + StorageNetwork.MAX_DISKS + " | Energy: " + network.getEnergy(), NamedTextColor.GOLD),
                Component.text("Click items in your inventory to deposit", NamedTextColor.YELLOW),
                Component.text("Click with a Storage Disk to insert disk (max 10)", NamedTextColor.LIGHT_PURPLE)
            ));
        });
        menu.setItem(49, status);

        ItemStack searchMenu = ItemStack.of(Material.COMPASS);
        searchMenu.editMeta(meta -> {
            meta.displayName(Component.text("Search Items", NamedTextColor.GOLD));
            meta.lore(List.of(
                Component.text("Filter: " + (filter.isEmpty() ? "None" : filter), NamedTextColor.AQUA),
                Component.text("Left-click: Type search (within 5m)", NamedTextColor.YELLOW),
                Component.text("Right-click: Clear search filter", NamedTextColor.GRAY)
            ));
        });
        menu.setItem(51, searchMenu);

        ItemStack next = ItemStack.of(Material.ARROW);
        next.editMeta(meta -> {
            meta.displayName(Component.text("Next Page", NamedTextColor.YELLOW));
            meta.lore(List.of(Component.text("Page " + (page + 1) + " of " + totalPages, NamedTextColor.GRAY)));
        });
        menu.setItem(53, next);

        player.openInventory(menu);
    }

    public void openDiskMenu(Player player, Location controller) {
        StorageNetwork network = getNetwork(controller);
        if (network == null) {
            return;
        }
        if (!isWithinRange(player, controller)) {
            player.sendMessage(Component.text("Move within 4-5 blocks of the Storage Controller.", NamedTextColor.RED));
            return;
        }

        DiskHolder holder = new DiskHolder(controller);
        // A 27-slot menu: slots 0-9 hold the disk slots, 22 the back button and 26 the eject
        // hopper. Every other slot is filler.
        Inventory menu = Bukkit.createInventory(holder, 27, Component.text("Controller Disks (" + network.getDisks().size() + "/" + StorageNetwork.MAX_DISKS + ")"));
        holder.setInventory(menu);

        ItemStack filler = ItemStack.of(Material.GRAY_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(Component.empty()));
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        List<DiskSlot> disks = network.getDisks();
        // Always draws MAX_DISKS slots; a slot number past the network's disk count is shown as an
        // empty pane.
        for (int i = 0; i < StorageNetwork.MAX_DISKS; i++) {
            int slotNumber = i + 1;
            if (i < disks.size()) {
                DiskSlot slot = disks.get(i);
                // The icon is a fresh disk item with only display text; it carries none of the
                // slot's stored contents.
                ItemStack diskIcon = plugin.createStorageDiskItem(slot.getCapacity());
                diskIcon.editMeta(meta -> {
                    meta.displayName(Component.text("Slot #" + slotNumber + " - " + slot.getCapacity() + " Disk", NamedTextColor.AQUA));
                    meta.lore(List.of(
                        Component.text("Stored: " + slot.getStoredCount() + " / " + slot.getCapacity(), NamedTextColor.GREEN),
                        Component.text("Click to pick up this disk", NamedTextColor.YELLOW),
                        Component.text("Then click the Hopper to eject to inventory", NamedTextColor.YELLOW)
                    ));
                });
                menu.setItem(i, diskIcon);
            } else {
                ItemStack emptySlot = ItemStack.of(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
                emptySlot.editMeta(meta -> {
                    meta.displayName(Component.text("Slot #" + slotNumber + " - Empty", NamedTextColor.GRAY));
                    meta.lore(List.of(Component.text("Click a Storage Disk in your inventory to insert", NamedTextColor.YELLOW)));
                });
                menu.setItem(i, emptySlot);
            }
        }

        ItemStack back = ItemStack.of(Material.CHEST);
        back.editMeta(meta -> meta.displayName(Component.text("Back to Storage Grid", NamedTextColor.GREEN)));
        menu.setItem(22, back);

        ItemStack eject = ItemStack.of(Material.HOPPER);
        eject.editMeta(meta -> {
            meta.displayName(Component.text("Eject Held Disk", NamedTextColor.RED));
            meta.lore(List.of(
                Component.text("Pick up a disk above, then click here", NamedTextColor.GRAY),
                Component.text("to move it into your inventory.", NamedTextColor.GRAY)
            ));
        });
        menu.setItem(26, eject);

        player.openInventory(menu);
    }

    public void saveNetworks() {
        // If the folder cannot be created the problem is only logged, and the save below is still
        // attempted.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }

        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, StorageNetwork> entry : networks.entrySet()) {
            // The layout is networks.<key>.energy plus networks.<key>.disks.<d>.capacity and
            // .items.<i>.stack/count, which is the same shape loadNetworks reads.
            String base = "networks." + entry.getKey();
            StorageNetwork network = entry.getValue();

            yaml.set(base + ".energy", network.getEnergy());
            List<DiskSlot> disks = network.getDisks();
            // At most MAX_DISKS disks per network are written.
            int max = Math.min(disks.size(), StorageNetwork.MAX_DISKS);
            for (int d = 0; d < max; d++) {
                DiskSlot disk = disks.get(d);
                String diskBase = base + ".disks." + d;
                yaml.set(diskBase + ".capacity", disk.getCapacity());

                int itemIndex = 0;
                for (Map.Entry<ItemStack, Integer> itemEntry : disk.getItems().entrySet()) {
                    yaml.set(diskBase + ".items." + itemIndex + ".stack", itemEntry.getKey());
                    yaml.set(diskBase + ".items." + itemIndex + ".count", itemEntry.getValue());
                    itemIndex++;
                }
            }
        }

        try {
            yaml.save(saveFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save networks.yml: " + e.getMessage());
        }
    }

    public void loadNetworks() {
        if (!saveFile.exists()) {
            return;
        }

        // Each saved network is rebuilt from scratch and put into the map. Saved keys replace
        // existing entries, and entries not in the file are kept.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(saveFile);
        ConfigurationSection networksSection = yaml.getConfigurationSection("networks");
        if (networksSection == null) {
            return;
        }

        for (String locationKey : networksSection.getKeys(false)) {
            StorageNetwork network = new StorageNetwork();
            network.getDisks().clear();
            // Energy missing from the file defaults to 10000, the same as a new StorageNetwork.
            network.setEnergy(networksSection.getInt(locationKey + ".energy", 10000));

            ConfigurationSection disksSection = networksSection.getConfigurationSection(locationKey + ".disks");
            if (disksSection != null) {
                for (String diskKey : disksSection.getKeys(false)) {
                    // Disks after the tenth in a saved network are skipped.
                    if (network.isFullOfDisks()) {
                        break;
                    }

                    // A disk without a saved capacity is rebuilt as a 4096-item disk.
                    int capacity = disksSection.getInt(diskKey + ".capacity", 4096);
                    DiskSlot slot = new DiskSlot(capacity);
                    ConfigurationSection itemsSection = disksSection.getConfigurationSection(diskKey + ".items");
                    if (itemsSection != null) {
                        for (String itemKey : itemsSection.getKeys(false)) {
                            ItemStack stack = itemsSection.getItemStack(itemKey + ".stack");
                            int amount = itemsSection.getInt(itemKey + ".count");
                            if (stack != null && amount > 0) {
                                // Keys are normalized with asOne, and entries with zero or
                                // negative counts are dropped, the same as in
                                // createSlotFromDiskItem.
                                slot.getItems().put(stack.asOne(), amount);
                            }
                        }
                    }
                    network.addDiskSlot(slot);
                }
            }

            networks.put(locationKey, network);
        }
    }

    /**
     * A single disk. Capacity limits the total count across every item type on it, not the number
     * of distinct items.
     */
    public static final class DiskSlot {
        private final int capacity;
        /**
         * Keys are single-count stacks and values are stored totals. LinkedHashMap keeps insertion
         * order, so saves and merges list items the order they were first added.
         */
        private final Map<ItemStack, Integer> items = new LinkedHashMap<>();

        public DiskSlot(int capacity) {
            this.capacity = capacity;
        }

        public int getCapacity() {
            return capacity;
        }

        /**
         * Returns the live map. insert, extract and the loaders change disk contents directly
         * through it.
         */
        public Map<ItemStack, Integer> getItems() {
            return items;
        }

        public int getStoredCount() {
            return items.values().stream().mapToInt(Integer::intValue).sum();
        }

        public int getFreeSpace() {
            // Floored at 0, so a disk holding more than its capacity reports no space instead of a
            // negative number.
            return Math.max(0, capacity - getStoredCount());
        }
    }

    public static final class StorageNetwork {
        public static final int MAX_DISKS = 10;
        /**
         * The list is ordered: insert and extract go through disks from first to last, and
         * removeLastDisk takes the newest one.
         */
        private final List<DiskSlot> disks = new ArrayList<>();
        private int energy = 10000;

        public List<DiskSlot> getDisks() {
            return disks;
        }

        public boolean isFullOfDisks() {
            return disks.size() >= MAX_DISKS;
        }

        public boolean addDiskSlot(DiskSlot slot) {
            if (slot == null || isFullOfDisks()) {
                return false;
            }
            disks.add(slot);
            return true;
        }

        public DiskSlot removeLastDisk() {
            if (disks.isEmpty()) {
                return null;
            }
            return disks.remove(disks.size() - 1);
        }

        public DiskSlot removeDiskAt(int index) {
            if (index < 0 || index >= disks.size()) {
                return null;
            }
            return disks.remove(index);
        }

        public int getEnergy() {
            return energy;
        }

        public void setEnergy(int energy) {
            // Negative energy is stored as 0.
            this.energy = Math.max(0, energy);
        }

        public int getCapacity() {
            return disks.stream().mapToInt(DiskSlot::getCapacity).sum();
        }

        public int getTotalStored() {
            return disks.stream().mapToInt(DiskSlot::getStoredCount).sum();
        }

        public Map<ItemStack, Integer> getItems() {
            // Builds a new map, so editing it does not change the disks. Stone on two disks, 100
            // and 50, becomes one entry of 150.
            Map<ItemStack, Integer> merged = new LinkedHashMap<>();
            for (DiskSlot disk : disks) {
                disk.getItems().forEach((item, count) -> merged.merge(item, count, Integer::sum));
            }
            return merged;
        }

        // Fills disks in order; returns how many items were actually stored
        public int insert(ItemStack template, int amount) {
            int remaining = amount;
            int totalInserted = 0;
            // The key has amount 1 so it equals the keys stored on disks, whatever the template's
            // amount.
            ItemStack key = template.asOne();

            for (DiskSlot disk : disks) {
                if (remaining <= 0) {
                    break;
                }
                // Free space counts every item type on the disk. A 100-capacity disk holding 90
                // dirt has room for only 10 stone.
                int free = disk.getFreeSpace();
                if (free <= 0) {
                    continue;
                }

                // With disks of free space 10 and 100, inserting 30 puts 10 on the first and 20 on
                // the second and returns 30. When every disk is full the return is below amount,
                // and the caller must deal with the remainder.
                int inserted = Math.min(free, remaining);
                disk.getItems().merge(key, inserted, Integer::sum);
                remaining -= inserted;
                totalInserted += inserted;
            }

            return totalInserted;
        }

        public ItemStack extract(ItemStack template, int amount) {
            ItemStack key = template.asOne();
            int remaining = amount;
            int extracted = 0;

            for (DiskSlot disk : disks) {
                if (remaining <= 0) {
                    break;
                }
                // The lookup relies on ItemStack equality. Only stacks whose type and meta equal
                // the template's are found.
                Integer stored = disk.getItems().get(key);
                if (stored == null || stored <= 0) {
                    continue;
                }
                int taken = Math.min(stored, remaining);
                // A count that reaches zero removes the key, so the merged grid view never lists
                // an item with 0 stored.
                if (stored - taken <= 0) {
                    disk.getItems().remove(key);
                } else {
                    disk.getItems().put(key, stored - taken);
                }
                remaining -= taken;
                extracted += taken;
            }

            if (extracted <= 0) {
                // Returns null rather than an empty stack when nothing matched or amount was 0 or
                // less.
                return null;
            }

            ItemStack result = key.clone();
            // The amount is the total taken across all disks, for example 40 from one disk plus 24
            // from the next gives 64.
            result.setAmount(extracted);
            return result;
        }
    }

    /**
     * Marks an open inventory as a storage grid and remembers which controller it belongs to, so
     * click handling can find the network again.
     */
    public static final class GridHolder implements InventoryHolder {
        private final Location controllerLoc;
        private Inventory inventory;

        public GridHolder(Location controllerLoc) {
            this.controllerLoc = controllerLoc;
        }

        public Location getControllerLoc() {
            return controllerLoc;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Does the same for the disk slot menu, so its clicks can be told apart from grid clicks.
     */
    public static final class DiskHolder implements InventoryHolder {
        private final Location controllerLoc;
        private Inventory inventory;

        public DiskHolder(Location controllerLoc) {
            this.controllerLoc = controllerLoc;
        }

        public Location getControllerLoc() {
            return controllerLoc;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
