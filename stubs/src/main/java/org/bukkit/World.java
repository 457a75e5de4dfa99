/* Stand-in for the Paper server API: a named world of block types and entities. */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + ":" + y + ":" + z, key -> new Block(this, x, y, z));
    }

    /** The entities of the class that have not been removed. */
    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(entity -> entity.isValid() && type.isInstance(entity)).map(type::cast).toList();
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getName(), e);
        }
        entity.teleport(location);
        setup.accept(entity);
        entities.add(entity);
        return entity;
    }

    /**
     * Unlike the server, which scatters a naturally dropped item by a small random offset, this
     * stub spawns it at the exact location.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return spawn(location, Item.class, drop -> drop.setItemStack(item.clone()));
    }
}
