/*
 * Handles every player-facing interaction with storage controllers. Placing a controller-tagged
 * item turns the block into a lodestone and registers a network there; breaking it drops the
 * controller and its disks; right-clicking opens the item grid. Two chest menus are told apart by
 * inventory holder: the grid moves items between the player's inventory and the network, and the
 * disk menu moves disk items in and out of up to ten slots. Search text is typed into chat, read
 * on the async chat thread and applied on the main thread, while a repeating task and the quit
 * handler cancel pending searches. State lives in NetworkManager, and after each change the
 * handlers call updateDisplay and then reopen the menu so it shows the new contents.
 */
package net.norvano.infa_storage;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class StorageListener implements Listener {
    private final InfaStoragePlugin plugin;
    private final NetworkManager networkManager;

    public StorageListener(InfaStoragePlugin plugin, NetworkManager networkManager) {
        this.plugin = plugin;
        this.networkManager = networkManager;
        // First run after 20 ticks and then every 20 ticks, about once per second on the main
        // thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickSearchRange, 20L, 20L);
    }

    /**
     * For each player awaiting a search, it scans a 13 by 13 by 13 block cube centred on them for
     * a location that has a network and passes isWithinRange. If none is found, it feeds "cancel"
     * to consumeSearchInput as if the player had typed it. One waiting player costs up to 2197
     * getNetwork lookups per run.
     */
    private void tickSearchRange() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            if (!networkManager.isAwaitingSearch(id)) continue;

            boolean nearAny = false;
            for (World world : Bukkit.getWorlds()) {
                // Only the player's own world is scanned; the loop over all worlds just finds it.
                if (!world.equals(player.getWorld())) continue;
                Location pLoc = player.getLocation();
                for (int dx = -6; dx <= 6 && !nearAny; dx++) {
                    for (int dy = -6; dy <= 6 && !nearAny; dy++) {
                        for (int dz = -6; dz <= 6; dz++) {
                            Location check = new Location(world,
                                    pLoc.getBlockX() + dx,
                                    pLoc.getBlockY() + dy,
                                    pLoc.getBlockZ() + dz);
                            if (networkManager.getNetwork(check) != null && networkManager.isWithinRange(player, check)) {
                                nearAny = true;
                                // This break leaves only the dz loop; the outer two loops stop
                                // because their conditions also test nearAny.
                                break;
                            }
                        }
                    }
                }
            }
            if (!nearAny) {
                networkManager.consumeSearchInput(player, "cancel");
            }
        }
    }

    /**
     * A lodestone counts as a controller only when a network is registered at its exact location,
     * so every handler ignores ordinary lodestones.
     */
    private boolean isControllerBlock(Block block) {
        if (block == null) return false;
        if (block.getType() != Material.LODESTONE) return false;
        return networkManager.getNetwork(block.getLocation()) != null;
    }

    /**
     * With HIGHEST priority and ignoreCancelled, this runs after lower-priority handlers and only
     * if none of them cancelled the placement.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack hand = event.getItemInHand();
        // Only items whose persistent data type tag reads "controller" become controllers. The
        // placed block is then forced to lodestone whatever the item's material, because
        // isControllerBlock requires that type.
        if (!hand.hasItemMeta()) return;
        String type = hand.getItemMeta().getPersistentDataContainer().get(plugin.getItemTypeKey(), PersistentDataType.STRING);
        if (!"controller".equals(type)) return;
        Block placed = event.getBlockPlaced();
        placed.setType(Material.LODESTONE);
        networkManager.createOrGetNetwork(placed.getLocation());
        event.getPlayer().sendMessage(Component.text("Storage Controller online.", NamedTextColor.GREEN));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isControllerBlock(block)) return;

        // Vanilla drops are turned off so the bare lodestone does not drop. Instead, each disk is
        // rebuilt as an item from its slot and dropped at the block centre (+0.5 on each axis),
        // together with a new controller item.
        event.setDropItems(false);
        Location loc = block.getLocation();
        NetworkManager.StorageNetwork net = networkManager.getNetwork(loc);
        if (net != null) {
            for (NetworkManager.DiskSlot slot : net.getDisks()) {
                ItemStack diskItem = networkManager.buildDiskItemFromSlot(slot);
                block.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), diskItem);
            }
            block.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), plugin.createControllerItem());
        }
        // Removal comes last, after the disks have been read from the network and turned into
        // items.
        networkManager.removeNetwork(loc);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once per hand; skipping the off-hand call keeps one click from
        // opening the grid twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Only a right-click opens the grid; a left-click goes on to mine the controller.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        if (clicked != null && isControllerBlock(clicked)) {
            // The event is cancelled before the range check, so vanilla lodestone use never runs
            // on a controller, even when the player is too far away.
            event.setCancelled(true);
            Player player = event.getPlayer();
            Location loc = clicked.getLocation();
            if (!networkManager.isWithinRange(player, loc)) {
                // The distance in this message is only text; the real limit is whatever
                // isWithinRange tests.
                player.sendMessage(Component.text("Move within 4-5 blocks of the Storage Controller.", NamedTextColor.RED));
                return;
            }
            networkManager.openGrid(player, loc);
        }
    }

    /**
     * Top slots 0 to 44 show stored items, and 45 to 53 hold the controls: 45 previous page, 47
     * crafting, 48 disk menu, 51 search, 53 next page. A click in the player's own inventory tries
     * to store the clicked stack.
     */
    @EventHandler(ignoreCancelled = true)
    public void onGridClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        if (!(event.getInventory().getHolder() instanceof NetworkManager.GridHolder holder)) return;

        // Every click is cancelled up front so nothing moves through vanilla inventory handling;
        // all transfers below go through the network explicitly.
        event.setCancelled(true);
        Location loc = holder.getControllerLoc();
        // Range is checked again on each click because the menu stays open while the player walks
        // away.
        if (!networkManager.isWithinRange(player, loc)) {
            player.closeInventory();
            player.sendMessage(Component.text("Moved out of range of Storage Controller.", NamedTextColor.RED));
            return;
        }
        NetworkManager.StorageNetwork net = networkManager.getNetwork(loc);
        if (net == null) return;

        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();

        // Raw slots below the top inventory's size belong to the grid; higher ones are the
        // player's inventory.
        if (rawSlot >= 0 && rawSlot < topSize) {
            if (rawSlot < 45) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || clicked.getType() == Material.AIR) return;

                ItemStack template = clicked.clone();
                // The shown stack becomes a lookup template: its last two lore lines are dropped
                // when at least two exist, and an emptied list becomes null so the template has no
                // lore at all. extract matches this template, not the shown stack.
                template.editMeta(meta -> {
                    List<Component> lore = meta.hasLore() ? new ArrayList<>(meta.lore()) : new ArrayList<>();
                    if (lore.size() >= 2) {
                        lore.remove(lore.size() - 1);
                        lore.remove(lore.size() - 1);
                    }
                    meta.lore(lore.isEmpty() ? null : lore);
                });

                // Right-click takes one item, and any other click takes a full stack capped at 64;
                // for ender pearls, whose max stack size is 16, that is 16.
                int want = event.isRightClick() ? 1 : Math.min(template.getMaxStackSize(), 64);
                ItemStack extracted = net.extract(template, want);
                if (extracted != null) {
                    // Extracted items go into the player's inventory, and what does not fit is
                    // dropped at their feet.
                    giveOrDrop(player, extracted);
                    networkManager.updateDisplay(loc, net);
                    // Reopening rebuilds the grid so counts and pages reflect the extraction.
                    networkManager.openGrid(player, loc);
                }
            } else {
                if (rawSlot == 45) { // Previous
                    // Pages are kept per player UUID, and this handler only steps the value by
                    // one.
                    networkManager.setPage(player.getUniqueId(), networkManager.getPage(player.getUniqueId()) - 1);
                    networkManager.openGrid(player, loc);
                } else if (rawSlot == 47) { // Crafting
                    plugin.getCraftingTerminalManager().openCraftingMenu(player, loc, 0);
                } else if (rawSlot == 48) { // Disk menu
                    networkManager.openDiskMenu(player, loc);
                } else if (rawSlot == 51) { // Search
                    // Right-click clears the active filter and redraws; any other click starts the
                    // chat prompt that onAsyncChat completes.
                    if (event.getClick() == ClickType.RIGHT) {
                        networkManager.setSearchQuery(player.getUniqueId(), "");
                        networkManager.openGrid(player, loc);
                    } else {
                        networkManager.startSearchPrompt(player, loc);
                    }
                } else if (rawSlot == 53) { // Next
                    networkManager.setPage(player.getUniqueId(), networkManager.getPage(player.getUniqueId()) + 1);
                    networkManager.openGrid(player, loc);
                }
            }
        } else {
            ItemStack invItem = event.getCurrentItem();
            if (invItem == null || invItem.getType() == Material.AIR) return;

            String itemType = null;
            if (invItem.hasItemMeta()) {
                itemType = invItem.getItemMeta().getPersistentDataContainer().get(plugin.getItemTypeKey(), PersistentDataType.STRING);
            }

            // Items tagged with the "disk_" prefix are turned away here so they are never stored
            // as ordinary items.
            if (itemType != null && itemType.startsWith("disk_")) {
                player.sendMessage(Component.text("Open the Disk Slots Menu (slot 48) to insert or remove disks.", NamedTextColor.YELLOW));
                return;
            }

            // Shift-click and left-click offer the whole stack, and right-click offers one:
            // right-clicking 32 cobblestone offers 1 and leaves 31 once it is stored.
            int amountToMove = event.isShiftClick() ? invItem.getAmount() : Math.min(invItem.getAmount(), event.isRightClick() ? 1 : invItem.getAmount());
            // insert returns how many were stored, which can be fewer than offered when capacity
            // runs out; the remainder stays in the slot.
            int inserted = net.insert(invItem, amountToMove);
            if (inserted > 0) {
                int left = invItem.getAmount() - inserted;
                // The slot is emptied when nothing is left, rather than keeping a zero-amount
                // stack.
                if (left <= 0) {
                    event.setCurrentItem(null);
                } else {
                    invItem.setAmount(left);
                }
                networkManager.updateDisplay(loc, net);
                networkManager.openGrid(player, loc);
            } else {
                // Zero stored is reported to the player as a lack of capacity.
                player.sendMessage(Component.text("Not enough disk capacity in network.", NamedTextColor.RED));
            }
        }
    }

    /**
     * Top slots 0 to 9 follow the network's disk list by index, slot 22 returns to the grid, and
     * slot 26 moves the cursor item into the inventory. Clicking a disk in the player's own
     * inventory inserts one of it directly.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDiskMenuClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        if (!(event.getInventory().getHolder() instanceof NetworkManager.DiskHolder holder)) return;

        event.setCancelled(true);
        Location loc = holder.getControllerLoc();

        if (!networkManager.isWithinRange(player, loc)) {
            player.closeInventory();
            player.sendMessage(Component.text("Moved out of range of Storage Controller.", NamedTextColor.RED));
            return;
        }

        NetworkManager.StorageNetwork net = networkManager.getNetwork(loc);
        if (net == null) return;

        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();

        if (rawSlot >= 0 && rawSlot < topSize) {
            if (rawSlot == 22) {
                // The cursor's item, such as a disk just taken out, goes into the inventory with
                // any overflow dropped, so the grid opens with an empty cursor.
                ItemStack cursor = event.getCursor();
                player.setItemOnCursor(null);
                if (cursor != null && cursor.getType() != Material.AIR) {
                    giveOrDrop(player, cursor);
                }
                networkManager.openGrid(player, loc);
                return;
            }

            if (rawSlot == 26) {
                // The cursor stack is read before the cursor is cleared, then handed to the
                // inventory with any overflow dropped.
                ItemStack cursor = event.getCursor();
                if (cursor != null && cursor.getType() != Material.AIR) {
                    player.setItemOnCursor(null);
                    giveOrDrop(player, cursor);
                    player.sendMessage(Component.text("Moved disk to your inventory.", NamedTextColor.GREEN));
                    networkManager.openDiskMenu(player, loc);
                    return;
                } else {
                    player.sendMessage(Component.text("Click a disk in slots 1-10 first, then click the Hopper to place it in your inventory.", NamedTextColor.YELLOW));
                    return;
                }
            }

            if (rawSlot >= 0 && rawSlot < NetworkManager.StorageNetwork.MAX_DISKS) {
                List<NetworkManager.DiskSlot> disks = net.getDisks();
                ItemStack cursor = event.getCursor();

                // An index below the disk count is an occupied slot, so clicking it takes that
                // disk; at or past the count, a disk on the cursor is inserted instead.
                if (rawSlot < disks.size()) {
                    // The removed disk goes onto the cursor, so the cursor must be empty first or
                    // its item would be replaced.
                    if (cursor != null && cursor.getType() != Material.AIR) {
                        player.sendMessage(Component.text("Clear your cursor first (or click the Hopper in slot 26) before taking a disk.", NamedTextColor.RED));
                        return;
                    }
                    NetworkManager.DiskSlot removed = net.removeDiskAt(rawSlot);
                    if (removed != null) {
                        player.setItemOnCursor(networkManager.buildDiskItemFromSlot(removed));
                        networkManager.updateDisplay(loc, net);
                        player.sendMessage(Component.text("Removed disk from Slot #" + (rawSlot + 1) + " (" + net.getDisks().size() + "/10).", NamedTextColor.YELLOW));
                        networkManager.openDiskMenu(player, loc);
                    }
                } else {
                    if (cursor != null && cursor.getType() != Material.AIR && cursor.hasItemMeta()) {
                        String type = cursor.getItemMeta().getPersistentDataContainer().get(plugin.getItemTypeKey(), PersistentDataType.STRING);
                        if (type != null && type.startsWith("disk_")) {
                            if (net.isFullOfDisks()) {
                                player.sendMessage(Component.text("Controller is full (10/10 disks).", NamedTextColor.RED));
                                return;
                            }
                            // Capacity comes from the tag itself: "disk_512" minus its
                            // five-character prefix parses to 512, so any "disk_" tag must end in
                            // a plain integer for parseInt.
                            int cap = Integer.parseInt(type.substring(5));
                            NetworkManager.DiskSlot slotObj = networkManager.createSlotFromDiskItem(cursor, cap);
                            if (net.addDiskSlot(slotObj)) {
                                int left = cursor.getAmount() - 1;
                                // One disk goes in per click; three stacked on the cursor leave
                                // two there through asQuantity.
                                player.setItemOnCursor(left <= 0 ? null : cursor.asQuantity(left));
                                networkManager.updateDisplay(loc, net);
                                player.sendMessage(Component.text("Inserted " + cap + " Disk (" + net.getDisks().size() + "/10).", NamedTextColor.GREEN));
                                networkManager.openDiskMenu(player, loc);
                            }
                        }
                    }
                }
            }
        } else {
            ItemStack invItem = event.getCurrentItem();
            if (invItem == null || invItem.getType() == Material.AIR || !invItem.hasItemMeta()) return;

            String type = invItem.getItemMeta().getPersistentDataContainer().get(plugin.getItemTypeKey(), PersistentDataType.STRING);
            // This is the same insertion as the cursor path, but it takes one disk from the
            // clicked stack in the player's inventory.
            if (type != null && type.startsWith("disk_")) {
                if (net.isFullOfDisks()) {
                    player.sendMessage(Component.text("Controller is full (10/10 disks).", NamedTextColor.RED));
                    return;
                }
                int cap = Integer.parseInt(type.substring(5));
                NetworkManager.DiskSlot slotObj = networkManager.createSlotFromDiskItem(invItem, cap);
                if (net.addDiskSlot(slotObj)) {
                    int left = invItem.getAmount() - 1;
                    if (left <= 0) {
                        event.setCurrentItem(null);
                    } else {
                        invItem.setAmount(left);
                    }
                    networkManager.updateDisplay(loc, net);
                    player.sendMessage(Component.text("Inserted " + cap + " Disk (" + net.getDisks().size() + "/10).", NamedTextColor.GREEN));
                    networkManager.openDiskMenu(player, loc);
                }
            }
        }
    }

    /**
     * Drags are a separate event that the click handlers never see, so any drag in either menu is
     * cancelled outright.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof NetworkManager.GridHolder ||
                event.getInventory().getHolder() instanceof NetworkManager.DiskHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * This runs on a chat thread, so only the awaiting check, cancellation and plain-text
     * conversion happen here. Cancelling keeps the typed query out of public chat, and the query
     * itself is applied on the main thread.
     */
    @EventHandler
    public void onAsyncChat(AsyncChatEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (!networkManager.isAwaitingSearch(id)) return;
        event.setCancelled(true);
        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player is looked up again by UUID because they may have left between the chat
            // message and the scheduled task.
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) {
                networkManager.consumeSearchInput(player, plain);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // This sends the same "cancel" input the range task uses, so a pending search ends when
        // the player leaves.
        networkManager.consumeSearchInput(event.getPlayer(), "cancel");
    }

    /**
     * addItem returns the stacks it could not place; each is dropped at the player's location, so
     * nothing is lost when the inventory is full.
     */
    private void giveOrDrop(Player player, ItemStack stack) {
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
        for (ItemStack drop : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }
}
