/* Stand-in for the Paper server API: the kind of value stored under a persistent data key. */
package org.bukkit.persistence;

@FunctionalInterface
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
