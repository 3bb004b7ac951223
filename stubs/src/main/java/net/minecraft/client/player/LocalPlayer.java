/** Stand-in for Minecraft's LocalPlayer: only what this mod uses; not the real library. */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.entity.player.Player;

/**
 * The player this client controls. Each client tick it follows the server's player it stands
 * for ({@link #follow}): position, rotation, motion, health and held items. The selected hotbar slot is the
 * client's: it goes to the server with the movement input.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input;
    private final Player server;
    private final Minecraft minecraft;
    private boolean sprintingByInput;
    /** The riding jump meter: ticks the jump key has been held (below 0 while it cools down) and its power, 0..1. */
    private int jumpRidingTicks;
    private float jumpRidingScale;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, Player server) {
        super(level, server.getGameProfile());
        this.connection = connection;
        this.server = server;
        this.minecraft = minecraft;
        this.input = new KeyboardInput(minecraft.options);
        setId(server.getId());
        level.addPlayer(this);
        follow();
        getInventory().setSelectedSlot(server.getInventory().getSelectedSlot());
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
        for (var from : s.getAttributes().all()) {
            var to = getAttributes().getInstance(from.getAttribute());
            if (to != null) to.replaceFrom(from);
        }
        setHealth(s.getHealth());
        setAbsorptionAmount(s.getAbsorptionAmount());
        setAirSupply(s.getAirSupply());
        setRemainingFireTicks(s.getRemainingFireTicks());
        getFoodData().setFoodLevel(s.getFoodData().getFoodLevel());
        getFoodData().setSaturation(s.getFoodData().getSaturationLevel());
        getAbilities().flying = s.getAbilities().flying;
        getAbilities().mayfly = s.getAbilities().mayfly;
        getAbilities().instabuild = s.getAbilities().instabuild;
        getAbilities().invulnerable = s.getAbilities().invulnerable;
        this.experienceLevel = s.experienceLevel;
        this.experienceProgress = s.experienceProgress;
        copyAttachments(s);
        getActiveEffectsMap().clear();
        getActiveEffectsMap().putAll(s.getActiveEffectsMap());
        setShiftKeyDown(s.isShiftKeyDown());
        setSprinting(s.isSprinting());
        this.tickCount = s.tickCount;
        this.hurtTime = s.hurtTime;
        this.deathTime = s.deathTime;
        for (int i = 0; i < s.getInventory().getContainerSize(); i++) {
            getInventory().setItem(i, s.getInventory().getItem(i).copy());
        }
        // The off hand and the armour, as the game syncs the player's equipment.
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            if (slot != net.minecraft.world.entity.EquipmentSlot.MAINHAND) setItemSlot(slot, s.getItemBySlot(slot).copy());
        }
    }

    /** The server player's data attachments, as the game syncs them to the client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void copyAttachments(Player s) {
        for (var type : java.util.List.copyOf(attachmentsView().keySet())) {
            if (!s.hasAttached(type)) removeAttached(type);
        }
        for (var e : s.attachmentsView().entrySet()) {
            setAttached((net.fabricmc.fabric.api.attachment.v1.AttachmentType) e.getKey(), e.getValue());
        }
    }

    /**
     * The client's step of its player: reads the movement keys, and while the player steers a vehicle that can jump,
     * works the jump meter as the game's does: holding the jump key charges it (full after 10 ticks, then sinking
     * back towards 0.8), letting go jumps with that power, here and, as a player command, on the server; then the
     * meter cools down for 10 ticks.
     */
    @Override
    public void aiStep() {
        boolean wasJumping = input.keyPresses.jump();
        input.tick();
        boolean jump = input.keyPresses.jump();
        PlayerRideableJumping vehicle = server.getControlledVehicle() instanceof PlayerRideableJumping j && j.canJump() ? j : null;
        if (vehicle == null || vehicle.getJumpCooldown() > 0) {
            jumpRidingScale = 0.0F;
            return;
        }
        if (jumpRidingTicks < 0 && ++jumpRidingTicks == 0) jumpRidingScale = 0.0F;
        if (wasJumping && !jump) {
            int power = Mth.floor(jumpRidingScale * 100.0F);
            jumpRidingTicks = -10;
            vehicle.onPlayerJump(power);
            if (server instanceof net.minecraft.server.level.ServerPlayer sp) {
                sp.server.execute(() -> sp.connection.handleRidingJump(power));
            }
        } else if (jump && !wasJumping) {
            jumpRidingTicks = 0;
            jumpRidingScale = 0.0F;
        } else if (jump) {
            jumpRidingTicks++;
            jumpRidingScale = jumpRidingTicks < 10 ? jumpRidingTicks * 0.1F : 0.8F + 0.2F / (jumpRidingTicks - 9);
        }
    }

    /**
     * Hands this tick's movement input to the server's player, as the game's movement packets
     * do: strafe and forward impulse, jump, sneak, and sprint while moving forward; and the selected hotbar slot.
     */
    public void sendInput() {
        Input keys = input.keyPresses;
        Vec2 move = input.getMoveVector();
        server.getInventory().setSelectedSlot(getInventory().getSelectedSlot());
        server.xxa = move.x;
        server.zza = move.y;
        server.setJumping(keys.jump());
        server.setShiftKeyDown(keys.shift());
        if (keys.sprint() && move.y > 0.0F && !keys.shift()) {
            server.setSprinting(true);
            sprintingByInput = true;
        } else if (sprintingByInput && move.y <= 0.0F) {
            server.setSprinting(false);
            sprintingByInput = false;
        }
    }

    /** Turning is the client's: the server's player turns with it. */
    @Override
    public void turn(double yRotDelta, double xRotDelta) {
        super.turn(yRotDelta, xRotDelta);
        server.setYRot(getYRot());
        server.setXRot(getXRot());
        server.setYHeadRot(getYRot());
    }

    /** Shows a message over the hotbar. */
    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message);
    }

    /** Closes the open screen and tells the server, as the game's close packet does: it lets its open menu go. */
    @Override
    public void closeContainer() {
        if (server instanceof net.minecraft.server.level.ServerPlayer sp) sp.server.execute(sp::doCloseContainer);
        minecraft.setScreen(null);
    }

    @Override
    public boolean isSpectator() { return server.isSpectator(); }

    @Override
    public boolean isCreative() { return server.isCreative(); }
}
