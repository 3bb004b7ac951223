package com.pelvanor.tempest.client.story;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.story.Dialogue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

import org.jspecify.annotations.Nullable;

/**
 * A dialogue box, drawn near the bottom of the screen just above the HUD.
 *
 * <p>It types its line out letter by letter, offers the line's choices, and answers the server
 * with the player's pick. It stays {@link #isPauseScreen}-false so the game keeps running behind it.
 */
public final class DialogueScreen extends Screen {

    // Colors as ARGB.
    private static final int PANEL        = 0x9E0B1322;
    private static final int EDGE         = 0xFFC9A64A;
    private static final int EDGE_INNER   = 0x60F3CB55;
    private static final int ROW_HOVER    = 0x90304A70;
    private static final int ROW          = 0x50101B2E;
    private static final int TEXT         = 0xFFE9EFF8;
    private static final int MUTED        = 0xFF93A9C6;
    private static final int GOLD         = 0xFFF3CB55;

    /**
     * Everything below is in design px; the whole box is drawn scaled by `scale`.
     */
    private static final int   MAX_W        = 290;
    private static final int   PAD          = 6;
    private static final int   PORTRAIT     = 40;
    private static final int   LINE_H       = 10;
    private static final int   ROW_H        = 12;
    private static final int   PLATE_H      = 12;
    private static final int   HUD_GAP      = 3; // between the box's bottom edge and the HUD, screen px
    /**
     * Used as `scale` when the GUI scale is 2 or more, so the box takes less of the screen.
     */
    private static final float SCALE        = 0.8f;

    /** Letters per second, and the longer pauses at clause and sentence ends - what makes it read
     *  as a voice instead of text appearing. */
    private static final float LETTERS_PER_SECOND = 48f;
    /**
     * The shortest gap between two typing blips, in seconds.
     */
    private static final float BLIP_EVERY = 0.085f;
    private static final float BLIP_VOLUME = 0.22f;

    private Dialogue.LineS2C line;
    private Component speaker = Component.empty();
    private String text = "";
    private List<String> lines = List.of();
    private List<Component> choices = List.of();
    /**
     * Seconds after shownAt at which each letter appears, indexed over all of `lines` end to end.
     * Rendering walks the same order, so this must be rebuilt whenever `lines` is.
     */
    private float[] letterTimes = new float[0];
    /**
     * Stays 0 until the first init, which treats that as a fresh line.
     */
    private long shownAt;
    private boolean skipped, waiting, quiet, opened;
    /**
     * Index into choices, moved by hover, the arrow keys and picks.
     */
    private int selected;

    // The typing sound: how many letters have already been blipped for, and when the last blip
    // played. Both reset with the text.
    private int blipped;
    private float lastBlip = -1f;
    // The choice the last tick sound was for - only a change of selection ticks, not holding one.
    private int ticked = -1;
    private @Nullable Identifier portrait;
    private int x0, y0, w, h, textX, textW;
    // The layout above is in design px; rendering scales it by `scale`, and mouse positions are
    // divided by it before hit-testing.
    private float scale = 1f;
    private int vw, vh; // the screen in design px - the room the box is laid out for

    public DialogueScreen(Dialogue.LineS2C line) {
        super(Component.empty());
        this.line = line;
    }

    public int session() { return line.session(); }

    /** Swaps in the next line of the same session. */
    public void show(Dialogue.LineS2C next) {
        // Cleared so the new line takes input again. rebuildWidgets reruns init, which restarts
        // the typing only if the text differs.
        this.line = next;
        this.waiting = false;
        this.rebuildWidgets();
    }

    /** Closes without telling the server. */
    public void closeQuietly() {
        // Set before onClose so that it does not send -2.
        this.quiet = true;
        this.onClose();
    }

    @Override
    protected void init() {
        var mc = Minecraft.getInstance();
        String pname = mc.player == null ? "" : mc.player.getName().getString();

        this.speaker = Component.literal(fill(Component.translatableWithFallback(line.speakerKey(), line.speaker()).getString(), pname));
        String newText = fill(Component.translatableWithFallback(line.textKey(), line.text()).getString(), pname);
        var newChoices = new ArrayList<Component>();
        for (int i = 0; i < line.choices().size(); i++)
            newChoices.add(Component.literal(fill(Component.translatableWithFallback(line.choiceKeys().get(i), line.choices().get(i)).getString(), pname)));

        // A rebuild over the same text keeps the typing progress.
        if (!newText.equals(this.text) || this.shownAt == 0L) {
            this.shownAt = System.nanoTime();
            this.skipped = false;
            this.selected = 0;
            this.blipped = 0;
            this.lastBlip = -1f;
            // -1 so that the first selection after a restart plays no tick.
            this.ticked = -1;
        }

        // init reruns on every new line and resize, so the open sound is limited to the first run.
        if (!this.opened) {
            this.opened = true;
            play(ModSounds.UI_OPEN, 1f, 0.7f);
        }
        // Assigned only after the comparison above. If it were assigned earlier, every new line
        // would keep the old typing progress.
        this.text = newText;
        this.choices = newChoices;

        this.portrait = null;
        if (!line.portrait().isEmpty()) {
            Identifier id = Identifier.tryParse(line.portrait());
            // A portrait that fails to parse or has no resource is dropped, and the text then
            // starts at PAD.
            if (id != null && mc.getResourceManager().getResource(id).isPresent()) this.portrait = id;
        }

        // Laid out in design px and scaled down as a whole at larger GUI scales.
        this.scale = mc.getWindow().getGuiScale() >= 2 ? SCALE : 1f;
        // For example, a 480 px wide screen at SCALE is 600 design px wide.
        this.vw = Math.round(this.width / this.scale);
        this.vh = Math.round(this.height / this.scale);

        // 60% of the width, at least 200, at most MAX_W, and 8 px clear of each side: vw 600 gives
        // 290, vw 300 gives 200.
        this.w = Math.min(MAX_W, Math.min(this.vw - 16, Math.max(200, Math.round(this.vw * 0.60f))));
        this.textX = PAD + (portrait != null ? PORTRAIT + 6 : 0);
        this.textW = w - textX - PAD;
        this.lines = new ArrayList<>();
        for (FormattedText p : this.font.getSplitter().splitLines(this.text, this.textW, Style.EMPTY))
            this.lines.add(p.getString());
        // Scheduled over the wrapped lines rather than `text`, so each time matches a letter that
        // rendering draws.
        this.letterTimes = schedule(this.lines);
        int body = lines.size() * LINE_H + (this.choices.isEmpty() ? 0 : 4 + this.choices.size() * ROW_H) + 10;
        // Tall enough for the portrait frame or the body, whichever is more: 3 lines and 2 choices
        // give a body of 68 and an h of 80.
        this.h = Math.max(portrait != null ? PORTRAIT + PAD * 2 : 0, 10 + body + PAD - 4);

        // The distance from the screen's bottom to just above the HUD, in design px. The box rises
        // from there, and its height is clamped so the name plate above it stays on screen.
        int bottom = Math.round((this.height - hudTop(mc, this.height) + HUD_GAP) / this.scale);
        int drop = 12; // the plate floats this far above the top edge, so it is never cut off
        // Keeps y0 at least drop + 8 below the top, leaving room for the plate.
        this.h = Math.min(this.h, this.vh - bottom - drop - 8);

        this.x0 = (this.vw - w) / 2;
        this.y0 = this.vh - bottom - h;
    }

    /** The HUD's top edge in screen px - the hearts, with the armor row above them, and the air
     *  bar on the other side. Without health bars, just above the hotbar. */
    private static int hudTop(Minecraft mc, int height) {
        LocalPlayer player = mc.player;
        // When the player cannot be hurt, no hearts are drawn, so only the hotbar counts.
        if (player == null || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) return height - 25;
        float hp = player.getMaxHealth() + player.getAbsorptionAmount(); // half-hearts
        // 20 health gives 1 row; 60 gives 3.
        int rows = Math.max(1, (int) Math.ceil(hp / 2f / 10f));
        // Heart rows crowd closer together as more of them stack up.
        int top = height - 39 - (rows - 1) * Math.max(10 - (rows - 2), 3);
        // The armor row sits above the top heart row.
        if (player.getArmorValue() > 0) top -= 10;
        // The air bar sits one row above the food bar when shown.
        return Math.min(top, player.getAirSupply() < player.getMaxAirSupply() || player.isEyeInFluid(FluidTags.WATER)
                ? height - 49 : height - 39);
    }

    private static String fill(String s, String player) { return s.replace("{player}", player); }

    /** When each letter appears, over the wrapped lines - a letter a beat, the pauses longer. */
    private static float[] schedule(List<String> lines) {
        // Counts the letters of the wrapped lines, not of `text`, so the array matches the index
        // that rendering uses.
        int n = 0;
        for (String l : lines) n += l.length();
        float[] times = new float[n];
        float t = 0f;
        int i = 0;
        for (String l : lines) {
            for (int c = 0; c < l.length(); c++) {
                // A letter's own pause delays the next letter, not itself. "Hi. Y" puts H at 0, i
                // at about 0.021, the stop at 0.042, and Y at about 0.28.
                times[i++] = t;
                char ch = l.charAt(c);
                t += 1f / LETTERS_PER_SECOND;
                if (ch == '.' || ch == '!' || ch == '?') t += 0.22f;
                else if (ch == ',' || ch == ';' || ch == ':' || ch == '—') t += 0.09f;
            }
        }
        return times;
    }

    private float seconds() { return (System.nanoTime() - shownAt) / 1_000_000_000f; }

    private boolean typing() {
        // Typing ends when the last letter appears; any pause after the final punctuation is not
        // waited for.
        return !skipped && letterTimes.length > 0 && seconds() < letterTimes[letterTimes.length - 1];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Darkens the lower half of the screen, under the box.
        g.fillGradient(0, this.height / 2, this.width, this.height, 0, 0x50000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        g.pose().pushMatrix();
        g.pose().scale(this.scale, this.scale);
        // Converted into design px so hit-testing matches the layout.
        mouseX = Math.round(mouseX / this.scale);
        mouseY = Math.round(mouseY / this.scale);
        int x1 = x0 + w, y1 = y0 + h;

        g.fill(x0, y0, x1, y1, PANEL);
        g.fillGradient(x0 + 1, y0 + 1, x1 - 1, y0 + 22, 0x40598FD0, 0x00598FD0);
        g.outline(x0, y0, w, h, EDGE);
        g.outline(x0 + 2, y0 + 2, w - 4, h - 4, EDGE_INNER);
        corners(g, x0, y0, x1, y1);

        // The name plate, astride the top border.
        int plateW = this.font.width(speaker) + PAD * 2;
        // The plate rises PLATE_H less HUD_GAP, so it overlaps the top border by 3 px.
        int px = x0 + 8, py = y0 - PLATE_H + HUD_GAP;
        g.fill(px, py, px + plateW, py + PLATE_H, 0xB0101B2E);
        g.outline(px, py, plateW, PLATE_H, EDGE);
        g.text(this.font, this.speaker, px + PAD, py + 2, GOLD, true);

        // Starts HUD_GAP lower to clear the plate; choicesTop repeats this sum.
        int ty = y0 + PAD + HUD_GAP;
        if (portrait != null) {
            int fx = x0 + PAD, fy = y0 + PAD;
            g.fill(fx - 1, fy - 1, fx + PORTRAIT + 1, fy + PORTRAIT + 1, EDGE);
            g.blit(RenderPipelines.GUI_TEXTURED, portrait, fx, fy, 0, 0, PORTRAIT, PORTRAIT, 64, 64, 64, 64);
        }

        // MAX_VALUE makes every letter count as due once the line is skipped.
        float now = skipped ? Float.MAX_VALUE : seconds();
        int letter = 0;
        int total = 0;
        char newest = ' ';
        for (String l : lines) {
            int shown = 0;
            while (shown < l.length() && letterTimes[letter + shown] <= now) shown++;
            if (shown > 0) {
                g.text(this.font, l.substring(0, shown), x0 + textX, ty, TEXT, true);
                newest = l.charAt(shown - 1);
            }
            total += shown;
            letter += l.length();
            ty += LINE_H;
        }
        boolean typing = typing();
        blip(total, newest, typing);

        if (!choices.isEmpty() && !typing) {
            ty += 4;
            // The row under the mouse becomes the selection.
            int hover = choiceAt(mouseX, mouseY);
            // Outside every row, the selection stays where the keys left it.
            if (hover >= 0) this.selected = hover;
            // A change of selection from hover or keys ticks on the next frame. The -1 start makes
            // the first selection silent.
            if (this.selected != this.ticked) {
                if (this.ticked >= 0) play(ModSounds.UI_TICK, 1f, 0.8f);
                this.ticked = this.selected;
            }
            for (int i = 0; i < choices.size(); i++) {
                int rx = x0 + textX - 3, rw = textW + 6;
                boolean on = i == selected;
                g.fill(rx, ty - 1, rx + rw, ty + ROW_H - 2, on ? ROW_HOVER : ROW);
                if (on) g.fill(rx, ty - 1, rx + 2, ty + ROW_H - 2, GOLD);
                g.text(this.font, "" + (i + 1), rx + PAD - 1, ty + 1, on ? GOLD : MUTED, true);
                // While the box waits for the server, the options dim.
                g.text(this.font, choices.get(i), rx + PAD + 9, ty + 1, waiting ? MUTED : (on ? TEXT : 0xFFC7D3E6), true);
                ty += ROW_H;
            }
        }

        // A prompt for what a click or key will do, in the bottom-right corner.
        if (!typing && !waiting) {
            Component hint = Component.translatable(choices.isEmpty()
                ? (line.mode() == 2 ? "story.pelvanor_tempest.dialogue.end" : "story.pelvanor_tempest.dialogue.continue")
                : "story.pelvanor_tempest.dialogue.choose");
            float hs = 0.85f;
            // The hint's width is measured at its own scale, and m leaves room for the marker.
            int m = 11, hx = x1 - PAD - Math.round(this.font.width(hint) * hs) - m;
            g.pose().pushMatrix();
            g.pose().translate(hx, y1 - PAD - 5);
            g.pose().scale(hs, hs);
            g.text(this.font, hint, 0, 0, MUTED, true);
            g.pose().popMatrix();
            // A bobbing marker: a diamond on the last line, an arrow otherwise.
            if (choices.isEmpty()) {
                // Moves about ±1.2 px, one cycle every 1.26 s.
                float bob = Mth.sin(seconds() * 5f) * 1.2f;
                g.pose().pushMatrix();
                g.pose().translate(x1 - PAD - 7, y1 - PAD - 8 + bob);
                g.text(this.font, line.mode() == 2 ? "\u25c6" : "\u25bc", 0, 0, GOLD, true);
                g.pose().popMatrix();
            }
        }
        g.pose().popMatrix();
    }

    private static void corners(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // Gold brackets 4 px long and 2 px thick, overhanging the outline by 1 px at each corner.
        int c = 4;
        g.fill(x0 - 1, y0 - 1, x0 + c, y0 + 1, GOLD);
        g.fill(x0 - 1, y0 - 1, x0 + 1, y0 + c, GOLD);
        g.fill(x1 - c, y0 - 1, x1 + 1, y0 + 1, GOLD);
        g.fill(x1 - 1, y0 - 1, x1 + 1, y0 + c, GOLD);
        g.fill(x0 - 1, y1 - 1, x0 + c, y1 + 1, GOLD);
        g.fill(x0 - 1, y1 - c, x0 + 1, y1 + 1, GOLD);
        g.fill(x1 - c, y1 - 1, x1 + 1, y1 + 1, GOLD);
        g.fill(x1 - 1, y1 - c, x1 + 1, y1 + 1, GOLD);
    }

    private int choicesTop() {
        // Must stay the same sum that rendering uses for the first choice row.
        return y0 + PAD + HUD_GAP + lines.size() * LINE_H + 4;
    }
    private int choiceAt(double mx, double my) {
        if (choices.isEmpty() || typing()) return -1;
        int rx = x0 + textX - 3, rw = textW + 6, top = choicesTop();
        // Rows count from top - 1, where a row's fill begins, each ROW_H tall: with top 100, my 99
        // to 110 is row 0 and 111 is row 1.
        if (mx < rx || mx >= rx + rw || my < top - 1) return -1;
        int i = (int) ((my - top + 1) / ROW_H);
        return i < choices.size() ? i : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        // The box is read at the scaled size - the cursor is too.
        if (typing()) { skipped = true; play(ModSounds.UI_TICK, 0.9f, 0.6f); return true; }
        if (!choices.isEmpty()) {
            int i = choiceAt(event.x() / scale, event.y() / scale);
            if (i >= 0) pick(i);
            // A click off the rows is still consumed.
            return true;
        }
        advance();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        final int DIGIT_1 = GLFW.GLFW_KEY_1; // the code of the first digit key; the next eight follow it
        int key = event.key();
        // Closes quietly so that onClose does not send -2 a second time.
        if (event.isEscape()) { send(-2); closeQuietly(); return true; }
        boolean confirm = event.isConfirmation() || key == GLFW.GLFW_KEY_SPACE;
        // While typing, every key is consumed, and only confirm skips.
        if (typing()) {
            if (confirm && !skipped) { skipped = true; play(ModSounds.UI_TICK, 0.9f, 0.6f); }
            return true;
        }
        if (!choices.isEmpty()) {
            // A digit picks its option directly, if there is one.
            if (key >= DIGIT_1 && key <= DIGIT_1 + 8 && key - DIGIT_1 < choices.size()) { pick(key - DIGIT_1); return true; }
            // Up and down move the selection, wrapping around.
            if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W) selected = Math.floorMod(selected - 1, choices.size());
            else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S) selected = Math.floorMod(selected + 1, choices.size());
            else if (confirm) pick(selected);
            // Any other key is swallowed as well.
            return true;
        }
        if (confirm) advance();
        return true;
    }

    private void pick(int i) {
        if (waiting) return;
        // Matching ticked keeps the pick from also playing a tick.
        this.ticked = i;
        this.selected = i;
        play(ModSounds.UI_CONFIRM, 1f, 0.75f);
        send(i);
    }
    private void advance() {
        if (waiting) return;
        // The last line closes silently here; the close sound plays instead.
        if (line.mode() != 2)
            play(ModSounds.UI_PAGE, 0.97f + (float) Math.random() * 0.06f, 0.75f);
        send(-1);
    }
    private void send(int choice) {
        // -1 and picks wait for the server's next line or close. -2 ends the dialogue, so nothing
        // is awaited.
        this.waiting = choice != -2;
        ClientPlayNetworking.send(new Dialogue.ChooseC2S(line.session(), choice));
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** A blip when new letters are drawn - at most one per BLIP_EVERY seconds, nothing on spaces
     *  or punctuation, nothing on the finished line, and silence once skipped. */
    private void blip(int shown, char newest, boolean typing) {
        if (shown <= blipped) return;
        // Raised even when no sound plays, so letters shown while skipped or on punctuation never
        // blip later.
        blipped = shown;
        if (!typing || skipped || !Character.isLetterOrDigit(newest)) return;
        float now = seconds();
        if (lastBlip >= 0f && now - lastBlip < BLIP_EVERY) return;
        lastBlip = now;
        // Pitch varies between 0.92 and 1.08 so that repeated blips differ.
        play(ModSounds.UI_BLIP, 0.92f + (float) Math.random() * 0.16f, BLIP_VOLUME);
    }

    @Override
    public void onClose() {
        // The close sound plays either way.
        if (!this.quiet) send(-2);
        play(ModSounds.UI_CLOSE, 1f, 0.7f);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
