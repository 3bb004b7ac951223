/** Stand-in for Minecraft's ActiveTextCollector: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

/** Where a widget writes its label text; nothing is drawn. */
public class ActiveTextCollector {
}
