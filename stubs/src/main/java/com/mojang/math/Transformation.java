/** Stand-in for Minecraft's Transformation: only what this mod uses; not the real library. */
package com.mojang.math;

public class Transformation {
}
