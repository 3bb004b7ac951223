/** Stand-in for Minecraft's PlayerSocialManager: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.social;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The friend list's state: whether it is on and the requests waiting. */
public class PlayerSocialManager {
    private final List<UUID> incomingRequests = new ArrayList<>();
    private boolean friendListEnabled = true;

    public boolean isFriendListEnabled() { return friendListEnabled; }
    public void setFriendListEnabled(boolean enabled) { this.friendListEnabled = enabled; }
    public List<UUID> getIncomingRequests() { return incomingRequests; }
}
