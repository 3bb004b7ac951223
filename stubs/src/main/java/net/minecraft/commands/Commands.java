/** Stand-in for Minecraft's Commands: only what this mod uses; not the real library. */
package net.minecraft.commands;

public class Commands {
}
