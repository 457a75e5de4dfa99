/* Stand-in for the Paper server API: a tree of values addressed by dotted paths such as "a.b.c". */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /** The keys of this section; when deep, also the paths of every nested value. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(inner -> keys.add(key + "." + inner));
            }
        });
        return keys;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
