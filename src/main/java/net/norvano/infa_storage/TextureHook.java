/*
 * Tags items with a visual id kept in their persistent data, and manages the display entities on a
 * storage block: a text label above it, an item shell over the block and a smaller item preview
 * higher up. Each spawn method first looks for a display of the same kind close to its own anchor
 * point and updates it, so repeated calls for one block reuse that entity. clearDisplaysNear
 * removes them all by radius.
 */
package net.norvano.infa_storage;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class TextureHook {
    private final InfaStoragePlugin plugin;

    public TextureHook(InfaStoragePlugin plugin) {
        this.plugin = plugin;
    }

    public void applyItemVisual(ItemStack item, String visualId) {
        if (item == null || visualId == null) return;

        // getVisualId builds the same plugin-namespaced "visual_id" key, so the two strings must
        // match for a tag to be read back.
        NamespacedKey visualKey = new NamespacedKey(plugin, "visual_id");

        // Besides storing the id, the edit drops any item model override and forces the glint on.
        item.editMeta(meta -> {
            meta.getPersistentDataContainer().set(visualKey, PersistentDataType.STRING, visualId);
            // Clear any item model override
            meta.setItemModel(null);

            // Force the enchantment glint
            meta.setEnchantmentGlintOverride(true);
        });
    }

    public String getVisualId(ItemMeta meta) {
        if (meta == null) return null;
        NamespacedKey key = new NamespacedKey(plugin, "visual_id");
        // Yields null when the item was never tagged.
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    public TextDisplay spawnOrUpdateStatusDisplay(Location blockLoc, Component text) {
        if (blockLoc == null || blockLoc.getWorld() == null) return null;
        // Centres the label over the block, 1.35 above the block's base corner.
        Location above = blockLoc.clone().add(0.5, 1.35, 0.5);

        for (TextDisplay existing : above.getWorld().getEntitiesByClass(TextDisplay.class)) {
            // A squared distance under 0.25 means within 0.5 blocks. The first match in the
            // world's full list of text displays is updated and returned.
            if (existing.getLocation().distanceSquared(above) < 0.25) {
                existing.text(text);
                return existing;
            }
        }

        return above.getWorld().spawn(above, TextDisplay.class, display -> {
            display.text(text);
            display.setBillboard(Display.Billboard.CENTER);
            display.setSeeThrough(false);
        });
    }

    public ItemDisplay spawnControllerVisual(Location blockLoc, ItemStack controllerItem) {
        if (blockLoc == null || blockLoc.getWorld() == null || controllerItem == null) return null;
        Location center = blockLoc.clone().add(0.5, 0.5, 0.5);

        // Only a display within 0.1 blocks is reused, so the disk preview 0.22 above is not.
        for (ItemDisplay existing : center.getWorld().getEntitiesByClass(ItemDisplay.class)) {
            if (existing.getLocation().distanceSquared(center) < 0.01) {
                existing.setItemStack(controllerItem);
                return existing;
            }
        }

        // When no display is found nearby, a new one is spawned and set up in the callback before
        // it is added to the world.
        return center.getWorld().spawn(center, ItemDisplay.class, display -> {
            display.setItemStack(controllerItem);
            display.setBillboard(Display.Billboard.FIXED);
            // No offset or rotation; the item is scaled by 1.01 on each axis.
            display.setTransformation(new Transformation(
                    new Vector3f(0f, 0f, 0f),
                    new AxisAngle4f(),
                    new Vector3f(1.01f, 1.01f, 1.01f),
                    new AxisAngle4f()
            ));
        });
    }

    public ItemDisplay spawnDiskPreview(Location blockLoc, ItemStack diskItem) {
        if (blockLoc == null || blockLoc.getWorld() == null || diskItem == null) return null;
        // The entity stands 0.72 up. That is 0.22 above the controller visual at 0.5, outside the
        // 0.1 reuse radius either one checks.
        Location at = blockLoc.clone().add(0.5, 0.72, 0.5);

        // Only a display within 0.1 blocks is reused, so the controller visual 0.22 below is not.
        for (ItemDisplay existing : at.getWorld().getEntitiesByClass(ItemDisplay.class)) {
            if (existing.getLocation().distanceSquared(at) < 0.01) {
                existing.setItemStack(diskItem);
                return existing;
            }
        }

        return at.getWorld().spawn(at, ItemDisplay.class, display -> {
            display.setItemStack(diskItem);
            display.setBillboard(Display.Billboard.FIXED);
            // The 0.35 translation moves only the rendering, so the item draws near 1.07 up. The
            // entity position compared in the reuse check stays at 0.72.
            display.setTransformation(new Transformation(
                    new Vector3f(0f, 0.35f, 0f),
                    new AxisAngle4f(),
                    new Vector3f(0.45f, 0.45f, 0.45f),
                    new AxisAngle4f()
            ));
        });
    }

    public void clearDisplaysNear(Location blockLoc) {
        if (blockLoc == null || blockLoc.getWorld() == null) return;
        // Squared radius 2.25 is 1.5 blocks from 0.75 up. The label (0.6 away), controller visual
        // (0.25) and preview (0.03) all fall inside. Any other text or item display in that sphere
        // is also removed, such as the label of the next block over, about 1.17 away.
        Location center = blockLoc.clone().add(0.5, 0.75, 0.5);
        center.getWorld().getEntitiesByClass(TextDisplay.class).stream()
                .filter(e -> e.getLocation().distanceSquared(center) < 2.25)
                .forEach(Entity::remove);
        center.getWorld().getEntitiesByClass(ItemDisplay.class).stream()
                .filter(e -> e.getLocation().distanceSquared(center) < 2.25)
                .forEach(Entity::remove);
    }
}
