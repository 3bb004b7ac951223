/** Stand-in for Minecraft's ClientLevel: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
