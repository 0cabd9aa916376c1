// Stand-in for Minecraft's BlockableEventLoop: the task queue that the client and the server each run on their ticks.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public abstract class BlockableEventLoop implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    // Always queued, from any thread (the loop's own thread too); the next runAllTasks() runs it.
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    // Runs the tasks queued before this call; tasks they queue wait for the next call. A failing task is reported and the rest still run.
    protected void runAllTasks(Consumer<String> console, String failure) {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                console.accept("[error] " + failure + ": " + e);
                e.printStackTrace();
            }
        }
    }
}
