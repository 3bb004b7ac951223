/** Stand-in for Minecraft's PlayerInfo: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** One entry of the player list. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }
}
