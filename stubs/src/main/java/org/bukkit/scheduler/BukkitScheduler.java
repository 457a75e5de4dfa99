/* Stand-in for the Paper server API: runs scheduled work on the server's main thread, tick by tick. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the work on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable work) {
        return schedule(new BukkitTask(work, currentTick + 1, 0));
    }

    /** Runs the work after delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable work, long delay, long period) {
        return schedule(new BukkitTask(work, currentTick + Math.max(1, delay), period));
    }

    private BukkitTask schedule(BukkitTask task) {
        tasks.add(task);
        return task;
    }

    /** Host side: advances one tick and runs the work due on it. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.nextTick == currentTick) {
                task.work.run();
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
