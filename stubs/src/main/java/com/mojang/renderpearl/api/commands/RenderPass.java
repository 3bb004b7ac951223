/** Stand-in for Minecraft's RenderPass: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
