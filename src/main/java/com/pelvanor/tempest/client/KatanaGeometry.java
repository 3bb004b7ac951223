package com.pelvanor.tempest.client;

/** Fixed katana item-model metrics (in model pixels) and per-perspective held transform constants. */
public final class KatanaGeometry {
    public static final float MOUTH_Y = 8.4f;        // the sheath mouth (item-model Y)
    public static final float BLADE_BASE_Y = 5f;     // lowest blade element floor
    public static final float BLADE_LENGTH = 24.4f;  // base floor to the blade tip
    /**
     * 5 + 24.4 = 29.4 model pixels.
     */
    public static final float TIP_Y = BLADE_BASE_Y + BLADE_LENGTH;
    public static final float GRIP_Y = -2.7f;        // handle end
    public static final float SEAT_Y = 8f;
    public static final float INSERT_LENGTH = 21.4f;
    /**
     * Kept separate from TP_SCALE even though both are 0.6.
     */
    public static final float HELD_SCALE = 0.6f;

    // Held transforms for third person (TP) and first person (FP).
    public static final float[] TP_ROTATION = {25f, 0f, 0f};
    public static final float[] TP_TRANSLATION = {0f, 0.36362f, 0.26331f};
    public static final float TP_SCALE = 0.6f;
    /**
     * Rotations are three angles in degrees; FP tilts opposite to TP on the first axis.
     */
    public static final float[] FP_ROTATION = {-25f, 0f, 25f};
    public static final float[] FP_TRANSLATION = {-0.02494f, 0.16819f, -0.17006f};
    public static final float FP_SCALE = 0.42f;

    private KatanaGeometry() {}
}
