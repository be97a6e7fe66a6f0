// Stand-in for the Paper server API: tasks run on the ticks that the host counts.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable run;
        final long period;
        long due;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextId = 1;
    private long tick;

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable run, long delay) {
        return scheduleSyncRepeatingTask(plugin, run, delay, 0);
    }

    /**
     * A period of 0 runs the task once.
     */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
        tasks.put(nextId, new Task(run, tick + Math.max(1, delay), period));
        return nextId++;
    }

    public int runTask(JavaPlugin plugin, Runnable run) {
        return scheduleSyncDelayedTask(plugin, run, 1);
    }

    public void cancelTask(int id) { tasks.remove(id); }

    /**
     * Runs every task that is due on the next tick, in the order they were scheduled.
     */
    public void tick() {
        tick++;
        for (Integer id : new ArrayList<>(tasks.keySet())) {
            Task task = tasks.get(id);
            if (task == null || task.due > tick) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(id);
            task.run.run();
        }
    }
}
