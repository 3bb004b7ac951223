/** Stand-in for Combat Roll's own setup: its roll key, the roll the client sends and the server's start of it; not the real mod. */
package net.combat_roll;

import com.mojang.blaze3d.platform.InputConstants;
import net.combat_roll.api.event.ServerSideRollEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * A press of the roll key makes the player roll: the client sends the velocity the roll sets off with (the way the
 * movement keys point, turned by the player's facing; ahead when none is held), and the server gives the player that
 * motion and runs {@link ServerSideRollEvents#PLAYER_START_ROLLING}.
 */
public final class CombatRoll {
    /** The roll key, on R by default. */
    public static final KeyMapping ROLL = new KeyMapping("keybinds.combat_roll.roll", InputConstants.Type.KEYSYM, 82,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("combat_roll", "combat_roll")));
    /** How fast a roll sets off, in blocks a tick. */
    private static final double SPEED = 1.0;

    private CombatRoll() {
    }

    /** A roll the client starts, with its velocity. */
    public record RollC2S(Vec3 velocity) implements CustomPacketPayload {
        static final Type<RollC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("combat_roll", "roll"));
        static final StreamCodec<RegistryFriendlyByteBuf, RollC2S> CODEC = StreamCodec.of(
                (buf, roll) -> {
                    buf.writeDouble(roll.velocity.x);
                    buf.writeDouble(roll.velocity.y);
                    buf.writeDouble(roll.velocity.z);
                },
                buf -> new RollC2S(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

        @Override
        public Type<RollC2S> type() {
            return TYPE;
        }
    }

    /** Sets the mod up: the roll payload and the server's handling of it, the roll key and the client's reading of it each tick. */
    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(RollC2S.TYPE, RollC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(RollC2S.TYPE, (roll, context) -> {
            ServerPlayer player = context.player();
            player.setDeltaMovement(roll.velocity());
            ServerSideRollEvents.PLAYER_START_ROLLING.invoker().onPlayerStartedRolling(player, roll.velocity());
        });
        KeyMappingHelper.registerKeyMapping(ROLL);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (ROLL.consumeClick()) {
                if (mc.player != null && mc.player.isAlive()) ClientPlayNetworking.send(new RollC2S(velocity(mc.player)));
            }
        });
    }

    private static Vec3 velocity(LocalPlayer player) {
        Vec2 move = player.input.getMoveVector();
        Vec3 way = move.x == 0 && move.y == 0 ? new Vec3(0, 0, 1) : new Vec3(move.x, 0, move.y).normalize();
        double yaw = Math.toRadians(player.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        return new Vec3(way.x * cos - way.z * sin, 0, way.z * cos + way.x * sin).scale(SPEED);
    }
}
