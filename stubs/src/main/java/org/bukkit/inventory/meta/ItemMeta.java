/* Stand-in for the Paper server API: an item's name, lore, glint, model and persistent data. */
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Paper, where ItemMeta is an interface got from an item, this stub is a plain class anyone
 * can construct.
 */
public class ItemMeta {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component displayName;
    private List<Component> lore;
    private Boolean glintOverride;
    private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** The lore lines, or null when there are none. */
    public List<Component> lore() {
        return lore;
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    public void setItemModel(NamespacedKey model) {
        itemModel = model;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && glintOverride == null && itemModel == null && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.glintOverride = glintOverride;
        copy.itemModel = itemModel;
        copy.data = PersistentDataContainer.deserialize(data.serialize());
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && Objects.equals(glintOverride, meta.glintOverride)
                && Objects.equals(itemModel, meta.itemModel) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glintOverride, itemModel, data);
    }

    /** Components are written as JSON text. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("name", JSON.serialize(displayName));
        }
        if (lore != null) {
            out.put("lore", lore.stream().map(JSON::serialize).toList());
        }
        if (glintOverride != null) {
            out.put("glint", glintOverride);
        }
        if (itemModel != null) {
            out.put("model", itemModel.toString());
        }
        if (!data.isEmpty()) {
            out.put("data", data.serialize());
        }
        return out;
    }

    public static ItemMeta deserialize(Map<?, ?> in) {
        ItemMeta meta = new ItemMeta();
        if (in.get("name") instanceof String name) {
            meta.displayName = JSON.deserialize(name);
        }
        if (in.get("lore") instanceof List<?> lines) {
            meta.lore = lines.stream().map(line -> JSON.deserialize((String) line)).toList();
        }
        if (in.get("glint") instanceof Boolean glint) {
            meta.glintOverride = glint;
        }
        if (in.get("model") instanceof String model) {
            meta.itemModel = NamespacedKey.fromString(model);
        }
        if (in.get("data") instanceof Map<?, ?> values) {
            meta.data = PersistentDataContainer.deserialize(values);
        }
        return meta;
    }
}
