/* Stand-in for the Paper server API: anything placed in a world, until removed. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private Location location;
    private boolean removed;

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void remove() {
        removed = true;
    }

    public boolean isValid() {
        return !removed;
    }
}
