/** Stand-in for Minecraft's MeshData: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

public class MeshData {
}
