/* Stand-in for the Paper server API: work scheduled on the server's ticks. */
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable work;
    final long period;
    long nextTick;

    BukkitTask(Runnable work, long nextTick, long period) {
        this.work = work;
        this.nextTick = nextTick;
        this.period = period;
    }
}
