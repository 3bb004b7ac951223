/** Stand-in for Minecraft's NativeImage: only what this mod uses; not the real library. */
package com.mojang.blaze3d.platform;

public class NativeImage {
}
