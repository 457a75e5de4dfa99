/* Stand-in for the Paper server API: the base of every event; cancellable ones implement Cancellable. */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
