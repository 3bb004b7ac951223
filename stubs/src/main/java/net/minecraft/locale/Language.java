/** Stand-in for Minecraft's Language: only what this mod uses; not the real library. */
package net.minecraft.locale;

public class Language {
}
