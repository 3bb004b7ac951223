/** Stand-in for Fabric API's ClientLifecycleEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** The client having started; the host invokes it once. */
public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {
    }

    public static final Event<ClientStarted> CLIENT_STARTED = Event.create(ClientStarted.class, ls -> client -> {
        for (ClientStarted l : ls) l.onClientStarted(client);
    });

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }
}
