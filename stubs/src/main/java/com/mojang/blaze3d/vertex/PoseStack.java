/** Stand-in for Minecraft's PoseStack: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
