/* Stand-in for the Paper server API: a number of items of one material with optional meta. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack of(Material type) {
        return new ItemStack(type, 1);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** True once the meta holds anything: an empty meta counts as none. */
    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta; editMeta changes the stack's own. */
    public ItemMeta getItemMeta() {
        // Gives an empty meta even for air, where Paper gives null.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        if (meta == null) {
            meta = new ItemMeta();
        }
        editor.accept(meta);
        // This stub always returns true, even for air, where Paper's editMeta does nothing and
        // returns false.
        return true;
    }

    public ItemStack asQuantity(int quantity) {
        ItemStack copy = clone();
        copy.amount = quantity;
        return copy;
    }

    public ItemStack asOne() {
        return asQuantity(1);
    }

    /** Equal but for the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private ItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}";
    }

    /** The map that YamlConfiguration writes; "==" marks it as an item stack. */
    public Map<String, Object> serialize() {
        Map<String, Object> data = new LinkedHashMap<>();
        // Unlike Paper, this stub puts the "==" type key into the map itself and writes no "v"
        // data version.
        data.put("==", "org.bukkit.inventory.ItemStack");
        data.put("type", type.name());
        if (amount != 1) {
            data.put("amount", amount);
        }
        if (hasItemMeta()) {
            data.put("meta", meta.serialize());
        }
        return data;
    }

    public static ItemStack deserialize(Map<?, ?> data) {
        ItemStack item = new ItemStack(Material.valueOf((String) data.get("type")),
                data.get("amount") instanceof Number number ? number.intValue() : 1);
        if (data.get("meta") instanceof Map<?, ?> meta) {
            item.meta = ItemMeta.deserialize(meta);
        }
        return item;
    }
}
