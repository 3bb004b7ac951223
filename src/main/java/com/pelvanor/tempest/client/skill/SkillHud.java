package com.pelvanor.tempest.client.skill;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.skill.Mastery;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The skill slots, magicule bar and related readouts beside the hotbar. Icons come from one atlas,
 * one cell per skill ordinal.
 */
public final class SkillHud {

    public static final Identifier ICONS = PelvanorTempest.id("textures/gui/skill_icons.png");

    public static final int ICON = 32;
    public static final int COLUMNS = 16;
    /**
     * Each atlas cell is ICON pixels square, so the atlas is 512 wide. At 384 high it holds 12
     * rows of 16, which means skill ordinals must stay below 192.
     */
    public static final int ATLAS_W = ICON * COLUMNS;
    public static final int ATLAS_H = 384;

    /** Slot size and spacing in GUI pixels. */
    private static final int SLOT = 20;
    private static final int GAP = 2;

    private static final int LEFT = 0, CENTER = 1, RIGHT = 2;

    private SkillHud() {}

    /** Blits one icon. The tint multiplies: white draws the art unchanged. */
    public static void icon(GuiGraphicsExtractor g, Skill skill, int x, int y, int size, int tint) {
        // Ordinal 17 sits at column 1, row 1, so u = 32 and v = 32. The full 32-pixel cell is
        // scaled to size.
        int i = skill.ordinal();
        g.blit(RenderPipelines.GUI_TEXTURED, ICONS, x, y,
                (i % COLUMNS) * ICON, (i / COLUMNS) * ICON, size, size, ICON, ICON, ATLAS_W, ATLAS_H, tint);
    }

    /** A skill that cannot be paid for: the art dimmed, not hidden. */
    public static void dimmedIcon(GuiGraphicsExtractor g, Skill skill, int x, int y, int size) {
        icon(g, skill, x, y, size, 0xFFFFFFFF);
        // The dark overlay is translucent, so the art still shows through.
        g.fill(x, y, x + size, y + size, 0x90101820);
    }

    static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Draws nothing at all without a player, while spectating, or before a species is chosen.
        if (player == null || player.isSpectator() || Reincarnation.species(player) == null) return;

        int w = g.guiWidth(), h = g.guiHeight();

        // Start right of the hotbar, past the attack indicator or the off-hand slot when they sit there.
        int x0 = w / 2 + 91 + 8;
        // The hotbar attack indicator sits on the right only for right-handed players. The
        // off-hand slot sits on the right only for left-handed ones, so at most one of these
        // shifts applies. On a 320-wide GUI, x0 is 259, or 281 with the indicator.
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR
                && player.getMainArm() == HumanoidArm.RIGHT) x0 += 22;
        if (player.getMainArm() == HumanoidArm.LEFT
                && !player.getOffhandItem().isEmpty()) x0 += 29;

        int y0 = h - 21;
        int width = 86;
        int bar = SkillClient.bar();
        float mp = Skills.magicules(player);
        int max = Skills.maxMagicules(player);
        boolean free = player.getAbilities().instabuild;

        for (int k = 0; k < 4; k++) {
            // Four slots per bar, so bar 1 covers slot indices 4 to 7.
            int i = bar * 4 + k;
            int x = x0 + k * (SLOT + GAP);
            Skill skill = Skills.inSlot(player, i);

            g.fill(x, y0, x + SLOT, y0 + SLOT, bar == 0 ? 0xB00C1220 : 0xB01C1030);
            if (skill == null) {
                g.outline(x, y0, SLOT, SLOT, bar == 0 ? 0xFF2A3548 : 0xFF4A3A6A);
            } else {
                // Creative instabuild counts every skill as affordable.
                boolean affordable = free || mp >= skill.cost;
                // Lack of magicules dims the icon only; the key still works.
                if (affordable) icon(g, skill, x + GAP, y0 + GAP, 16, -1);
                else dimmedIcon(g, skill, x + GAP, y0 + GAP, 16);

                int rank = Mastery.rank(player, skill);
                // Rank pips run right to left from the top-right corner, 3 pixels apart. Six pips
                // fit inside the slot, and a seventh starts left of it.
                for (int r = 0; r < rank; r++) {
                    int px = x + SLOT - 4 - r * 3;
                    g.fill(px - 1, y0 + 1, px + 2, y0 + 4, 0xFF1A1206);
                    g.fill(px, y0 + 2, px + 1, y0 + 3, 0xFFFFD36A);
                }

                // The cooldown drains from the top; whole seconds left are shown on top of it.
                float cooling = SkillClient.cooldownFraction(skill);
                if (cooling > 0F) {
                    // A fraction of 0.25 shades the bottom 5 pixels. The shade shrinks toward the
                    // bottom as the cooldown ends, and stays 1 pixel inside the outline.
                    int top = y0 + SLOT - Math.round(SLOT * cooling);
                    g.fill(x + 1, top, x + SLOT - 1, y0 + SLOT - 1, 0xB0000000);
                    // Remaining time is in ticks, 20 per second. 25 ticks shows "2", and under 20
                    // ticks shows no number.
                    float seconds = SkillClient.remaining(skill) / 20F;
                    if (seconds >= 1F)
                        small(g, mc, String.valueOf((int) Math.ceil(seconds)), x + SLOT / 2f, y0 + 6.5f, 0xFFFFFFFF, CENTER, 0.75f);
                }

                // A held key whitens the outline whatever the skill colour or affordability.
                int edge = SkillClient.isDown(i) ? 0xFFFFFFFF
                        : ARGB.opaque(ARGB.scaleRGB(skill.color, affordable ? 0.85f : 0.40f));
                g.outline(x, y0, SLOT, SLOT, edge);
            }

            // Key label in the slot's lower right corner.
            small(g, mc, SkillClient.keyLabel(i), x + SLOT - 1.5f, y0 + SLOT - 5.5f, 0xFFE9EFF8, RIGHT, 0.55f);
        }

        // Magicule bar above the slots.
        int barY = y0 - 5;
        g.fill(x0, barY, x0 + width, barY + 3, 0xC00C1220);
        // A max of zero or less leaves the bar empty instead of dividing by it. The ratio is
        // clamped, so overfull or negative magicules stay within the bar. For example, 43 of 100
        // fills 37 of 86 pixels.
        int filled = max <= 0 ? 0 : Math.round(width * Mth.clamp(mp / max, 0f, 1f));
        if (filled > 0) g.fillGradient(x0, barY, x0 + filled, barY + 3, 0xFF8FF0FF, 0xFF7A5CFF);
        g.outline(x0 - 1, barY - 1, width + 2, 5, 0xFF26324A);
        small(g, mc, "\u2726 " + Math.round(mp) + " / " + max, x0, barY - 6f, 0xFF9FE4FF, LEFT, 0.6f);

        // Indicator of the active bar.
        for (int b = 0; b < 2; b++) {
            // Two 4-pixel pips at the right end of the bar, at width - 9 and width - 4, one per
            // bar.
            int px = x0 + width - (2 - b) * 5 + 1;
            boolean lit = b == bar;
            g.fill(px, barY - 6, px + 4, barY - 2, lit ? 0xFF1A1206 : 0xA0101820);
            g.fill(px + 1, barY - 5, px + 3, barY - 3, lit ? (b == 0 ? 0xFF9FE4FF : 0xFFC9A8FF) : 0xFF3A4A62);
        }

        // Pulsing hint that the player can evolve.
        boolean evolveHint = Evolution.canEvolve(player);
        if (evolveHint) {
            // Alpha swings between 0.2 and 1.0, repeating about every 25 ticks.
            float pulse = 0.6f + 0.4f * Mth.sin(player.tickCount * 0.25f);
            small(g, mc, Component
                    .translatable("hud.pelvanor_tempest.evolve", SpeciesKey.menu()).getString(),
                    x0, barY - 13f, ARGB.color((int) (255 * pulse), 0xF3CB55), LEFT, 0.6f);
        }

        // EP readout, when enabled in the options.
        if (VfxOptions.epHud) {
            int ep = Evolution.ep(player);
            Component line = Component
                    .translatable("ep.pelvanor_tempest.hud",
                            EpScale.format(ep),
                            EpScale.rank(ep).title());
            // The EP line moves up a row when the evolve hint takes the row at barY - 13.
            small(g, mc, line.getString(), x0, barY - (evolveHint ? 20f : 13f), 0xFFF3CB55, LEFT, 0.6f);
        }

        // Chant progress gauge under the crosshair; it pulses once the chant is complete.
        float chant = SkillClient.chant();
        // A negative chant value hides the gauge.
        if (chant >= 0F) {
            int cw = 50, cx = w / 2 - cw / 2, cy = h / 2 + 12;
            g.fill(cx - 1, cy - 1, cx + cw + 1, cy + 3, 0xC0100A04);
            int done = Math.round(cw * chant);
            int color = chant >= 1F
                    ? ARGB.opaque(Draw.lerpRgb(0xF3CB55, 0xFFFFFF, 0.5f + 0.5f * Mth.sin(player.tickCount * 0.6f)))
                    : 0xFFF3CB55;
            g.fill(cx, cy, cx + done, cy + 2, color);
        }

    }

    /** Draws scaled text; align 0 = starts at x, 1 = centered on x, 2 = right-aligned to x. */
    private static void small(GuiGraphicsExtractor g, Minecraft mc, String text, float x, float y, int color, int align, float scale) {
        // Push and pop keep this translate and scale from affecting later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        int tw = mc.font.width(text);
        // Offsets are in unscaled font units because the pose is already scaled. x and y stay the
        // anchor in GUI pixels.
        int tx = align == CENTER ? -tw / 2 : align == RIGHT ? -tw : 0;
        g.text(mc.font, text, tx, 0, color, true);
        g.pose().popMatrix();
    }

    /** Name of the key bound to the species menu. */
    static final class SpeciesKey {
        static Component menu() {
            return SpeciesClient.MENU.getTranslatedKeyMessage();
        }
    }
}
