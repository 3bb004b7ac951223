/** Stand-in for Minecraft's DfRewriteRule: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

public class DfRewriteRule {
}
