/** Stand-in for Minecraft's TooltipFlag: only what this mod uses; not the real library. */
package net.minecraft.world.item;

/** Whether tooltips show the advanced lines. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
