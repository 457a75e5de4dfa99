/* Stand-in for the Paper server API: the base of a plugin's main class, set up by the server that loads it. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    private final LifecycleEvents.Manager lifecycleManager = new LifecycleEvents.Manager();
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;

    /** Host side: called once by the server before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public LifecycleEvents.Manager getLifecycleManager() {
        return lifecycleManager;
    }
}
