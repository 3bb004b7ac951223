/** Stand-in for Fabric API's LevelRenderEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Hooks in the level frame; the host's renderer (which draws nothing) may invoke them per frame. */
public final class LevelRenderEvents {
    private LevelRenderEvents() {
    }

    public static final Event<CollectSubmits> COLLECT_SUBMITS = Event.create(CollectSubmits.class, ls -> ctx -> {
        for (CollectSubmits l : ls) l.collectSubmits(ctx);
    });
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = Event.create(AfterTranslucentTerrain.class,
            ls -> ctx -> {
                for (AfterTranslucentTerrain l : ls) l.afterTranslucentTerrain(ctx);
            });
    public static final Event<EndMain> END_MAIN = Event.create(EndMain.class, ls -> ctx -> {
        for (EndMain l : ls) l.endMain(ctx);
    });

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
