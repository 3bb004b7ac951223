package com.pelvanor.tempest.boss;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player boss achievements.
 *
 * <p>Two kinds: a persistent attachment on the player listing the bosses
 * beaten, and standard Minecraft advancements under {@code bosses/}.
 * {@link #hasBeaten} reads the attachment.
 */
public final class BossRecords {
    /** Ids of the bosses this player has beaten (stringified identifiers). */
    public static final AttachmentType<List<String>> BEATEN = AttachmentRegistry.create(
            PelvanorTempest.id("bosses_beaten"), b -> b
                    .persistent(Codec.STRING.listOf())
                    .copyOnDeath()
                    .initializer(List::of));

    private BossRecords() {
    }

    /** Forces the class to load and register its attachment. */
    static void register() {
    }

    /**
     * Granting every criterion completes the advancement in one go.
     */
    private static void award(ServerPlayer p, Identifier id) {
        // Advancements that don't exist are skipped.
        AdvancementHolder adv = p.level().getServer()
                .getAdvancements().get(id);
        if (adv != null) {
            for (String criterion : adv.value().criteria().keySet()) {
                p.getAdvancements().award(adv, criterion);
            }
        }
    }

    /**
     * Has this exact player taken a boss. Only the player themselves is counted –
     * never the team or the server.
     */
    public static boolean hasBeaten(ServerPlayer p, Identifier boss) {
        // Compares the identifier's string form, so only an exact id matches.
        return p.getAttachedOrElse(BEATEN, List.<String>of()).contains(boss.toString());
    }

    /** Record and reward a first victory. */
    static void beaten(ServerPlayer p, BossMob boss) {
        BossDef d = boss.def();
        String id = d.id().toString();
        List<String> list = p.getAttachedOrElse(BEATEN, List.<String>of());
        // Only the first victory is recorded and rewarded.
        if (list.contains(id)) {
            return;
        }
        // The stored list may be immutable (List.of, List.copyOf), so a copy is extended and
        // stored as a new immutable list.
        List<String> more = new ArrayList<>(list);
        more.add(id);
        p.setAttached(BEATEN, List.copyOf(more));
        if (d.advancement() != null) {
            award(p, d.advancement());
            // The root advancement in the same namespace is granted along with the boss's own.
            award(p, Identifier.fromNamespaceAndPath(d.advancement().getNamespace(), "bosses/root"));
        }
        // An empty key means no message is sent.
        if (!d.firstKillVoice().isEmpty()) {
            p.sendSystemMessage(Component.translatable(d.firstKillVoice()));
        }
    }
}
