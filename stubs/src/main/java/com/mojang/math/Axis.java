/** Stand-in for Minecraft's Axis: only what this mod uses; not the real library. */
package com.mojang.math;

public class Axis {
}
