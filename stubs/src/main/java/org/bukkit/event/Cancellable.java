/* Stand-in for the Paper server API: marks an event whose cancelling undoes its action. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
