/** Stand-in for Minecraft's EntityModel: only what this mod uses; not the real library. */
package net.minecraft.client.model;

public class EntityModel {
}
