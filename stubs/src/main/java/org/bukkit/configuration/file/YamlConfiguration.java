/* Stand-in for the Paper server API: a configuration read from and written to YAML text by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    public String saveToString() {
        return yaml().dump(toPlain(this));
    }

    /** Replaces the contents with the text's; maps marked "==" become item stacks. */
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        values.clear();
        if (root != null) {
            fill(this, (Map<?, ?>) root);
        }
    }

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }

    /** Reads the file; a missing or invalid file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A missing file is logged as severe here too, whereas Bukkit skips the log when the
            // file is not found.
            config.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e);
        }
        return config;
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection inner ? toPlain(inner) : value instanceof ItemStack item ? item.serialize() : value);
        }
        return out;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            // Only maps marked "==" become item stacks here, whereas Bukkit deserializes any
            // registered serializable class marked that way.
            if (value instanceof Map<?, ?> inner && inner.containsKey("==")) {
                section.set(key.toString(), ItemStack.deserialize(inner));
            } else if (value instanceof Map<?, ?> inner) {
                ConfigurationSection child = new ConfigurationSection();
                fill(child, inner);
                section.set(key.toString(), child);
            } else {
                section.set(key.toString(), value);
            }
        });
    }
}
