/*
 * Stand-in for the Paper server API: a connected player. Beside the API the plugin calls, it
 * carries the host's side of the player's actions (chat, commands, clicks, placing, breaking,
 * right-clicking), each fired as the event the server would fire, and keeps every message it is
 * sent as plain text.
 */
package org.bukkit.entity;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final UUID id = UUID.randomUUID();
    private final Set<String> permissions;
    private final PlayerInventory inventory;
    private final List<String> messages = new ArrayList<>();
    private ItemStack cursor;
    private InventoryView openView;
    private boolean online = true;

    public Player(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
        this.inventory = new PlayerInventory(this);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return online;
    }

    /** Host side: the player has left. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Host side: every message sent to the player, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The stack on the cursor, or null. */
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /** The open menu's view, or null when only the player's own inventory is shown. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Replaces the open view; the cursor stays as it is. */
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(this, inventory);
        return openView;
    }

    /** Closes the open view and, as the game does, puts the cursor's stack back in the inventory. */
    public void closeInventory() {
        if (openView != null) {
            InventoryView closed = openView;
            openView = null;
            call(new InventoryCloseEvent(closed));
        }
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(drop -> getWorld().dropItemNaturally(getLocation(), drop));
            cursor = null;
        }
    }

    // --- The host's side of the player's actions ---

    /** Sends a chat line; unless cancelled, every online player sees it. */
    public AsyncChatEvent chat(String text) {
        AsyncChatEvent event = call(new AsyncChatEvent(this, Component.text(text)));
        if (!event.isCancelled()) {
            Audience.audience(Bukkit.getOnlinePlayers()).sendMessage(Component.text("<" + name + "> " + text));
        }
        return event;
    }

    public boolean performCommand(String line) {
        return Bukkit.getServer().dispatchCommand(this, line);
    }

    public InventoryClickEvent click(int rawSlot, ClickType click) {
        return call(new InventoryClickEvent(openView, rawSlot, click));
    }

    public InventoryDragEvent drag() {
        return call(new InventoryDragEvent(openView));
    }

    /** Right-clicks the block, once per hand, main hand first. */
    public void rightClick(Block block) {
        for (EquipmentSlot hand : EquipmentSlot.values()) {
            call(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, block, hand));
        }
    }

    /** Left-clicks the block with the main hand, as the first hit of mining it. */
    public PlayerInteractEvent leftClick(Block block) {
        return call(new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, block, EquipmentSlot.HAND));
    }

    /** Places the held item at the block; unless cancelled, one item is used up. */
    public BlockPlaceEvent placeItem(Block block) {
        ItemStack hand = inventory.getItemInMainHand();
        Material before = block.getType();
        block.setType(hand.getType());
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, this, hand));
        if (event.isCancelled()) {
            block.setType(before);
        } else {
            hand.setAmount(hand.getAmount() - 1);
            inventory.setItemInMainHand(hand);
        }
        return event;
    }

    /** Breaks the block; unless cancelled it becomes air and, unless told not to, drops its item. */
    public BlockBreakEvent breakBlock(Block block) {
        BlockBreakEvent event = call(new BlockBreakEvent(block, this));
        if (!event.isCancelled()) {
            Material was = block.getType();
            block.setType(Material.AIR);
            if (event.isDropItems() && !was.isAir()) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), ItemStack.of(was));
            }
        }
        return event;
    }

    private <E extends Event> E call(E event) {
        Bukkit.getServer().getPluginManager().callEvent(event);
        return event;
    }
}
