/* Stand-in for the Paper server API: a point in a world. */
package org.bukkit;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** Moves this location and returns it. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /**
     * Unlike Bukkit, which throws when the two locations are in different worlds, this stub
     * measures across worlds.
     */
    public double distanceSquared(Location other) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + "(" + x + ", " + y + ", " + z + ")";
    }
}
