/** Stand-in for Minecraft's PlayerModel: only what this mod uses; not the real library. */
package net.minecraft.client.model.player;

public class PlayerModel {
}
