/** Stand-in for Minecraft's SharedConstants: only what this mod uses; not the real library. */
package net.minecraft;

public class SharedConstants {
}
