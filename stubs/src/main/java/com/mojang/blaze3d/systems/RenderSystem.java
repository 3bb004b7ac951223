/** Stand-in for Minecraft's RenderSystem: only what this mod uses; not the real library. */
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
