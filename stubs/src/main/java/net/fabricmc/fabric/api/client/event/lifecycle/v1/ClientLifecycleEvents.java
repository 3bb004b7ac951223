/** Stand-in for Fabric API's ClientLifecycleEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientLifecycleEvents {
}
