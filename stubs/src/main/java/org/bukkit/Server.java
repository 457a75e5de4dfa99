/*
 * Stand-in for the Paper server: the API members the plugin calls, and the host's part. It loads
 * a plugin from its plugin.yml, keeps worlds, online players and recipes, runs typed commands
 * through the registered Brigadier trees, and advances the scheduler by ticks on request.
 */
package org.bukkit;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Commands commands = new Commands();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    /** Starts a server whose plugins keep their data under folder/plugins. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /**
     * Loads the plugin in a jar or class folder as the host does: reads its plugin.yml, creates
     * its main class, gives it its name, this server and plugins/name as its data folder, enables
     * it and fires the COMMANDS lifecycle event.
     */
    public JavaPlugin loadPlugin(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugins.add(plugin);
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, commands);
        return plugin;
    }

    /** Disables every plugin. */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        return world;
    }

    /** A player joins at the location with the given permissions. */
    public Player join(String name, Location at, String... permissions) {
        Player player = new Player(name, Set.of(permissions));
        player.teleport(at);
        players.add(player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
    }

    /** Advances the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs a typed command, with or without its slash; false when unknown or not permitted. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").trim().split("\\s+");
        if (commands.dispatch(new CommandSourceStack(sender), words)) {
            return true;
        }
        sender.sendMessage(Component.text("Unknown or incomplete command: " + line));
        return false;
    }

    public List<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Adds the recipe; a key that is already known is refused with an exception. */
    public boolean addRecipe(Recipe recipe) {
        if (recipes.putIfAbsent(recipe.getKey(), recipe) != null) {
            throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.getKey());
        }
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    /** Every recipe in the order added. */
    public Iterator<Recipe> recipeIterator() {
        return List.copyOf(recipes.values()).iterator();
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
