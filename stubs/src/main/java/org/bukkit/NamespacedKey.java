/* Stand-in for the Paper server API: a key in a namespace, a plugin's being its lower-cased name. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /** Reads "namespace:key", as toString writes it. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
