/** Stand-in for Minecraft's Prediction: only what this mod uses; not the real library. */
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY,
    CLIENT_PREDICTED
}
