/** Stand-in for Minecraft's Util: only what this mod uses; not the real library. */
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {
    }

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}
