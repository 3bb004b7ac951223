/** Stand-in for Fabric API's Event: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event;

public class Event {
}
