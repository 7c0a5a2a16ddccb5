/*
 * Stand-in for the game server's scheduler: tasks are due after a delay in ticks and repeat after
 * a period; the host advances it a tick at a time. Sync tasks run on the ticking thread, async
 * ones are handed to a background thread when due. A failing task is logged.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin; final Runnable run; final long period; final boolean async; long due; volatile boolean cancelled;
        Task(Plugin plugin, Runnable run, long delay, long period, boolean async) { this.plugin = plugin; this.run = run; this.period = period; this.async = async; due = now + Math.max(1, delay); }
        @Override public void cancel() { cancelled = true; }
    }
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService background = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "async"); t.setDaemon(true); return t; });
    private volatile long now;

    public BukkitTask runTask(Plugin p, Runnable r) { return add(new Task(p, r, 0, 0, false)); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(new Task(p, r, delay, 0, false)); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(new Task(p, r, delay, period, false)); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(new Task(p, r, 0, 0, true)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(new Task(p, r, delay, period, true)); }
    public synchronized void cancelTasks(Plugin p) { tasks.removeIf(t -> t.plugin == p); }
    private synchronized Task add(Task t) { tasks.add(t); return t; }

    public void tick() {
        List<Task> due;
        synchronized (this) {
            now++; tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.due <= now).toList();
            for (Task t : due) if (t.period > 0) t.due = now + t.period; else tasks.remove(t);
        }
        for (Task t : due) if (t.async) background.execute(() -> run(t)); else run(t);
    }
    private void run(Task t) {
        if (!t.cancelled) try { t.run.run(); } catch (RuntimeException e) { Logger.getLogger(t.plugin.getName()).log(Level.WARNING, "Task of " + t.plugin.getName() + " failed", e); }
    }
}
