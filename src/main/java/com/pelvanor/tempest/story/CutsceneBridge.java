package com.pelvanor.tempest.story;

import com.pelvanor.tempest.cutscene.Cutscenes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for story effects that play a cutscene.
 *
 * The staging itself lives under com.pelvanor.tempest.cutscene. This bridge never fails:
 * when the cutscene does not start (no script, or it threw), it logs what would have
 * played, tells the player in chat, and moves on.
 */
public final class CutsceneBridge {
    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/story");

    private CutsceneBridge() {}

    /**
     * A RuntimeException from the cutscene is logged and handled like a missing script, so callers
     * never see a failed start.
     */
    public static void play(ServerPlayer player, Identifier cutscene) {
        try {
            // Only a true result ends here; false or an exception falls through to the log line
            // and the chat notice.
            if (Cutscenes.play(player, cutscene)) return;
        } catch (RuntimeException e) {
            LOG.error("Cutscene {} failed to start", cutscene, e);
        }
        LOG.info("Cutscene stub: {} would play for {} (no script, or it did not start)",
                cutscene, player.getName().getString());
        // The player gets a grey italic chat line carrying the cutscene id.
        player.sendSystemMessage(Component.translatable(
                "story.pelvanor_tempest.cutscene.stub", cutscene.toString())
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
