/** Stand-in for Minecraft's ServerPlayer: only what this mod uses; not the real library. A player as the server holds it. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Relative;
import java.util.function.BiConsumer;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    /** Where the texts sent to players go (the start prints them); each is also kept in the player's {@link #messages()}. */
    public static volatile BiConsumer<ServerPlayer, Component> messageSink = (p, c) -> System.out.println(c.getString());

    private static final int KEPT_MESSAGES = 200;

    /** Where a player respawns: a position in a dimension, the facing, and whether it is kept without a bed or anchor. */
    public record RespawnConfig(GlobalPos respawnData, float angle, boolean forced) {
    }

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final List<Component> messages = new ArrayList<>();
    private @Nullable Component lastOverlay;
    private @Nullable RespawnConfig respawnConfig;
    private PermissionSet permissions = PermissionSet.ALL_PERMISSIONS;
    private boolean disconnected;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public void sendSystemMessage(Component message) {
        synchronized (messages) {
            messages.add(message);
            if (messages.size() > KEPT_MESSAGES) messages.remove(0);
        }
        messageSink.accept(this, message);
    }

    /** Shows a text above the hotbar. */
    public void sendOverlayMessage(Component message) {
        lastOverlay = message;
        messageSink.accept(this, message);
    }

    /** The texts sent to this player lately, oldest first. */
    public List<Component> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    public @Nullable Component lastOverlayMessage() {
        return lastOverlay;
    }

    public @Nullable RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(@Nullable RespawnConfig config, boolean showMessage) {
        this.respawnConfig = config;
    }

    /** Moves the player, to another level too: it leaves the old level's entities and joins the new one's. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot,
            boolean resetCamera) {
        ServerLevel old = level();
        if (level != old) {
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            old.purgeRemovedEntities();
            unsetRemoved();
        }
        boolean moved = super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        if (level != old) {
            net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker()
                    .afterChangeLevel(this, old, level);
        }
        return moved;
    }

    /** Goes where the transition says, then runs what comes after it. */
    @Override
    public ServerPlayer teleport(TeleportTransition t) {
        super.teleport(t);
        return this;
    }

    /** Where this player would respawn: its own respawn point, else its level's (or the overworld's) default one. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, TeleportTransition.PostTeleportTransition after) {
        GlobalPos at = null;
        float yaw = getYRot();
        if (respawnConfig != null && server.getLevel(respawnConfig.respawnData().dimension()) != null) {
            at = respawnConfig.respawnData();
            yaw = respawnConfig.angle();
        }
        ServerLevel level = at != null ? server.getLevel(at.dimension()) : server.overworld();
        if (at == null) at = level.getRespawnData();
        Vec3 pos = new Vec3(at.pos().getX() + 0.5, at.pos().getY(), at.pos().getZ() + 0.5);
        return new TeleportTransition(level, pos, Vec3.ZERO, yaw, 0.0F, after);
    }

    /**
     * The player uses the item in {@code hand} on a block (a right-click on it), as the host handles it: Fabric's
     * use-block listeners first; then, unless sneaking with an item, the block's use with the item and, when it asks,
     * its empty-hand use; then the item's own use on the block.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        ServerLevel level = level();
        net.minecraft.world.item.ItemStack stack = getItemInHand(hand);
        net.minecraft.world.InteractionResult r = net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.invoker()
                .interact(this, level, hand, hit);
        if (!(r instanceof net.minecraft.world.InteractionResult.Pass)) return r;
        var state = level.getBlockState(hit.getBlockPos());
        boolean skipBlock = isSecondaryUseActive() && !(getMainHandItem().isEmpty() && getOffhandItem().isEmpty());
        if (!skipBlock) {
            r = state.useItemOn(stack, level, this, hand, hit);
            if (r.consumesAction() || r instanceof net.minecraft.world.InteractionResult.Fail) return r;
            if (r instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction
                    && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                r = state.useWithoutItem(level, this, hit);
                if (r.consumesAction() || r instanceof net.minecraft.world.InteractionResult.Fail) return r;
            }
        }
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        return stack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(this, hand, hit));
    }

    /** The player uses the item in {@code hand} (a right-click at the air): Fabric's use-item listeners, then the item's use. */
    public net.minecraft.world.InteractionResult useItem(net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult r = net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT.invoker()
                .interact(this, level(), hand);
        if (!(r instanceof net.minecraft.world.InteractionResult.Pass)) return r;
        net.minecraft.world.item.ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        return stack.getItem().use(level(), this, hand);
    }

    /**
     * The player starts breaking a block (a left-click on it): Fabric's attack-block listeners first (any answer but
     * PASS stops it); a creative player, or a block that breaks in one tick, breaks it at once, else the breaking goes
     * on while the player keeps at it ({@link #continueDestroyBlock}). Returns whether it went on.
     */
    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        destroyingPos = null;
        if (isSpectator()) return false;
        net.minecraft.world.InteractionResult r = net.fabricmc.fabric.api.event.player.AttackBlockCallback.EVENT.invoker()
                .interact(this, level(), net.minecraft.world.InteractionHand.MAIN_HAND, pos, face);
        if (!(r instanceof net.minecraft.world.InteractionResult.Pass)) return false;
        var state = level().getBlockState(pos);
        if (state.isAir()) return true;
        float progress = isCreative() ? 1.0F : state.getDestroyProgress(this, level(), pos);
        if (progress >= 1.0F) {
            destroyBlock(pos);
        } else {
            destroyingPos = pos.immutable();
            destroyProgress = progress;
        }
        return true;
    }

    private net.minecraft.core.@Nullable BlockPos destroyingPos;
    private float destroyProgress;

    /**
     * One more tick of breaking (the attack key held on the block): the block's per-tick progress for this player adds
     * up, and at a whole block it breaks. Another block starts over. Returns whether the breaking goes on or broke it.
     */
    public boolean continueDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        if (!pos.equals(destroyingPos)) return startDestroyBlock(pos, face);
        var state = level().getBlockState(pos);
        if (state.isAir()) {
            destroyingPos = null;
            return false;
        }
        destroyProgress += state.getDestroyProgress(this, level(), pos);
        if (destroyProgress < 1.0F) return true;
        destroyingPos = null;
        return destroyBlock(pos);
    }

    /** The player stops breaking (the attack key let go); the progress is lost. */
    public void abortDestroyBlock() {
        destroyingPos = null;
        destroyProgress = 0.0F;
    }

    /**
     * The player breaks the block (its mining done): Fabric's before-break listeners may cancel it; else the block is
     * removed, dropping its loot unless the player is creative. Returns whether it broke.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        ServerLevel level = level();
        var state = level.getBlockState(pos);
        if (state.isAir() || isSpectator()) return false;
        var blockEntity = level.getBlockEntity(pos);
        if (!net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.invoker()
                .beforeBlockBreak(level, this, pos, state, blockEntity)) {
            return false;
        }
        return level.destroyBlock(pos, !isCreative(), this);
    }

    private int containerCounter;

    /**
     * Opens the provider's menu under a new container id as this player's open menu (closing any other first), and has
     * the client show its screen, as the game's open-screen packet does. Empty when the provider makes no menu.
     */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.@Nullable MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        var menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        Component title = provider.getDisplayName();
        if (menu instanceof net.minecraft.world.inventory.ChestMenu chest) {
            toClient(mc -> mc.setScreen(new net.minecraft.client.gui.screens.inventory.ContainerScreen(chest, title)));
        }
        return java.util.OptionalInt.of(containerCounter);
    }

    /** Closes the open menu and the client's screen, as the game's close packet does. */
    @Override
    public void closeContainer() {
        toClient(mc -> mc.setScreen(null));
        doCloseContainer();
    }

    /** Lets the open menu go (its container is told) and opens the inventory menu again; the client's close comes here. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /** As a game packet to this player's client (in process): the client handles it on its next tick. */
    void toClient(java.util.function.Consumer<net.minecraft.client.Minecraft> packet) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null && mc.player.serverPlayer() == this) packet.accept(mc);
        });
    }

    /** The drop key's action on the server: one of the selected stack (or all of it) is thrown ahead. */
    public boolean drop(boolean fullStack) {
        net.minecraft.world.item.ItemStack held = getInventory().getSelectedItem();
        return drop(held.split(fullStack ? held.getCount() : 1), false) != null;
    }

    /** The source of the commands this player runs. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return net.minecraft.commands.CommandSourceStack.of(this);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}
