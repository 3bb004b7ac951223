/** Stand-in for Minecraft's AttackIndicatorStatus: only what this mod uses; not the real library. */
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF, CROSSHAIR, HOTBAR
}
