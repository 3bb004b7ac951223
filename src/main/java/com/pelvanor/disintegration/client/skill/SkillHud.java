package com.pelvanor.disintegration.client.skill;

import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.client.species.SpeciesClient;
import com.pelvanor.disintegration.skill.Mastery;
import com.pelvanor.disintegration.skill.Skill;
import com.pelvanor.disintegration.skill.Skills;
import com.pelvanor.disintegration.species.Evolution;
import com.pelvanor.disintegration.species.Reincarnation;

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

/** The skill bar HUD: skill slots, cooldowns, mastery pips, the magicule bar, the evolve hint and the chant bar. */
public final class SkillHud {
    public static final Identifier ICONS = DisintegrationMod.id("textures/gui/skill_icons.png");

    /** Side of one icon on the sheet. */
    public static final int ICON = 32;
    /**
     * 16 columns of 32 give a 512-wide sheet. At 256 high that is 8 rows, so 128 cells.
     */
    public static final int COLUMNS = 16;
    public static final int ATLAS_W = COLUMNS * ICON;
    public static final int ATLAS_H = 256;

    // Slot size and spacing, and the text alignments taken by small().
    private static final int SLOT = 20;
    private static final int GAP = 2;
    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    private SkillHud() {}

    /** One skill's icon, cell `skill.ordinal()` on the sheet, tinted by `argb`. */
    public static void icon(GuiGraphicsExtractor g, Skill skill, int x, int y, int size, int argb) {
        // Ordinal 18 maps to column 2, row 1, so u 64 and v 32.
        int i = skill.ordinal();
        g.blit(RenderPipelines.GUI_TEXTURED, ICONS, x, y,
                (i % COLUMNS) * ICON, (i / COLUMNS) * ICON, size, size, ICON, ICON, ATLAS_W, ATLAS_H, argb);
    }

    /** {@link #icon} under a translucent dark wash. */
    public static void dimmedIcon(GuiGraphicsExtractor g, Skill skill, int x, int y, int size) {
        // -1 is opaque white, which leaves the icon untinted.
        icon(g, skill, x, y, size, -1);
        g.fill(x, y, x + size, y + size, 0x90101820);
    }

    static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || player.isSpectator() || Reincarnation.species(player) == null) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Just right of the vanilla hotbar, clear of the offhand slot and the attack indicator.
        int x0 = w / 2 + 91 + 8;
        // With a right main arm, the hotbar attack indicator sits on the right, so the bar shifts
        // past it.
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR && player.getMainArm() == HumanoidArm.RIGHT) {
            x0 += 22;
        }
        // With a left main arm, the offhand slot is drawn on the right of the hotbar.
        if (player.getMainArm() == HumanoidArm.LEFT && !player.getOffhandItem().isEmpty()) x0 += 29;
        int y0 = h - 21;
        // Four slots at a 22 stride, minus the trailing 2-pixel gap, give 86.
        int width = 4 * 22 - 2;
        float mp = Skills.magicules(player);
        int max = Skills.maxMagicules(player);

        // In creative-style instabuild, every skill counts as affordable.
        boolean free = player.getAbilities().instabuild;
        for (int i = 0; i < 4; i++) {
            int x = x0 + i * 22;
            Skill skill = Skills.inSlot(player, i);
            g.fill(x, y0, x + SLOT, y0 + SLOT, 0xB00C1220);
            if (skill == null) {
                g.outline(x, y0, SLOT, SLOT, 0xFF2A3548);
                continue;
            }
            boolean affordable = free || mp >= skill.cost;
            // Full colour when castable; otherwise washed out — the icon still reads, it's just flat.
            if (affordable) {
                icon(g, skill, x + 2, y0 + 2, SLOT - 4, 0xFFFFFFFF);
            } else {
                dimmedIcon(g, skill, x + 2, y0 + 2, SLOT - 4);
            }
            // Mastery: one pip per rank reached, sitting in the slot's top-right corner.
            int rank = Mastery.rank(player, skill);
            for (int r = 0; r < rank; r++) {
                // Pips run right to left, 3 pixels apart. Rank 3 puts them at x+16, x+13 and x+10.
                // Rank 0 draws none.
                int px = x + SLOT - 4 - r * 3;
                g.fill(px - 1, y0 + 1, px + 2, y0 + 4, 0xFF1A1206);
                g.fill(px, y0 + 2, px + 1, y0 + 3, 0xFFFFD36A);
            }
            // Cooldown: the remaining fraction rises from the slot's bottom — empty means ready.
            float cooling = SkillClient.cooldownFraction(skill);
            if (cooling > 0.0f) {
                // A fraction of 0.5 fills 10 of the 20 pixels from the bottom.
                int top = y0 + SLOT - Math.round((SLOT) * cooling);
                g.fill(x + 1, top, x + SLOT - 1, y0 + SLOT - 1, 0xB0000000);
                float seconds = SkillClient.remaining(skill) / 20.0f;
                // Under a second, no number is shown. Otherwise it rounds up, so 1.2 s reads 2.
                if (seconds >= 1.0f) {
                    small(g, mc, String.valueOf((int) Math.ceil(seconds)), x + SLOT / 2f, y0 + SLOT / 2f - 3.5f, 0xFFFFFFFF, 1, 0.75f);
                }
            }
            // A held key's white outline takes the place of the skill-colour edge.
            int edge = SkillClient.isDown(i) ? 0xFFFFFFFF
                    : ARGB.opaque(ARGB.scaleRGB(skill.color, affordable ? 0.85f : 0.4f));
            g.outline(x, y0, SLOT, SLOT, edge);
        }
        // The keys are the bar's legend: one glance says which button fires which skill.
        for (int i = 0; i < 4; i++) {
            int x = x0 + i * 22;
            String key = SkillClient.KEYS[i].getTranslatedKeyMessage().getString();
            // Key names are cut to 3 characters to fit inside the slot.
            if (key.length() > 3) key = key.substring(0, 3);
            small(g, mc, key, x + SLOT - 1.5f, y0 + SLOT - 5.5f, 0xFFE9EFF8, 2, 0.55f);
        }

        // Magicules: a gradient bar with the numbers over it — the resource the whole bar spends.
        int barY = y0 - 5;
        g.fill(x0, barY, x0 + width, barY + 3, 0xC00C1220);
        // The max check avoids dividing by zero. The clamp keeps extra magicules from overrunning
        // the bar. 50 of 200 fills 22 of 86 pixels.
        int filled = max <= 0 ? 0 : Math.round(width * Mth.clamp(mp / max, 0.0f, 1.0f));
        if (filled > 0) {
            g.fillGradient(x0, barY, x0 + filled, barY + 3, 0xFF8FF0FF, 0xFF7A5CFF);
        }
        g.outline(x0 - 1, barY - 1, width + 2, 5, 0xFF26324A);
        small(g, mc, "\u2726 " + Math.round(mp) + " / " + max, x0, barY - 6, 0xFF9FE4FF, LEFT, 0.6f);

        // Evolution: when a new species is due, say so above the magicule bar.
        if (Evolution.canEvolve(player)) {
            // Alpha pulses between 0.2 and 1.0, with a cycle of about 25 ticks.
            float pulse = 0.6f + 0.4f * Mth.sin(player.tickCount * 0.25f);
            Component hint = Component.translatable("hud.disintegration.evolve", SpeciesKey.menu());
            small(g, mc, hint.getString(), x0, barY - 13, ARGB.color((int) (255 * pulse), 0xF3CB55), LEFT, 0.6f);
        }

        // The chant bar grows under the crosshair while a channeled skill is charging, so the wait reads at a glance.
        float chant = SkillClient.chant();
        if (chant >= 0.0f) {
            int cw = 50;
            int cx = w / 2 - cw / 2;
            int cy = h / 2 + 12;
            g.fill(cx - 1, cy - 1, cx + cw + 1, cy + 3, 0xC0100A04);
            int done = Math.round(cw * chant);
            // A finished chant flashes between gold and white, about every 10.5 ticks.
            int color = chant >= 1.0f
                    ? blend(0.5f + 0.5f * Mth.sin(player.tickCount * 0.6f), 0xF3CB55, 0xFFFFFF)
                    : 0xFFF3CB55;
            g.fill(cx, cy, cx + done, cy + 2, color);
        }
    }

    /** Opaque colour between {@code from} and {@code to}, each channel interpolated on its own. */
    private static int blend(float t, int from, int to) {
        return ARGB.color(255,
                Mth.lerpInt(t, ARGB.red(from), ARGB.red(to)),
                Mth.lerpInt(t, ARGB.green(from), ARGB.green(to)),
                Mth.lerpInt(t, ARGB.blue(from), ARGB.blue(to)));
    }

    /** Draws shadowed text at {@code scale} from (x, y), aligned left, centered or right by {@code align}. */
    private static void small(GuiGraphicsExtractor g, Minecraft mc, String text, float x, float y,
                              int color, int align, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Width is measured unscaled. The scale set above also shrinks the alignment offset.
        int tw = mc.font.width(text);
        int tx = align == CENTER ? -tw / 2 : align == RIGHT ? -tw : 0;
        g.text(mc.font, text, tx, 0, color, true);
        g.pose().popMatrix();
    }

    /** The species menu key's name, shown in the evolve hint. */
    static final class SpeciesKey {
        static Component menu() {
            return SpeciesClient.MENU.getTranslatedKeyMessage();
        }
    }
}
