/** Stand-in for GeckoLib's GeoEntityPreRenderEvent: only what this mod uses; not the real library. */
package com.geckolib.event.entity;

import com.geckolib.renderer.base.RenderPassInfo;
import net.fabricmc.fabric.api.event.Event;

/** Fired before a GeckoLib entity is drawn; a listener returning false cancels the draw. */
public class GeoEntityPreRenderEvent {
    public static final Event<Listener> EVENT = Event.create(Listener.class, ls -> event -> {
        for (Listener l : ls) if (!l.handle(event)) return false;
        return true;
    });

    private final RenderPassInfo<?> renderPassInfo;

    public GeoEntityPreRenderEvent(RenderPassInfo<?> renderPassInfo) {
        this.renderPassInfo = renderPassInfo;
    }

    public RenderPassInfo<?> getRenderPassInfo() {
        return renderPassInfo;
    }

    @FunctionalInterface
    public interface Listener {
        boolean handle(GeoEntityPreRenderEvent event);
    }
}
