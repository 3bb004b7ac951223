/** Stand-in for Minecraft's LocalPlayer: only what this mod uses; not the real library. */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The player this client controls. Each client tick it follows the server's player it stands
 * for ({@link #follow}): position, rotation, motion, health and held items.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input;
    private final Player server;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, Player server) {
        super(level, server.getGameProfile());
        this.connection = connection;
        this.server = server;
        this.minecraft = minecraft;
        this.input = new KeyboardInput(minecraft.options);
        setId(server.getId());
        level.addPlayer(this);
        follow();
    }

    /** The server's player this one follows. */
    public Player serverPlayer() { return server; }

    /** Copies the server player's state the client shows. */
    public void follow() {
        Player s = server;
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        setPos(s.getX(), s.getY(), s.getZ());
        setYRot(s.getYRot());
        setXRot(s.getXRot());
        this.yBodyRot = s.yBodyRot;
        setYHeadRot(s.getYHeadRot());
        setDeltaMovement(s.getDeltaMovement());
        setOnGround(s.onGround());
        setHealth(s.getHealth());
        setShiftKeyDown(s.isShiftKeyDown());
        setSprinting(s.isSprinting());
        this.tickCount = s.tickCount;
        this.hurtTime = s.hurtTime;
        this.deathTime = s.deathTime;
        for (int i = 0; i < s.getInventory().getContainerSize(); i++) {
            getInventory().setItem(i, s.getInventory().getItem(i));
        }
        getInventory().setSelectedSlot(s.getInventory().getSelectedSlot());
    }

    /** Shows a message over the hotbar. */
    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message);
    }

    @Override
    public boolean isSpectator() { return server.isSpectator(); }

    @Override
    public boolean isCreative() { return server.isCreative(); }
}
