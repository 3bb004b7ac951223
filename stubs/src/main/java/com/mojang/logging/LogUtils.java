/** Stand-in for Mojang logging's LogUtils: only what this mod uses; not the real library. */
package com.mojang.logging;

public class LogUtils {
}
