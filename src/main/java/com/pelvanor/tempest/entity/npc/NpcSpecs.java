package com.pelvanor.tempest.entity.npc;

/**
 * Per-species numbers of the village NPCs: id, hitbox, model scale, walk stride, number of looks,
 * wander radius, health, speed and dialogue id.
 *
 * <p>The walk animation's speed is the measured ground speed divided by
 * {@code strideBlocksPerSecond}, clamped to [0.5, 2.5].
 */
public final class NpcSpecs {

    private NpcSpecs() {
    }

    /**
     * @param strideBlocksPerSecond ground speed at which the walk animation plays at normal speed
     */
    public record Spec(String id,
                       float width, float height, float eyeHeight,
                       float scale,
                       float strideBlocksPerSecond,
                       int looks,
                       int wander,
                       float health,
                       float speed,
                       /** Dialogue id this NPC opens when talked to, or null for none. */
                       String dialogue) {
    }

    /**
     * looks must be at least 1: spawning calls nextInt(looks) and clamps to looks - 1. The elder
     * has one look, a 5-block wander radius and its own dialogue.
     */
    public static final Spec GOBLIN_ELDER =
            new Spec("goblin_elder", 0.55f, 0.983f, 0.762f, 0.5925f, 0.4649f, 1, 5, 6.0f, 0.16f, "goblin_elder");

    /**
     * No dialogue, so talking only greets. At 1.5 blocks/s the walk plays at 1.5 / 0.7571 ≈ 1.98x.
     */
    public static final Spec GOBLIN_VILLAGER =
            new Spec("goblin_villager", 0.55f, 1.000f, 0.815f, 0.5925f, 0.7571f, 3, 12, 8.0f, 0.26f, null);
}
