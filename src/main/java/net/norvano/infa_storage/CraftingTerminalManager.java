/*
 * Shows a paged chest menu of the server's shaped and shapeless recipes and crafts them from the
 * items held in a storage network. openCraftingMenu filters, sorts and draws one page, and stores
 * the page and the full sorted list in a TerminalHolder. onCraftingClick reads that holder back to
 * turn a clicked slot into a recipe, then extracts ingredients from the network and hands the
 * results to the player. Search filters are kept per player: startSearch flags a player, and the
 * next chat message they send is taken as the filter. Ingredients are compared as string keys,
 * "VID:" plus the visual id for plugin items and "MAT:" plus the material name for everything
 * else.
 */
package net.norvano.infa_storage;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.persistence.PersistentDataType;

public final class CraftingTerminalManager implements Listener {
    /**
     * Forty-five slots are the top five rows of the 54-slot chest, so a recipe's slot is its
     * offset within the page; the bottom row, slots 45 to 53, holds the controls.
     */
    private static final int RECIPES_PER_PAGE = 45;

    private final InfaStoragePlugin plugin;
    private final NetworkManager networkManager;
    /**
     * Holds only non-empty, trimmed, lower-case queries; a player with no entry has no filter, and
     * getSearchQuery returns "" for them.
     */
    private final Map<UUID, String> searchQueries = new HashMap<>();
    /**
     * Players whose next chat message will be taken as a search term; the entry is cleared by that
     * first message.
     */
    private final Set<UUID> awaitingSearch = ConcurrentHashMap.newKeySet();

    public CraftingTerminalManager(InfaStoragePlugin plugin, NetworkManager networkManager) {
        this.plugin = plugin;
        this.networkManager = networkManager;
    }

    public String getSearchQuery(UUID playerId) {
        return searchQueries.getOrDefault(playerId, "");
    }

    /**
     * Null or whitespace-only input removes the filter. Anything else is stored trimmed and
     * lower-cased, so "  Oak Planks " becomes "oak planks", which matchesRecipeFilter needs
     * because it compares against lower-case text.
     */
    public void setSearchQuery(UUID playerId, String query) {
        String trimmed = query == null ? "" : query.trim();
        if (trimmed.isEmpty()) {
            searchQueries.remove(playerId);
        } else {
            searchQueries.put(playerId, trimmed.toLowerCase(Locale.ROOT));
        }
    }

    public void startSearch(Player player, Location controllerLoc) {
        // The range check comes first, so a player who is too far away is never left waiting for a
        // search term.
        if (!networkManager.isWithinRange(player, controllerLoc)) {
            player.sendMessage(Component.text("Too far from Storage Controller.", NamedTextColor.RED));
            return;
        }
        awaitingSearch.add(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(Component.text("Type a recipe search term in chat (or 'clear' / 'cancel'):", NamedTextColor.AQUA));
    }

    @EventHandler
    public void onChatSearch(AsyncChatEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // remove returns true only if the player was flagged, so one call both tests and clears
        // the flag; all other chat passes through untouched.
        if (!awaitingSearch.remove(id)) return;
        event.setCancelled(true);

        // The text is read on the chat thread, but the reply, the filter change and the menu
        // reopening are passed to runTask so they happen on the server's main thread.
        String msg = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(id);
            // The player may have left between sending the message and the task running.
            if (player == null || !player.isOnline()) return;
            // "cancel" leaves the current filter as it was, "clear" removes it, and any other text
            // becomes the new filter after setSearchQuery normalises it, although the echoed
            // message shows the text as typed.
            if (msg.equalsIgnoreCase("cancel")) {
                player.sendMessage(Component.text("Crafting search cancelled.", NamedTextColor.GRAY));
            } else if (msg.equalsIgnoreCase("clear")) {
                setSearchQuery(id, "");
                player.sendMessage(Component.text("Crafting search cleared.", NamedTextColor.YELLOW));
            } else {
                setSearchQuery(id, msg);
                player.sendMessage(Component.text("Filtering recipes by: \"" + msg + "\"", NamedTextColor.GREEN));
            }

            // Keys are "world:x:y:z"; reopen the menu at the first reachable controller
            for (String key : getActiveControllerKeys()) {
                String[] parts = key.split(":");
                if (parts.length != 4) continue;
                World world = Bukkit.getWorld(parts[0]);
                if (world == null) continue;
                Location loc = new Location(world, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                // Only the first key that has a network and is within the player's range opens a
                // menu; the return stops the loop there.
                if (networkManager.getNetwork(loc) == null) continue;
                if (!networkManager.isWithinRange(player, loc)) continue;
                openCraftingMenu(player, loc, 0);
                return;
            }
        });
    }

    private Collection<String> getActiveControllerKeys() {
        return networkManager.getNetworkKeys();
    }

    /**
     * Keeps only shaped and shapeless recipes and then sorts them. The comparator calls
     * maxCraftable for both sides of every comparison, and each call rebuilds the network's
     * counts.
     */
    private List<Recipe> collectRecipes(NetworkManager.StorageNetwork storageNetwork, String query) {
        List<Recipe> all = new ArrayList<>();
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (!(r instanceof ShapedRecipe) && !(r instanceof ShapelessRecipe)) continue;
            if (!matchesRecipeFilter(r.getResult(), query)) continue;
            all.add(r);
        }
        // Plugin items first, then craftable recipes (most craftable first), then by name
        all.sort((first, second) -> {
            boolean firstOwn = isPluginResult(first.getResult());
            boolean secondOwn = isPluginResult(second.getResult());
            if (firstOwn != secondOwn) return firstOwn ? -1 : 1;

            int firstCraftable = maxCraftable(storageNetwork, first);
            int secondCraftable = maxCraftable(storageNetwork, second);
            boolean firstCan = firstCraftable > 0;
            boolean secondCan = secondCraftable > 0;
            if (firstCan != secondCan) return firstCan ? -1 : 1;
            // Craftable recipes are ordered by count, highest first: with 12 and 3, compare(3, 12)
            // is negative, so the 12 goes first. Equal counts, and pairs where neither can be
            // crafted, fall through to the name comparison.
            if (firstCan && firstCraftable != secondCraftable) return Integer.compare(secondCraftable, firstCraftable);
            return displayNameOf(first.getResult()).compareToIgnoreCase(displayNameOf(second.getResult()));
        });
        return all;
    }

    /**
     * The query is already lower-case. Underscores in the material name become spaces, so "oak
     * plank" matches OAK_PLANKS, and the display name is also checked so renamed items can be
     * found by the name shown.
     */
    private boolean matchesRecipeFilter(ItemStack result, String query) {
        if (query == null || query.isBlank()) return true;
        String mat = result.getType().name().replace('_', ' ').toLowerCase(Locale.ROOT);
        if (mat.contains(query)) return true;
        return displayNameOf(result).toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Uses the same "visual_id" key as itemKey, so a result counted as a plugin item here is also
     * keyed by VID when ingredients are matched.
     */
    private boolean isPluginResult(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return false;
        return stack.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(plugin, "visual_id"), PersistentDataType.STRING);
    }

    /**
     * Without a custom name, the material name is put in sentence case: DIAMOND_SWORD becomes
     * "Diamond sword".
     */
    private String displayNameOf(ItemStack stack) {
        if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) {
            return PlainTextComponentSerializer.plainText().serialize(stack.getItemMeta().displayName());
        }
        String raw = stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /**
     * Rebuilds the filtered, sorted list on every open, and returns without a message when the
     * location has no network.
     */
    public void openCraftingMenu(Player player, Location controllerLoc, int page) {
        NetworkManager.StorageNetwork storageNetwork = networkManager.getNetwork(controllerLoc);
        if (storageNetwork == null) return;
        if (!networkManager.isWithinRange(player, controllerLoc)) {
            player.sendMessage(Component.text("Move within 4-5 blocks of the Storage Controller.", NamedTextColor.RED));
            return;
        }

        String filter = getSearchQuery(player.getUniqueId());
        List<Recipe> recipes = collectRecipes(storageNetwork, filter);
        // There is always at least one page, so an empty result still shows "P1/1", and 100
        // recipes give ceil(100/45) = 3 pages. Clamping the page lets the arrows send page - 1 or
        // page + 1 without checks: -1 becomes 0, and past the end becomes the last page.
        int totalPages = Math.max(1, (int) Math.ceil(recipes.size() / (double) RECIPES_PER_PAGE));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        String suffix = filter.isEmpty() ? "" : " [" + filter + "]";

        // The holder is created before the inventory and linked afterwards; its type is what lets
        // onCraftingClick recognise this menu.
        TerminalHolder holder = new TerminalHolder(controllerLoc, safePage, recipes);
        Inventory gui = Bukkit.createInventory(holder, 54, Component.text("Crafting Terminal P" + (safePage + 1) + "/" + totalPages + suffix));
        holder.setInventory(gui);

        int start = safePage * RECIPES_PER_PAGE;
        int end = Math.min(recipes.size(), start + RECIPES_PER_PAGE);
        int slot = 0;
        for (int i = start; i < end; i++) {
            Recipe r = recipes.get(i);
            // The number runs across all pages, so the first slot of page 2 shows #46.
            int num = i + 1;
            int craftable = maxCraftable(storageNetwork, r);
            ItemStack icon = r.getResult().clone();
            // The icon amount is kept between 1 and the maximum stack size.
            icon.setAmount(Math.max(1, Math.min(icon.getMaxStackSize(), icon.getAmount())));
            icon.editMeta(meta -> {
                List<Component> lore = meta.hasLore() ? new ArrayList<>(meta.lore()) : new ArrayList<>();
                lore.add(Component.text("#" + num + " | Can craft: " + craftable + "x", craftable > 0 ? NamedTextColor.GREEN : NamedTextColor.RED));
                // Both maps are rebuilt for every icon; the lore lists each ingredient key with
                // the amount held and the amount needed.
                Map<String, Integer> available = getAvailableCounts(storageNetwork);
                Map<String, Integer> reqs = getRequiredCounts(r, available);
                for (Map.Entry<String, Integer> req : reqs.entrySet()) {
                    int have = available.getOrDefault(req.getKey(), 0);
                    int need = req.getValue();
                    lore.add(Component.text("  - " + formatKey(req.getKey()) + ": " + have + "/" + need, have >= need ? NamedTextColor.GREEN : NamedTextColor.RED));
                }
                lore.add(Component.text("Click: Craft 1 | Shift-click: Craft up to 8", NamedTextColor.YELLOW));
                meta.lore(lore);
            });
            gui.setItem(slot++, icon);
        }

        // The panes fill the whole bottom row first, and slots 45, 49, 51 and 53 are then
        // overwritten with the controls.
        ItemStack filler = ItemStack.of(Material.GRAY_STAINED_GLASS_PANE);
        filler.editMeta(m -> m.displayName(Component.empty()));
        for (int i = RECIPES_PER_PAGE; i < 54; i++) gui.setItem(i, filler);

        ItemStack prev = ItemStack.of(Material.ARROW);
        prev.editMeta(m -> m.displayName(Component.text("Previous Page", NamedTextColor.YELLOW)));
        gui.setItem(45, prev);

        ItemStack back = ItemStack.of(Material.CHEST);
        back.editMeta(m -> m.displayName(Component.text("Back to Storage Grid", NamedTextColor.GREEN)));
        gui.setItem(49, back);

        ItemStack search = ItemStack.of(Material.COMPASS);
        search.editMeta(m -> {
            m.displayName(Component.text("Search Recipes", NamedTextColor.GOLD));
            m.lore(List.of(Component.text("Filter: " + (filter.isEmpty() ? "None" : filter), NamedTextColor.AQUA), Component.text("Left-click: Search | Right-click: Clear", NamedTextColor.YELLOW)));
        });
        gui.setItem(51, search);

        ItemStack next = ItemStack.of(Material.ARROW);
        next.editMeta(m -> m.displayName(Component.text("Next Page", NamedTextColor.YELLOW)));
        gui.setItem(53, next);

        player.openInventory(gui);
    }

    @EventHandler
    public void onCraftingClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getInventory().getHolder() instanceof TerminalHolder holder)) return;
        // Every click is cancelled while this menu is open, including clicks in the player's own
        // inventory, so no items can be moved.
        event.setCancelled(true);

        int rawSlot = event.getRawSlot();
        // Raw slots of 54 and above belong to the player's inventory and are ignored after the
        // cancel.
        if (rawSlot < 0 || rawSlot >= 54) return;

        Location loc = holder.getControllerLoc();
        // Range is checked again on every click, not only when the menu opens.
        if (!networkManager.isWithinRange(player, loc)) {
            player.closeInventory();
            player.sendMessage(Component.text("Moved out of range of Storage Controller.", NamedTextColor.RED));
            return;
        }

        if (rawSlot == 45) {
            openCraftingMenu(player, loc, holder.getPage() - 1);
            return;
        }
        if (rawSlot == 53) {
            openCraftingMenu(player, loc, holder.getPage() + 1);
            return;
        }
        if (rawSlot == 49) {
            networkManager.openGrid(player, loc);
            return;
        }
        if (rawSlot == 51) {
            // Only a plain right-click clears the filter and returns to page 0; every other click
            // type starts a chat search.
            if (event.getClick() == ClickType.RIGHT) {
                setSearchQuery(player.getUniqueId(), "");
                openCraftingMenu(player, loc, 0);
            } else {
                startSearch(player, loc);
            }
            return;
        }

        // The slot is mapped into the list saved in the holder, which is the list drawn on the
        // page; the panes of the bottom row and indexes outside that list are ignored.
        int recipeIndex = holder.getPage() * RECIPES_PER_PAGE + rawSlot;
        if (rawSlot >= RECIPES_PER_PAGE || recipeIndex < 0 || recipeIndex >= holder.getRecipes().size()) return;

        Recipe recipe = holder.getRecipes().get(recipeIndex);
        NetworkManager.StorageNetwork storageNetwork = networkManager.getNetwork(loc);
        if (storageNetwork == null) return;
        // The amount is worked out again from the network's current contents, not taken from the
        // lore shown on the icon.
        int max = maxCraftable(storageNetwork, recipe);
        if (max <= 0) {
            player.sendMessage(Component.text("Not enough materials in network to craft this item.", NamedTextColor.RED));
            return;
        }

        // Shift-click asks for up to 8 batches and a plain click for 1. A batch is one run of the
        // recipe, so a recipe that yields 4 and is crafted twice gives 8 items, while the message
        // says "Crafted 2x".
        int requested = event.isShiftClick() ? 8 : 1;
        int batches = Math.min(requested, max);
        int crafted = 0;
        for (int b = 0; b < batches; b++) {
            // Ingredients are checked and taken again for each batch, so the loop stops early if
            // the network runs short partway through.
            if (!consumeIngredients(storageNetwork, recipe)) break;
            crafted++;
            ItemStack out = recipe.getResult().clone();
            out.setAmount(Math.max(1, out.getAmount()));
            // addItem returns whatever did not fit, and those stacks are dropped at the player's
            // feet.
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(out);
            for (ItemStack drop : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }

        if (crafted > 0) {
            networkManager.updateDisplay(loc, storageNetwork);
            player.sendMessage(Component.text("Crafted " + crafted + "x " + displayNameOf(recipe.getResult()) + ".", NamedTextColor.GREEN));
            // Reopening the same page refreshes the counts and the sort order; this happens only
            // when at least one batch was made.
            openCraftingMenu(player, loc, holder.getPage());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof TerminalHolder) {
        }
    }

    /**
     * The result is the limiting ingredient, min(have / need). For example, needing 3 planks and 2
     * sticks while holding 10 and 3 gives min(3, 1) = 1. A recipe with no recognised ingredients
     * returns 0, so it is never craftable.
     */
    private int maxCraftable(NetworkManager.StorageNetwork storageNetwork, Recipe recipe) {
        Map<String, Integer> available = getAvailableCounts(storageNetwork);
        Map<String, Integer> reqs = getRequiredCounts(recipe, available);
        if (reqs.isEmpty()) return 0;
        int min = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> e : reqs.entrySet()) {
            int have = available.getOrDefault(e.getKey(), 0);
            min = Math.min(min, have / e.getValue());
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /**
     * First confirms that every ingredient is fully available, then extracts them one key at a
     * time. Each key walks a fresh copy of the network's entries, and the walk stops once the
     * needed amount is met.
     */
    private boolean consumeIngredients(NetworkManager.StorageNetwork storageNetwork, Recipe recipe) {
        Map<String, Integer> available = getAvailableCounts(storageNetwork);
        Map<String, Integer> reqs = getRequiredCounts(recipe, available);
        for (Map.Entry<String, Integer> e : reqs.entrySet()) {
            if (available.getOrDefault(e.getKey(), 0) < e.getValue()) return false;
        }

        for (Map.Entry<String, Integer> e : reqs.entrySet()) {
            String key = e.getKey();
            int need = e.getValue();
            List<Map.Entry<ItemStack, Integer>> snapshot = new ArrayList<>(storageNetwork.getItems().entrySet());
            for (Map.Entry<ItemStack, Integer> entry : snapshot) {
                if (need <= 0) break;
                if (!itemKey(entry.getKey()).equals(key)) continue;

                int take = Math.min(need, entry.getValue());
                ItemStack extracted = storageNetwork.extract(entry.getKey(), take);
                // extract may hand back fewer items than asked, or null, so only the amount
                // actually returned is taken off need.
                if (extracted != null) need -= extracted.getAmount();
            }
            if (need > 0) return false;
        }
        return true;
    }

    /**
     * Adds stored stacks together by key, so separate entries of the same material, or of the same
     * visual id, count as one pool.
     */
    private Map<String, Integer> getAvailableCounts(NetworkManager.StorageNetwork storageNetwork) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<ItemStack, Integer> e : storageNetwork.getItems().entrySet()) {
            counts.merge(itemKey(e.getKey()), e.getValue(), Integer::sum);
        }
        return counts;
    }

    /**
     * In a shaped recipe each non-space character of the shape counts once, so rows "AA" and "AB"
     * need 3 of A's key and 1 of B's. In a shapeless recipe each choice in the list counts once.
     * Choices with no key are left out.
     */
    private Map<String, Integer> getRequiredCounts(Recipe recipe, Map<String, Integer> available) {
        Map<String, Integer> reqs = new LinkedHashMap<>();
        if (recipe instanceof ShapedRecipe shaped) {
            for (String row : shaped.getShape()) {
                for (char c : row.toCharArray()) {
                    if (c == ' ') continue;
                    // A shape character with no entry in the choice map gives null and adds
                    // nothing.
                    RecipeChoice choice = shaped.getChoiceMap().get(c);
                    String k = choiceKey(choice, available);
                    if (k != null) reqs.merge(k, 1, Integer::sum);
                }
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            for (RecipeChoice choice : shapeless.getChoiceList()) {
                String k = choiceKey(choice, available);
                if (k != null) reqs.merge(k, 1, Integer::sum);
            }
        }
        return reqs;
    }

    /**
     * Only one alternative of a choice is used: a MaterialChoice that lists several materials
     * requires the one the network holds most of, or its first on a tie. Exact choices use their
     * first alternative and go through itemKey, so a plugin item is keyed by its visual id.
     */
    private String choiceKey(RecipeChoice choice, Map<String, Integer> available) {
        if (choice == null) return null;
        if (choice instanceof RecipeChoice.ExactChoice exact && !exact.getChoices().isEmpty()) {
            return itemKey(exact.getChoices().get(0));
        }
        if (choice instanceof RecipeChoice.MaterialChoice matChoice && !matChoice.getChoices().isEmpty()) {
            Material best = matChoice.getChoices().get(0);
            for (Material material : matChoice.getChoices()) {
                if (available.getOrDefault("MAT:" + material.name(), 0) > available.getOrDefault("MAT:" + best.name(), 0)) best = material;
            }
            return "MAT:" + best.name();
        }
        return null;
    }

    // Plugin items are keyed by their visual id, everything else by material
    private String itemKey(ItemStack stack) {
        if (stack != null && stack.hasItemMeta()) {
            String vid = stack.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "visual_id"), PersistentDataType.STRING);
            if (vid != null && !vid.isBlank()) return "VID:" + vid;
        }
        // A null stack is keyed as air.
        return "MAT:" + (stack == null ? Material.AIR.name() : stack.getType().name());
    }

    /**
     * Strips the prefix for display. Material keys are also lower-cased, so "MAT:OAK_PLANKS" shows
     * as "oak planks"; visual ids keep their case.
     */
    private String formatKey(String key) {
        if (key.startsWith("VID:")) return key.substring(4).replace('_', ' ');
        if (key.startsWith("MAT:")) return key.substring(4).toLowerCase(Locale.ROOT).replace('_', ' ');
        return key;
    }

    /**
     * Holds the state of one opened page: the controller location, the page after clamping, and
     * the list the page was drawn from. Clicks are therefore resolved against that same list even
     * if the filter changes later, because collectRecipes builds a new list on each call.
     */
    public static final class TerminalHolder implements InventoryHolder {
        private final Location controllerLoc;
        private final int page;
        private final List<Recipe> recipes;
        private Inventory inventory;

        public TerminalHolder(Location controllerLoc, int page, List<Recipe> recipes) {
            this.controllerLoc = controllerLoc;
            this.page = page;
            this.recipes = recipes;
        }

        public Location getControllerLoc() {
            return controllerLoc;
        }

        public int getPage() {
            return page;
        }

        public List<Recipe> getRecipes() {
            return recipes;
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
