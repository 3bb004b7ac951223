/*
 * Draws and drives a client-side species menu inside a fixed 470 by 236 frame that init scales
 * down to fit the window, with mouse input mapped back into frame space through the shared ui,
 * left and top fields. Each frame, extractBackground paints the panel, glow and spinning floor
 * rings; extractRenderState then refreshes the bottom buttons, builds the player preview through
 * the entity renderer, and dispatches to the Race, Skills or Evolution drawing helpers. Each of
 * those helpers also returns the tooltip for whatever is hovered. Clicks, scrolls, drags and keys
 * change selection state locally, and packets are sent only for the species choice, gender, skill
 * slot assignment and evolution. While no species exists, setTab refuses to leave the Race tab, so
 * the other tabs always have a non-null current species.
 */
package com.pelvanor.disintegration.client.species;

import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.client.SlimeClient;
import com.pelvanor.disintegration.client.skill.SkillClient;
import com.pelvanor.disintegration.client.skill.SkillHud;
import com.pelvanor.disintegration.skill.Mastery;
import com.pelvanor.disintegration.skill.Skill;
import com.pelvanor.disintegration.skill.Skills;
import com.pelvanor.disintegration.species.Evolution;
import com.pelvanor.disintegration.species.Gender;
import com.pelvanor.disintegration.species.Reincarnation;
import com.pelvanor.disintegration.species.Species;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The species screen: pick a race before reincarnating, then look at your skills and your
 * evolution line on three tabs, all around a 3D preview of your character.
 */
public class SpeciesScreen extends Screen {
    /**
     * Species icon atlas; speciesIcon picks each species' 32-pixel cell from it by ordinal.
     */
    private static final Identifier ICONS = DisintegrationMod.id("textures/gui/species_icons.png");
    private static final Identifier CIRCLE_OUTER =
        DisintegrationMod.id("textures/entity/reincarnation_outer.png");
    private static final Identifier CIRCLE_INNER =
        DisintegrationMod.id("textures/entity/reincarnation_inner.png");
    private static final Identifier GLOW = DisintegrationMod.id("textures/gui/species_glow.png");
    /**
     * Edge length of one species icon cell, both in the atlas and in the grid, in frame pixels.
     */
    private static final int ICON = 32;
    private static final int ICON_ATLAS_COLUMNS = 5;
    /** Size of the species icon atlas. */
    private static final int ICON_ATLAS_W = ICON_ATLAS_COLUMNS * ICON;
    /**
     * Atlas height: 128 is four rows of 32, so with five columns the atlas has cells for twenty
     * ordinals.
     */
    private static final int ICON_ATLAS_H = 128;

    // The frame is laid out in its own pixel space and scaled down uniformly to fit the window.
    private static final int W = 470;
    /**
     * W and H are the frame's size in its own pixel space; init derives ui from them, and every
     * draw made after the scale push uses these units.
     */
    private static final int H = 236;
    /**
     * Grid pitch: a 32-pixel icon plus a 3-pixel gap, shared by the species grid, the skill grid
     * and the cap on the form-card step.
     */
    private static final int CELL = 35;
    private static final int COLUMNS = 4;
    private static final int GRID_X = 10;
    private static final int GRID_Y = 40;
    /** Visible rows in the grid. */
    private static final int ROWS = 5;
    /**
     * The preview pane spans x 154 to 302 and y 38 to 222; it bounds the 3D model, places the
     * dividers and sets the drag hit area.
     */
    private static final int PREVIEW_X0 = 154;
    private static final int PREVIEW_X1 = 302;
    private static final int PREVIEW_Y0 = 38;
    private static final int PREVIEW_Y1 = 222;
    /**
     * Frame y where the floor rings are centred and where the model's feet are placed.
     */
    private static final int FLOOR_Y = 200;
    private static final int INFO_X = 310;
    private static final int INFO_W = 152;
    /**
     * Tab buttons are 54 by 14; tabCenter, extractTabs and mouseClicked all use TAB_X + index *
     * (TAB_W + TAB_GAP), so drawing and hit tests agree.
     */
    private static final int TAB_W = 54;
    private static final int TAB_H = 14;
    private static final int TAB_Y = 6;
    /**
     * Each of the four key boxes is 22 pixels square, laid out 28 apart from INFO_X on the row
     * KEYS_Y.
     */
    private static final int KEY_BOX = 22;
    private static final int KEYS_Y = 178;
    private static final int FORM_W = 136;

    /**
     * Colours are 0xAARRGGBB; PANEL is mostly opaque and SLOT partly transparent, so the
     * background shows through the slots.
     */
    private static final int PANEL = 0xE60B1322;
    private static final int PANEL_EDGE = 0xFF3F7DBB;
    private static final int SLOT = 0xB0101B2E;
    private static final int SLOT_EDGE = 0xFF22405F;
    private static final int TEXT = 0xFFE9EFF8;
    private static final int MUTED = 0xFF93A9C6;
    private static final int GOLD = 0xFFF3CB55;
    private static final int PLUS = 0xFF86E89A;
    private static final int MINUS = 0xFFFF8A80;

    /** The three pages of the screen. */
    public enum Tab { RACE, SKILLS, EVOLUTION }

    /** Your current species, or {@code null} while you are still deciding. */
    private final @Nullable Species current;
    /** Your current evolution tier. */
    private final int currentTier;
    /**
     * Species highlighted in the Race grid and described in the info pane. It starts as the
     * current species, or HUMAN before one exists, and is never null.
     */
    private Species selected;
    /**
     * Active page; stays RACE while current is null because setTab returns early.
     */
    private Tab tab = Tab.RACE;
    /**
     * Skill inspected on the Skills tab. setTab seeds it with the first known skill, and it stays
     * null when none are known.
     */
    private @Nullable Skill selectedSkill;
    /** Which tier's form the Evolution tab is showing. */
    private int selectedForm;
    /** First skill row on screen. */
    private int skillScroll;

    /**
     * Frame-to-screen scale, capped at 1 so the frame only ever shrinks; left and top are the
     * frame's top-left corner in screen pixels.
     */
    private float ui = 1f;
    private int left;
    private int top;
    /**
     * Extra yaw in degrees added to the model's body rotation; reset to 0 whenever the selection,
     * the tab or the shown form changes.
     */
    private float drag;
    /**
     * Set when a left press lands on the preview pane and cleared by any release, so only drags
     * that start there turn the model.
     */
    private boolean dragging;
    /**
     * Start time for seconds(); captured once, so every animation runs from the moment the screen
     * was built.
     */
    private final long opened = System.nanoTime();
    private @Nullable Button confirm;
    private @Nullable Button done;
    private @Nullable Button evolve;
    /** The chosen gender, if any. */
    private @Nullable Gender gender;

    public SpeciesScreen(@Nullable Species current) {
        // The title key depends on whether a species exists yet; the same null check drives most
        // of the layout choices below.
        super(Component.translatable(current == null
            ? "species.disintegration.screen.title" : "species.disintegration.screen.status"));
        this.current = current;
        // The tier is read once and kept for the screen's lifetime. evolveNow closes the screen,
        // so the value never has to be refreshed while the screen is open.
        this.currentTier = Evolution.tier(Minecraft.getInstance().player);
        this.selected = current != null ? current : Species.HUMAN;
        // Preloaded from the player's stored choice so the matching button starts lit; clicks
        // change this field, and choose or clickGender send it.
        this.gender = Reincarnation.gender(Minecraft.getInstance().player);
    }

    /** Switches to the given tab and returns this screen for chaining. */
    public SpeciesScreen onTab(Tab tab) {
        setTab(tab);
        return this;
    }

    /** The tab currently shown. */
    public Tab tab() {
        return tab;
    }

    /** A tab button's centre on screen. */
    public float[] tabCenter(Tab tab) {
        // Converts a tab's centre from frame units to screen pixels. Example: EVOLUTION has
        // ordinal 2, so x = 8 + 2 * 56 + 27 = 147 and y = 6 + 7 = 13 before scaling.
        return onScreen(TAB_X + tab.ordinal() * (TAB_W + TAB_GAP) + TAB_W / 2f, TAB_Y + TAB_H / 2f);
    }

    /** A skill key box's centre on screen. */
    public float[] keyBoxCenter(int slot) {
        // Slot 2 gives frame x = 310 + 2 * 28 + 11 = 377 and y = 178 + 11 = 189, matching where
        // extractSkillInfo draws that box.
        return onScreen(INFO_X + slot * (KEY_BOX + 6) + KEY_BOX / 2f, KEYS_Y + KEY_BOX / 2f);
    }

    /** Where a point of the frame actually sits on screen, once the model space is scaled and centred. */
    private float[] onScreen(float panelX, float panelY) {
        // Inverse of the (event - left) / ui mapping used by the input handlers; it only gives
        // correct positions after init has set ui, left and top.
        return new float[] {left + panelX * ui, top + panelY * ui};
    }

    /** The button that selects, assigns and drags. */
    private static boolean leftButton(MouseButtonEvent event) {
        return event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT;
    }

    @Override
    protected void init() {
        // Fits the frame into the window minus margins: 12 pixels across and 34 down, leaving room
        // for the button row. Example: a 400 by 250 window gives min(388 / 470, 216 / 236) =
        // min(0.826, 0.915), so ui is about 0.826.
        ui = Math.min(1f, Math.min((width - 12) / (float) W, (height - 34) / (float) H));
        int pw = Math.round(W * ui);
        int ph = Math.round(H * ui);
        // Centres horizontally; vertically the frame is centred in the space above a 26-pixel
        // button strip, never closer than 4 pixels to the top. With the example, pw = 388, ph =
        // 195, left = 6 and top = max(4, 14) = 14.
        left = (width - pw) / 2;
        top = Math.max(4, (height - 26 - ph) / 2);

        // Buttons sit 4 pixels below the frame but are clamped to stay 22 pixels above the window
        // bottom; in the example y = min(228, 213) = 213.
        int y = Math.min(height - 22, top + ph + 4);
        // Before a species exists the screen offers Random and Confirm. Afterwards it offers Done
        // and an evolve button whose label, visibility and position updateButtons sets.
        if (current == null) {
            addRenderableWidget(Button.builder(Component.translatable("species.disintegration.screen.random"),
                b -> pickRandom()).bounds(width / 2 - 136, y, 66, 20).build());
            confirm = addRenderableWidget(Button.builder(confirmLabel(), b -> choose())
                .bounds(width / 2 - 66, y, 202, 20).build());
        } else {
            done = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 60, y, 120, 20).build());
            // Created with an empty label because updateButtons fills it in right away and again
            // on every frame.
            evolve = addRenderableWidget(Button.builder(Component.empty(), b -> evolveNow())
                .bounds(width / 2 + 4, y, 170, 20).build());
            updateButtons();
        }
    }

    private Component confirmLabel() {
        return Component.translatable("species.disintegration.screen.confirm", name(selected));
    }

    private static Component name(Species species) {
        return Component.translatable(species.nameKey());
    }

    private Component formName(Species species, int tier) {
        // Display name of a species' form at a tier, shaped by the chosen gender, which may still
        // be null.
        return Evolution.formName(Evolution.form(species, tier), gender);
    }

    /** Seconds since the screen opened — drives the floor rings, the pulses and the model's sway. */
    private float seconds() {
        // Elapsed nanoseconds converted to seconds; each animation phase on the screen is a
        // multiple of this value.
        return (System.nanoTime() - opened) / 1_000_000_000f;
    }

    private void click() {
        minecraft.getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
    }

    private void select(Species species) {
        // Reselecting the shown species does nothing: no click sound, and the model keeps its drag
        // angle.
        if (species == selected)
            return;
        selected = species;
        drag = 0f;
        // Confirm only exists before a species is chosen, so only then is its label refreshed to
        // name the new selection.
        if (confirm != null)
            confirm.setMessage(confirmLabel());
        click();
    }

    private void setTab(Tab next) {
        // The tabs only exist once you have a species.
        if (current == null)
            return;
        tab = next;
        drag = 0f;
        // Opening Evolution points at the next tier, capped at the last one. Example: at tier 1 of
        // a line whose max tier is 3, selectedForm becomes 2; at tier 3 it stays 3.
        if (next == Tab.EVOLUTION) {
            // Straight to the next step — that is the one you can actually take.
            selectedForm = Math.min(Evolution.maxTier(current), currentTier + 1);
        }
        if (next == Tab.SKILLS && selectedSkill == null) {
            // A default is picked only when nothing is selected, so returning to the tab keeps the
            // skill you were inspecting.
            var known = Skills.known(minecraft == null ? null : minecraft.player);
            selectedSkill = known.isEmpty() ? null : known.get(0);
        }
        // Back on the Race tab the selection is your own species again.
        if (next == Tab.RACE)
            selected = current;
        // Done and evolve depend on the tab, so both are refreshed after every switch.
        updateButtons();
    }

    /** Picks a random species other than the selected one. */
    private void pickRandom() {
        Species[] all = Species.values();
        Species pick;
        // Draws again until the pick differs from the selection, so Random always changes the
        // shown species.
        do {
            pick = all[(int) (Math.random() * all.length)];
        } while (pick == selected);
        select(pick);
    }

    private void choose() {
        // Gender is sent before the species choice, so both packets go out in that order before
        // the screen closes.
        if (gender != null)
            ClientPlayNetworking.send(new Reincarnation.GenderC2S(gender.id));
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S(selected.id));
        onClose();
    }

    private boolean canEvolve() {
        return minecraft != null && minecraft.player != null && Evolution.canEvolve(minecraft.player);
    }

    /** Asks the server to evolve into the next form. */
    private void evolveNow() {
        // Checked again at press time, so the packet is only sent when the player can evolve at
        // that moment.
        if (!canEvolve())
            return;
        ClientPlayNetworking.send(Evolution.EvolveC2S.INSTANCE);
        onClose();
    }

    /** The bottom buttons depend on the tab and on whether you can evolve. */
    private void updateButtons() {
        // Only the post-choice layout has these buttons; before that both are null and there is
        // nothing to update.
        if (done == null || evolve == null || current == null)
            return;
        // The evolve button appears only on the Evolution tab, and only while the line still has a
        // higher tier.
        boolean showEvolve = tab == Tab.EVOLUTION && currentTier < Evolution.maxTier(current);
        evolve.visible = showEvolve;
        // Done moves left to make room while the evolve button is shown.
        done.setX(showEvolve ? width / 2 - 124 : width / 2 - 60);
        // The button is always shown once this branch runs. It is inactive and names the EP the
        // next tier needs until evolving is possible; then it names the next form.
        if (showEvolve) {
            int next = currentTier + 1;
            evolve.active = canEvolve();
            evolve.setMessage(canEvolve()
                ? Component.translatable("evolution.disintegration.button", formName(current, next))
                : Component.translatable("evolution.disintegration.button.locked",
                    Evolution.epRequired(next)));
        }
    }

    /**
     * Who stands in the frame depends on the tab: the species you are picking on the Race tab,
     * your own species everywhere else.
     */
    private Species previewSpecies() {
        return tab == Tab.RACE || current == null ? selected : current;
    }

    private int previewTier() {
        if (current == null)
            return 0;
        // The preview tier is tier 0 for any other species picked on the Race tab, your own tier
        // for your species and on Skills, and the inspected form on Evolution.
        return switch (tab) {
            case RACE -> selected == current ? currentTier : 0;
            case SKILLS -> currentTier;
            case EVOLUTION -> selectedForm;
        };
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
        // Draws the vanilla background first, then the frame in frame units under the same
        // translate and scale that extractRenderState uses.
        super.extractBackground(gui, mouseX, mouseY, partial);
        gui.pose().pushMatrix();
        gui.pose().translate(left, top);
        gui.pose().scale(ui, ui);

        gui.fill(0, 0, W, H, PANEL);
        gui.outline(0, 0, W, H, PANEL_EDGE);
        // A faint blue gradient fills the title band, fading to transparent at the divider line at
        // y 34.
        gui.fillGradient(1, 1, W - 1, 34, 0x40598FD0, 0x00598FD0);
        gui.horizontalLine(8, W - 9, 34, 0x803F7DBB);

        // Dividers between the grid, the model pane and the info pane.
        gui.verticalLine(PREVIEW_X0 - 6, PREVIEW_Y0 + 2, PREVIEW_Y1 - 2, 0x503F7DBB);
        gui.verticalLine(PREVIEW_X1 + 2, PREVIEW_Y0 + 2, PREVIEW_Y1 - 2, 0x503F7DBB);

        // A soft wash of the species colour behind the model.
        int cx = (PREVIEW_X0 + PREVIEW_X1) / 2;
        // The 64 by 64 glow texture is stretched to 156 pixels and centred on the pane's middle, x
        // 228, with its bottom at y 204 just below the floor. It is tinted with the previewed
        // species' colour at alpha 120.
        gui.blit(RenderPipelines.GUI_TEXTURED, GLOW, cx - 78, FLOOR_Y - 152, 0f, 0f, 156, 156,
            64, 64, 64, 64, ARGB.color(120, previewSpecies().color));

        // Floor rings, squashed for perspective and turning opposite ways.
        floorCircle(gui, cx, CIRCLE_OUTER, seconds() * 0.25f);
        floorCircle(gui, cx, CIRCLE_INNER, -seconds() * 0.5f);
        gui.pose().popMatrix();
    }

    /** A circle texture squashed vertically and rotated, so it reads as lying on the floor. */
    private static void floorCircle(GuiGraphicsExtractor gui, int cx, Identifier texture, float angle) {
        gui.pose().pushMatrix();
        // Order matters: each point is rotated, then squashed to 32% height, then moved to the
        // floor, so the texture spins in its own plane before being flattened. Swapping scale and
        // rotate would spin an already flat ellipse in the screen plane.
        gui.pose().translate(cx, FLOOR_Y);
        gui.pose().scale(1f, 0.32f);
        gui.pose().rotate(angle);
        // The whole 512-pixel texture is drawn at 132 pixels, centred on the pivot, with a 95%
        // white tint.
        gui.blit(RenderPipelines.GUI_TEXTURED, texture, -66, -66, 0f, 0f, 132, 132,
            512, 512, 512, 512, ARGB.white(0.95f));
        gui.pose().popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
        // Runs every frame, so the evolve button follows EP gained while the screen is open.
        updateButtons();
        // Mouse position in frame units, used by every hit test; for example mouseX 100 with left
        // 6 and ui 0.826 gives mx ≈ 113.8.
        float mx = (mouseX - left) / ui;
        float my = (mouseY - top) / ui;
        // The model pass uses the screen matrix (full-size pixels), the rest the scaled frame space.
        extractPreview(gui, partial);
        gui.pose().pushMatrix();
        gui.pose().translate(left, top);
        gui.pose().scale(ui, ui);
        extractTitle(gui);
        if (current != null)
            extractTabs(gui, mx, my);
        extractGenders(gui, mx, my);
        // Each tab's helpers return the tooltip for what is hovered; the last non-null assignment
        // wins.
        java.util.List<FormattedCharSequence> tooltip = null;
        switch (tab) {
            case RACE -> {
                var hovered = extractGrid(gui, mx, my);
                extractInfo(gui);
                tooltip = extractSkillRow(gui, selected, -1, mx, my); // -1: every tier of the line
                // A hovered grid species takes precedence over the skill-row tooltip.
                if (hovered != null)
                    tooltip = java.util.List.of(name(hovered).copy().withColor(hovered.color).getVisualOrderText());
            }
            case SKILLS -> {
                tooltip = extractSkillGrid(gui, mx, my);
                var keys = extractSkillInfo(gui, mx, my);
                // A hovered key box overrides a hovered grid icon.
                if (keys != null)
                    tooltip = keys;
            }
            case EVOLUTION -> {
                extractForms(gui, mx, my);
                extractFormInfo(gui);
                tooltip = extractSkillRow(gui, current, selectedForm, mx, my);
            }
        }
        // The Race tab shows a different hint once a species has been chosen.
        Component hint = Component.translatable(switch (tab) {
            case RACE -> current == null
                ? "species.disintegration.screen.hint" : "species.disintegration.screen.locked";
            case SKILLS -> "skill.disintegration.screen.hint";
            case EVOLUTION -> "evolution.disintegration.screen.hint";
        });
        gui.pose().pushMatrix();
        // 235 is the frame's horizontal centre (W / 2); the hint is drawn at 80% size near the
        // bottom edge.
        gui.pose().translate(235, 225);
        gui.pose().scale(0.8f, 0.8f);
        gui.centeredText(font, hint, 0, 0, MUTED);
        gui.pose().popMatrix();
        gui.pose().popMatrix();

        // Widgets such as the bottom buttons draw after the frame content and outside the frame
        // transform.
        super.extractRenderState(gui, mouseX, mouseY, partial);
        // Queued for the next frame so the tooltip draws over everything else.
        if (tooltip != null)
            gui.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
    }

    private void extractTitle(GuiGraphicsExtractor gui) {
        gui.pose().pushMatrix();
        gui.pose().translate(235, 6);
        gui.pose().scale(1.5f, 1.5f);
        // Before a species exists the heading is the screen title. Afterwards it names the active
        // tab, using the enum name in lower case as the lang key suffix.
        var heading = current == null ? title
            : Component.translatable("species.disintegration.tab." + tab.name().toLowerCase());
        // The heading is wrapped in angle-bracket marks and drawn at 1.5 times size, centred on x
        // 235.
        gui.centeredText(font, Component.literal("\u300A ").append(heading).append(" \u300B"), 0, 0, GOLD);
        gui.pose().popMatrix();
        // Once a species exists, the subtitle names your current form in your species' colour.
        Component sub = current == null
            ? Component.translatable("species.disintegration.screen.subtitle")
            : Component.translatable("species.disintegration.screen.yours",
                formName(current, currentTier).copy().withColor(current.color));
        gui.centeredText(font, sub, 235, 22, MUTED);
    }

    private static final int GENDER_Y = 39;
    private static final int GENDER_H = 11;
    private static final int GENDER_W = 48;

    private static int genderX(int index) {
        // GRID_X cancels out, so the first button starts at PREVIEW_X0 = 154 and each next one
        // sits 50 pixels further right: index 1 is at 204.
        return GRID_X + PREVIEW_X0 - GRID_X + index * (GENDER_W + 2);
    }

    /** The gender buttons, above the model. */
    private void extractGenders(GuiGraphicsExtractor gui, float mx, float my) {
        Gender[] all = Gender.values();
        for (int i = 0; i < all.length; i++) {
            int x = genderX(i);
            // The chosen gender is filled with the preview species' colour and outlined gold;
            // hovering only brightens the fill.
            boolean on = all[i] == gender;
            boolean hover = inside(mx, my, x, GENDER_Y, GENDER_W, GENDER_H);
            gui.fill(x, GENDER_Y, x + GENDER_W, GENDER_Y + GENDER_H,
                on ? ARGB.color(140, previewSpecies().color) : hover ? 0x90304A70 : 0xC0101B2E);
            gui.outline(x, GENDER_Y, GENDER_W, GENDER_H, on ? GOLD : SLOT_EDGE);
            gui.pose().pushMatrix();
            gui.pose().translate(x + GENDER_W / 2f, GENDER_Y + 3);
            gui.pose().scale(0.7f, 0.7f);
            gui.centeredText(font, Component.translatable(all[i].nameKey()), 0, 0, on ? TEXT : MUTED);
            gui.pose().popMatrix();
        }
    }

    /** @return whether a gender button was hit */
    private boolean clickGender(float mx, float my) {
        Gender[] all = Gender.values();
        for (int i = 0; i < all.length; i++) {
            if (!inside(mx, my, genderX(i), GENDER_Y, GENDER_W, GENDER_H))
                continue;
            // Clicking the gender that is already chosen consumes the click without resending it
            // or playing a sound.
            if (all[i] != gender) {
                gender = all[i];
                // With a species, the choice is sent to the server at once; before that it waits
                // in the field until choose sends it.
                if (current != null)
                    ClientPlayNetworking.send(new Reincarnation.GenderC2S(gender.id));
                click();
            }
            return true;
        }
        return false;
    }

    /** The tab strip along the top-left of the frame. */
    private static final int TAB_GAP = 2;
    private static final int TAB_X = 8;

    private void extractTabs(GuiGraphicsExtractor gui, float mx, float my) {
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            // Same x formula as tabCenter and mouseClicked: tab i starts at 8 + 56 * i.
            int x = TAB_X + i * (TAB_W + TAB_GAP);
            boolean on = tabs[i] == tab;
            boolean hover = inside(mx, my, x, TAB_Y, TAB_W, TAB_H);
            // current is non-null here because tabs are only drawn once a species exists.
            gui.fill(x, TAB_Y, x + TAB_W, TAB_Y + TAB_H,
                on ? ARGB.color(120, current.color) : hover ? 0x60304A70 : SLOT);
            gui.outline(x, TAB_Y, TAB_W, TAB_H, on ? GOLD : SLOT_EDGE);
            gui.pose().pushMatrix();
            gui.pose().translate(x + TAB_W / 2f, TAB_Y + 4);
            gui.pose().scale(0.8f, 0.8f);
            gui.centeredText(font, Component.translatable("species.disintegration.tab."
                + tabs[i].name().toLowerCase()), 0, 0, on ? TEXT : MUTED);
            gui.pose().popMatrix();
            // A pulsing marker on the Evolution tab while an evolution is available.
            if (tabs[i] == Tab.EVOLUTION && canEvolve()) {
                // pulse swings from 0 to 1, so the marker's alpha runs from 0x78 (120) to 0xFF
                // (255).
                float pulse = 0.5f + 0.5f * Mth.sin(seconds() * 5f);
                gui.text(font, "\u25B2", x + TAB_W - 7, TAB_Y + 3, ARGB.color((int) (0x78 + 0x87 * pulse), 0xF3CB55), true);
            }
        }
    }

    private static boolean inside(float mx, float my, int x, int y, int w, int h) {
        // Half-open box test: the left and top edges count as inside and the right and bottom
        // edges do not, so adjacent boxes never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Draws the species grid and returns the species under the cursor, if any. */
    private @Nullable Species extractGrid(GuiGraphicsExtractor gui, float mx, float my) {
        Species hovered = null;
        Species[] all = Species.values();
        float pulse = 0.5f + 0.5f * Mth.sin(seconds() * 4f);
        for (int i = 0; i < all.length; i++) {
            Species s = all[i];
            // Species fill the grid row by row, four per row: index 5 lands at column 1, row 1,
            // which is x = 45, y = 75.
            int x = GRID_X + (i % COLUMNS) * CELL;
            int y = GRID_Y + (i / COLUMNS) * CELL;
            // Only the 32-pixel icon counts as a hit, not the 3-pixel gap between cells.
            boolean hover = x <= mx && mx < x + ICON && y <= my && my < y + ICON;
            if (hover)
                hovered = s;
            boolean chosen = s == selected;
            gui.fill(x, y, x + ICON, y + ICON, chosen ? ARGB.color(110, s.color)
                : hover ? ARGB.color(60, s.color) : SLOT);
            speciesIcon(gui, s, x, y, 0xFFFFFFFF);
            // The selection gets a gold edge and a pulsing outer ring; others an edge in their own colour on hover.
            if (chosen) {
                gui.outline(x - 1, y - 1, ICON + 2, ICON + 2, GOLD);
                // The outer ring's alpha pulses between 0x46 (70) and 0xBE (190).
                gui.outline(x - 2, y - 2, ICON + 4, ICON + 4, ARGB.color((int) (0x46 + 0x78 * pulse), 0xF3CB55));
            } else {
                gui.outline(x - 1, y - 1, ICON + 2, ICON + 2, hover ? ARGB.opaque(s.color) : SLOT_EDGE);
            }
            // A star marks your own species.
            if (s == current) {
                gui.text(font, "\u2605", x + ICON - 8, y + 1, GOLD, true);
            }
        }
        return hovered;
    }

    private static void speciesIcon(GuiGraphicsExtractor gui, Species s, int x, int y, int color) {
        // The ordinal picks the atlas cell: ordinal 7 reads u = 2 * 32 = 64 and v = 1 * 32 = 32
        // from the 160 by 128 atlas.
        int i = s.ordinal();
        gui.blit(RenderPipelines.GUI_TEXTURED, ICONS, x, y,
            (i % ICON_ATLAS_COLUMNS) * ICON, (i / ICON_ATLAS_COLUMNS) * ICON,
            ICON, ICON, ICON_ATLAS_W, ICON_ATLAS_H, color);
    }

    private void extractInfo(GuiGraphicsExtractor gui) {
        Species s = selected;
        int x = INFO_X;
        int y = GRID_Y - 3;
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(1.4f, 1.4f);
        gui.text(font, name(s), 0, 0, ARGB.opaque(s.color), true);
        gui.pose().popMatrix();
        y += 14;

        y = wrapped(gui, Component.translatable(s.nameKey() + ".tagline").withStyle(ChatFormatting.ITALIC), x, y, MUTED, 0.8f);
        y = wrapped(gui, Component.translatable("species.disintegration.screen.evolves",
            line(s)), x, y, 0xE0F3CB55, 0.7f);
        y += 3;
        y = wrapped(gui, Component.translatable(s.nameKey() + ".desc"), x, y, TEXT, 0.8f);
        y += 5;

        double hp = s.statValue(Attributes.MAX_HEALTH, 20);
        double attack = s.statValue(Attributes.ATTACK_DAMAGE, 1);
        double speed = s.statValue(Attributes.MOVEMENT_SPEED, 0.1);
        // Defense adds half of armor toughness to armor.
        double defense = s.statValue(Attributes.ARMOR, 0) + s.statValue(Attributes.ARMOR_TOUGHNESS, 0) / 2;
        // The health bar is full at 32, and the label is halved into hearts: 20 reads 10 with a
        // heart and fills 20 / 32 of the bar.
        y = stat(gui, x, y, "health", (float) (hp / 32), fmt(hp / 2) + " \u2764", s.color);
        // Attack is labelled relative to 1: a value of 1 reads ±0 and fills 3 / 6.5 ≈ 46%.
        y = stat(gui, x, y, "attack", (float) ((attack + 2) / 6.5), signed(attack - 1), s.color);
        // Speed is labelled as a percentage over 0.1: 0.13 reads +30% and fills (0.13 - 0.06) /
        // 0.09 ≈ 78%.
        y = stat(gui, x, y, "speed", (float) ((speed - 0.06) / 0.09), signed((speed / 0.1 - 1) * 100) + "%", s.color);
        // Defense of 4 armor plus 2 toughness is 5, which reads +5 and fills 6 / 6.5 ≈ 92%.
        y = stat(gui, x, y, "defense", (float) ((defense + 1) / 6.5), signed(defense), s.color);
        y += 4;

        // The species' strengths and weaknesses.
        for (Component line : traits(s))
            y = wrapped(gui, line, x, y, TEXT, 0.8f);
    }

    /**
     * The skill icons under the model: every tier's skills, or only {@code onlyTier}'s when it is
     * not negative. Returns the tooltip of the hovered icon, if any.
     */
    private @Nullable java.util.List<FormattedCharSequence> extractSkillRow(GuiGraphicsExtractor gui,
            Species s, int onlyTier, float mx, float my) {
        // skills and tiers are parallel lists, so each icon's tooltip can name the tier that
        // grants it.
        List<Skill> skills = new ArrayList<>();
        List<Integer> tiers = new ArrayList<>();
        for (int t = 0; t <= Evolution.maxTier(s); t++) {
            if (onlyTier >= 0 && t != onlyTier)
                continue;
            for (Skill skill : Evolution.form(s, t).skills()) {
                skills.add(skill);
                tiers.add(t);
            }
            // Tier 1 shown on its own also lists Magic Sense.
            if (onlyTier == 1) {
                // With onlyTier 1 the loop body only runs for t = 1, so Magic Sense is added
                // exactly once, after that form's own skills.
                skills.add(Skill.MAGIC_SENSE);
                tiers.add(1);
            }
        }
        // Icons shrink to fit 148 pixels with 4-pixel gaps, at most 18 each. Six skills give (148
        // - 20) / 6 = 21, capped to 18; ten give (148 - 36) / 10 = 11. The max(1, …) avoids a zero
        // divisor on an empty list, which then draws nothing.
        int size = Math.min(18, (148 - 4 * (skills.size() - 1)) / Math.max(1, skills.size()));
        int gap = 4;
        int total = skills.size() * size + (skills.size() - 1) * gap;
        // The row is centred under the preview pane's middle, x 228: six 18-pixel icons span 128,
        // so the row starts at 164.
        int x = (PREVIEW_X0 + PREVIEW_X1) / 2 - total / 2;
        int y = 205;

        java.util.List<FormattedCharSequence> tooltip = null;
        for (int i = 0; i < skills.size(); i++) {
            Skill skill = skills.get(i);
            int sx = x + i * (size + gap);
            boolean hover = inside(mx, my, sx, y, size, size);
            gui.fill(sx - 1, y - 1, sx + size + 1, y + size + 1, 0xC00C1220);
            SkillHud.icon(gui, skill, sx + 1, y + 1, size - 2, 0xFFFFFFFF);
            gui.outline(sx - 1, y - 1, size + 2, size + 2, hover ? GOLD : ARGB.opaque(ARGB.scaleRGB(skill.color, 0.7f)));
            if (hover) {
                tooltip = skillTooltip(skill, s, tiers.get(i));
            }
        }
        return tooltip;
    }

    /** A skill's full tooltip: name, kind, the form granting it, description, cost and mastery. */
    private java.util.List<FormattedCharSequence> skillTooltip(Skill skill, @Nullable Species s, int tier) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Lines are built as FormattedCharSequence so they can be handed to setTooltipForNextFrame
        // unchanged.
        lines.add(Component.translatable(skill.nameKey()).withColor(skill.color).getVisualOrderText());
        lines.add(Component.translatable(skill.kind.nameKey()).withColor(skill.kind.color).getVisualOrderText());
        // The line naming the granting form needs a species; both callers in this screen pass one.
        if (s != null)
            lines.add(Component.translatable("skill.disintegration.from_form", formName(s, tier))
                .withStyle(ChatFormatting.GRAY).getVisualOrderText());
        // Description and mastery text wrap at 200 pixels; every other line stays on a single
        // line.
        lines.addAll(font.split(Component.translatable(skill.descKey()).withStyle(ChatFormatting.WHITE), 200));
        lines.add(costLine(skill).getVisualOrderText());
        Component mastery = masteryLine(skill);
        if (mastery != null) {
            // Wrapped like the description, it is too long for one line.
            lines.addAll(font.split(mastery, 200));
        }
        return lines;
    }

    /** The skill's cost and its cooldown, shortened by your mastery rank. */
    private static Component costLine(Skill skill) {
        // The cooldown is in ticks, scaled by the mastery multiplier and then shown in seconds:
        // 100 ticks with a multiplier of 0.8 reads 4.
        double cooldown = skill.cooldown
            * Mastery.cooldown(Mastery.rank(Minecraft.getInstance().player, skill));
        return Component.translatable("skill.disintegration.cost", skill.cost, fmt(cooldown / 20))
            .withStyle(ChatFormatting.AQUA);
    }

    /** A known skill's mastery rank and its bonuses as percentages, or {@code null}. */
    private static @Nullable Component masteryLine(Skill skill) {
        LocalPlayer player = Minecraft.getInstance().player;
        int rank = Mastery.rank(player, skill);
        // Nothing is shown for rank 0 or below, or for a skill the player has not learned.
        if (rank <= 0 || !Skills.knows(player, skill))
            return null;
        // The bonuses are multipliers turned into whole percentages: a damage multiplier of 1.15
        // shows 15, and a cooldown multiplier of 0.9 shows a 10 percent reduction.
        return Component.translatable("skill.disintegration.mastery",
                Mastery.numeral(rank),
                Math.round((Mastery.damage(rank) - 1) * 100),
                Math.round((Mastery.support(rank) - 1) * 100),
                Math.round((1 - Mastery.cooldown(rank)) * 100))
            .withStyle(ChatFormatting.GOLD);
    }

    /** The species' strengths and weaknesses as green + and red \u2212 lines, read from numbered
     * lang keys until one is missing. */
    private List<Component> traits(Species s) {
        List<Component> lines = new ArrayList<>();
        Language language = Language.getInstance();
        // Counting stops at the first missing index, so keys .plus.1 and .plus.3 without .plus.2
        // show only the first line.
        for (int i = 1; language.has(s.nameKey() + ".plus." + i); i++)
            lines.add(Component.literal("+ ").withColor(0x86E89A).append(
                Component.translatable(s.nameKey() + ".plus." + i).withColor(0xD8F5DE)));
        for (int i = 1; language.has(s.nameKey() + ".minus." + i); i++)
            lines.add(Component.literal("\u2212 ").withColor(0xFF8A80).append(
                Component.translatable(s.nameKey() + ".minus." + i).withColor(0xFFD6D2)));
        return lines;
    }

    /** Draws wrapped, scaled text at the info pane's width and returns the y below it. */
    private int wrapped(GuiGraphicsExtractor gui, Component text, int x, int y, int color, float scale) {
        return wrapped(gui, text, x, y, color, scale, INFO_W);
    }

    private int wrapped(GuiGraphicsExtractor gui, Component text, int x, int y, int color, float scale, int width) {
        // Text is split at width / scale in unscaled font pixels so that it fills the given width
        // once scaled: 152 at 0.8 splits at 190.
        List<FormattedCharSequence> lines = font.split(text, (int) (width / scale));
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(scale, scale);
        for (int i = 0; i < lines.size(); i++)
            gui.text(font, lines.get(i), 0, i * 10, color, true);
        gui.pose().popMatrix();
        // Returns the y below the text in frame units: three lines at 0.8 advance round(3 * 10 *
        // 0.8) = 24.
        return y + Math.round(lines.size() * 10 * scale);
    }

    private int stat(GuiGraphicsExtractor gui, int x, int y, String key, float fraction, String value, int color) {
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(0.8f, 0.8f);
        gui.text(font, Component.translatable("species.disintegration.stat." + key), 0, 0, MUTED, true);
        // The value sits at unscaled x 150, which is 120 frame pixels at this 0.8 scale, just past
        // the bar's end at x + 114.
        gui.text(font, value, 150, 0, TEXT, true);
        gui.pose().popMatrix();
        int bx = x + 44;
        int bw = 70;
        // The fraction is clamped to 5%–100%, so even a very low stat shows round(70 * 0.05) = 4
        // filled pixels, and high values stop at the bar's end.
        int filled = Math.round(bw * Mth.clamp(fraction, 0.05f, 1f));
        gui.fill(bx, y + 2, bx + bw, y + 6, 0xFF18243A);
        gui.fillGradient(bx, y + 2, bx + filled, y + 6, ARGB.opaque(color), ARGB.opaque(ARGB.scaleRGB(color, 0.6f)));
        gui.outline(bx - 1, y + 1, bw + 2, 6, 0xFF2C3E5C);
        return y + 10;
    }

    private static String fmt(double v) {
        // Values within 0.05 of a whole number print as integers: 10.02 gives 10, while 10.5 gives
        // 10.5.
        return Math.abs(v - Math.round(v)) < 0.05 ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
    }

    private static String signed(double v) {
        // Values near zero print as ±0. Otherwise a plus or a typographic minus precedes the
        // formatted magnitude, so -0.3 gives −0.3.
        return Math.abs(v) < 0.05 ? "\u00B10" : (v > 0 ? "+" : "\u2212") + fmt(Math.abs(v));
    }

    /** Known skills first, then every skill your line can still grant. */
    private List<Skill> skillList() {
        // Copied into a new list, so appending unlearned skills leaves the list returned by
        // Skills.known untouched.
        List<Skill> all = new ArrayList<>(Skills.known(minecraft.player));
        if (current != null) {
            for (Skill skill : Evolution.skills(current, 4)) {
                // The contains check keeps each skill once when it is both known and granted by
                // the line.
                if (!all.contains(skill)) {
                    all.add(skill);
                }
            }
        }
        return all;
    }

    /** Whether the player has learned the skill. */
    private boolean knows(Skill skill) {
        return Skills.knows(minecraft.player, skill);
    }

    /** Top of the skill grid. */
    private static final int SCROLL_TOP = 40;
    private static final int SCROLL_COLUMNS = 4;
    /** Rows visible at once — room for the tab's hint line below the grid. */
    private static final int SCROLL_ROWS = 5;

    private int maxScroll() {
        // The row count is the ceiling of skills / 4, minus the five visible rows: 23 skills make
        // 6 rows, so the grid scrolls by at most 1.
        int rows = (skillList().size() + SCROLL_COLUMNS - 1) / SCROLL_COLUMNS;
        return Math.max(0, rows - SCROLL_ROWS);
    }

    private @Nullable java.util.List<FormattedCharSequence> extractSkillGrid(GuiGraphicsExtractor gui,
            float mx, float my) {
        List<Skill> all = skillList();
        // Clamped every frame so that a shrinking skill list cannot leave the scroll past the last
        // row.
        skillScroll = Mth.clamp(skillScroll, 0, maxScroll());
        Skills.Loadout loadout = Skills.loadout(minecraft.player);
        java.util.List<FormattedCharSequence> tooltip = null;
        // Only the five visible rows are drawn. With skillScroll 1, indices 4 through 23 are
        // shown, and index 6 lands in row 0 at x = 80.
        for (int i = skillScroll * SCROLL_COLUMNS;
                i < Math.min(all.size(), (skillScroll + SCROLL_ROWS) * SCROLL_COLUMNS); i++) {
            Skill skill = all.get(i);
            int row = i / SCROLL_COLUMNS - skillScroll;
            int x = GRID_X + (i % SCROLL_COLUMNS) * CELL;
            int y = SCROLL_TOP + row * CELL;
            boolean hover = inside(mx, my, x, y, ICON, ICON);
            boolean chosen = skill == selectedSkill;
            boolean known = knows(skill);
            gui.fill(x, y, x + ICON, y + ICON, chosen ? ARGB.color(110, skill.color)
                : hover ? ARGB.color(60, skill.color) : SLOT);
            // Unlearned skills are drawn dimmed and wear a lock.
            if (known)
                SkillHud.icon(gui, skill, x, y, ICON, 0xFFFFFFFF);
            else
                SkillHud.dimmedIcon(gui, skill, x, y, ICON);
            if (!known) {
                lock(gui, x + ICON - 10, y + ICON - 11);
            }
            gui.outline(x - 1, y - 1, ICON + 2, ICON + 2,
                chosen ? GOLD : hover ? ARGB.opaque(skill.color) : SLOT_EDGE);
            // Badge the key the skill is bound to.
            int slot = loadout.slots().indexOf(skill.id);
            // Badges only positions 0 to 3, the four key slots; indexOf returns -1 for a skill
            // that is not bound.
            if (slot >= 0 && slot < 4) {
                keyBadge(gui, slot, x + 1, y + 1);
            }
            if (hover) {
                tooltip = java.util.List.of(Component.translatable(skill.nameKey())
                    .withColor(skill.color).getVisualOrderText());
            }
        }
        if (maxScroll() > 0) {
            // A thin scrollbar — without it a clipped grid looks like a small one.
            int trackH = (SCROLL_ROWS - 1) * CELL + ICON;
            // The thumb shrinks as extra rows grow and is at least 12 pixels tall: with maxScroll
            // 1 it is 172 * 5 / 6 = 143.
            int barH = Math.max(12, trackH * SCROLL_ROWS / (SCROLL_ROWS + maxScroll()));
            // The thumb slides over the free 29 pixels: at skillScroll 1 of 1 it starts at 40 + 29
            // = 69.
            int barY = SCROLL_TOP + (trackH - barH) * skillScroll / maxScroll();
            gui.fill(PREVIEW_X0 - 4, SCROLL_TOP, PREVIEW_X0 - 2, SCROLL_TOP + trackH, 0x60304A70);
            gui.fill(PREVIEW_X0 - 4, barY, PREVIEW_X0 - 2, barY + barH, 0xFF6A8FC0);
        }
        return tooltip;
    }

    /** A small padlock. */
    private static void lock(GuiGraphicsExtractor gui, int x, int y) {
        gui.fill(x, y + 4, x + 8, y + 10, 0xFFC9A64A);
        gui.fill(x + 1, y + 5, x + 7, y + 9, 0xFFE6C766);
        gui.outline(x + 1, y, 6, 6, 0xFFC9A64A);
        gui.fill(x + 3, y + 6, x + 5, y + 8, 0xFF5A4410);
    }

    /** A small label with the key a slot is bound to, shortened to three characters. */
    private void keyBadge(GuiGraphicsExtractor gui, int slot, int x, int y) {
        // Key names longer than three characters are cut so the badge fits inside a 32-pixel icon.
        String key = SkillClient.KEYS[slot].getTranslatedKeyMessage().getString();
        if (key.length() > 3) {
            key = key.substring(0, 3);
        }
        // The badge width follows the text width plus 3 pixels of padding.
        int w = font.width(key) + 3;
        gui.fill(x, y, x + w, y + 9, 0xE0201608);
        gui.outline(x, y, w, 9, GOLD);
        gui.text(font, key, x + 2, y + 1, GOLD, false);
    }

    /** The skill being inspected, and the four slots it can be put into. */
    private @Nullable java.util.List<FormattedCharSequence> extractSkillInfo(GuiGraphicsExtractor gui, float mx, float my) {
        Skill skill = selectedSkill;
        int x = INFO_X;
        int y = GRID_Y - 3;
        // With no selected skill, only the key row below is drawn.
        if (skill != null) {
            gui.fill(x, y, x + ICON + 2, y + ICON + 2, 0xC00C1220);
            if (knows(skill))
                SkillHud.icon(gui, skill, x + 1, y + 1, ICON, 0xFFFFFFFF);
            else
                SkillHud.dimmedIcon(gui, skill, x + 1, y + 1, ICON);
            gui.outline(x, y, ICON + 2, ICON + 2, ARGB.opaque(skill.color));
            gui.pose().pushMatrix();
            gui.pose().translate(x + ICON + 8, y + 3);
            gui.pose().scale(1.15f, 1.15f);
            gui.text(font, Component.translatable(skill.nameKey()), 0, 0, ARGB.opaque(skill.color), true);
            gui.pose().popMatrix();
            wrapped(gui, Component.translatable(skill.kind.nameKey()), x + ICON + 8, y + 16,
                ARGB.opaque(skill.kind.color), 0.75f, INFO_W - ICON - 8);
            // The header takes the icon's height plus 6 pixels before the text column begins.
            y += ICON + 6;
            // Cost and cooldown first.
            y = wrapped(gui, costLine(skill), x, y, TEXT, 0.75f);
            Component mastery = masteryLine(skill);
            if (mastery != null)
                y = wrapped(gui, mastery, x, y, GOLD, 0.75f);
            if (skill.channel)
                y = wrapped(gui, Component.translatable("skill.disintegration.channel_hint"), x, y,
                    GOLD, 0.75f);
            y += 2;
            y = wrapped(gui, Component.translatable(skill.descKey()), x, y, TEXT, 0.75f);
            // An unlearned skill names the form of your line that grants it.
            if (!knows(skill) && current != null) {
                // Finds the lowest tier whose form lists the skill and names that form; break
                // stops after the first match.
                for (int t = 0; t <= Evolution.maxTier(current); t++) {
                    if (Evolution.form(current, t).skills().contains(skill)) {
                        y += 2;
                        wrapped(gui, Component.translatable("skill.disintegration.locked",
                            formName(current, t)), x, y, MINUS, 0.75f);
                        break;
                    }
                }
            }
        }

        // The label is placed 11 pixels above the fixed key row, whatever the height of the text
        // above it.
        wrapped(gui, Component.translatable("skill.disintegration.screen.keys"), x, KEYS_Y - 11, MUTED, 0.75f);
        Skills.Loadout loadout = Skills.loadout(minecraft.player);
        java.util.List<FormattedCharSequence> tooltip = null;
        for (int i = 0; i < 4; i++) {
            int bx = x + i * (KEY_BOX + 6);
            int by = KEYS_Y;
            boolean hover = inside(mx, my, bx, by, KEY_BOX, KEY_BOX);
            // Slot contents come from the loadout by id; when byId returns null, the box stays
            // empty.
            Skill in = Skill.byId(loadout.slot(i));
            gui.fill(bx, by, bx + KEY_BOX, by + KEY_BOX, hover ? 0x80304A70 : 0xC00C1220);
            if (in != null) {
                SkillHud.icon(gui, in, bx + 3, by + 3, KEY_BOX - 6, 0xFFFFFFFF);
            }
            gui.outline(bx, by, KEY_BOX, KEY_BOX, hover ? GOLD : in != null ? ARGB.opaque(ARGB.scaleRGB(in.color, 0.8f)) : SLOT_EDGE);
            String key = SkillClient.KEYS[i].getTranslatedKeyMessage().getString();
            if (key.length() > 3)
                key = key.substring(0, 3);
            gui.pose().pushMatrix();
            gui.pose().translate(bx + KEY_BOX / 2f, by + KEY_BOX + 2);
            gui.pose().scale(0.75f, 0.75f);
            gui.centeredText(font, key, 0, 0, GOLD);
            gui.pose().popMatrix();
            if (hover && in != null) {
                tooltip = java.util.List.of(
                    Component.translatable(in.nameKey()).withColor(in.color).getVisualOrderText());
            }
        }
        return tooltip;
    }

    private void assign(int slot, @Nullable Skill skill) {
        // Clearing a slot sends an empty string as the skill id.
        ClientPlayNetworking.send(new Skills.AssignC2S(slot, skill == null ? "" : skill.id));
        click();
    }

    /** The evolution line as cards joined by arrows, your current form lit. */
    private void extractForms(GuiGraphicsExtractor gui, float mx, float my) {
        if (current == null)
            return;
        int ep = Evolution.ep(minecraft.player);
        int last = Evolution.maxTier(current);
        // Card height is the per-tier step minus an 8-pixel gap used for the arrow. Example: max
        // tier 3 gives a step of min(58, 176 / 4) = 44 and h = 36, which is compact; max tier 2
        // gives 58 and h = 50.
        int h = formStep() - 8;
        boolean compact = h < 44;
        // Shrink the icon to fit short cards.
        float icon = Math.min(1f, (h - 6) / (float) ICON);
        // The icon scale is (h - 6) / 32 capped at 1, and the text column starts 6 pixels after
        // the icon: h = 36 gives 0.9375 and textX = 10 + 6 + 30 + 6 = 52.
        int textX = GRID_X + 6 + Math.round(32 * icon) + 6;
        for (int t = 0; t <= last; t++) {
            int x = GRID_X;
            int y = formY(t);
            // reached covers every tier up to and including the current one; now marks just the
            // current tier.
            boolean reached = t <= currentTier;
            boolean now = t == currentTier;
            boolean chosen = t == selectedForm;
            boolean hover = inside(mx, my, x, y, FORM_W, h);
            gui.fill(x, y, x + FORM_W, y + h, now ? ARGB.color(90, current.color)
                : hover ? 0x60304A70 : reached ? SLOT : 0x90080C16);
            gui.outline(x, y, FORM_W, h, chosen ? GOLD : reached ? ARGB.opaque(ARGB.scaleRGB(current.color, 0.8f)) : SLOT_EDGE);
            gui.pose().pushMatrix();
            gui.pose().translate(x + 6, y + (h - 32f * icon) / 2);
            gui.pose().scale(icon, icon);
            speciesIcon(gui, current, 0, 0, reached ? 0xFFFFFFFF : 0xFF566076);
            gui.pose().popMatrix();
            gui.text(font, formName(current, t), textX, y + (compact ? 3 : 9), reached ? ARGB.opaque(current.color) : MUTED, true);
            Component sub;
            int color;
            if (now) {
                sub = Component.translatable("evolution.disintegration.form.current");
                color = GOLD;
            } else if (reached) {
                sub = Component.translatable("evolution.disintegration.form.reached");
                color = PLUS;
            } else {
                sub = Component.translatable("evolution.disintegration.form.needs", Evolution.epRequired(t));
                // A tier not yet reached shows its EP requirement, in green once the player's EP
                // meets it.
                color = ep >= Evolution.epRequired(t) ? PLUS : MUTED;
            }
            wrapped(gui, sub, textX, y + (compact ? 14 : 21), color, 0.75f, FORM_W - (textX - x) - 4);
            // The form's number, when the card has room for it.
            if (h >= 34)
                wrapped(gui, Component.translatable("evolution.disintegration.form.number", t + 1),
                    textX, y + (compact ? 24 : 33), MUTED, 0.65f, FORM_W - (textX - x) - 4);
            // A down arrow sits in the 8-pixel gap below each card except the last, gold when the
            // next tier has also been reached.
            if (t < last)
                gui.centeredText(font, "\u25BC", x + FORM_W / 2, y + h + 1, reached && t + 1 <= currentTier ? GOLD : SLOT_EDGE);
        }
    }

    /** Vertical room shared by the form cards. */
    private static final int FORMS_SPACE = 176;

    private int formStep() {
        // The cards share 176 pixels, with each step at most 58 (one cell plus 23). Without a
        // species the largest step is used.
        return current == null ? CELL + 23 : Math.min(CELL + 23, FORMS_SPACE / (Evolution.maxTier(current) + 1));
    }

    private int formY(int tier) {
        // Cards start 2 pixels below the grid top: tier 2 with a step of 44 sits at y = 42 + 88 =
        // 130.
        return GRID_Y + 2 + tier * formStep();
    }

    private Component line(Species s) {
        MutableComponent out = Component.empty();
        for (int t = 0; t <= Evolution.maxTier(s); t++) {
            // Forms are joined by arrows, so three tiers give three names separated by two arrows.
            if (t > 0)
                out.append(" \u2192 ");
            out.append(formName(s, t));
        }
        return out;
    }

    /** The form the Evolution tab points at: what it is, what it adds, and your EP toward the next one. */
    private void extractFormInfo(GuiGraphicsExtractor gui) {
        if (current == null)
            return;
        int t = selectedForm;
        int x = INFO_X;
        int y = GRID_Y - 3;
        Evolution.Form form = Evolution.form(current, t);
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(1.35f, 1.35f);
        gui.text(font, Evolution.formName(form, gender), 0, 0, ARGB.opaque(current.color), true);
        gui.pose().popMatrix();
        y += 14;
        y = wrapped(gui, Component.translatable("evolution.disintegration.form.of",
            t + 1, Evolution.maxTier(current) + 1), x, y, MUTED, 0.75f);
        y += 3;
        // A tier-0 form whose id equals the species id is the species itself, so a fixed text
        // naming the species replaces the form description.
        if (t == 0 && form.id().equals(current.id)) {
            y = wrapped(gui, Component.translatable("evolution.disintegration.form.first",
                name(current)), x, y, TEXT, 0.8f);
        } else if (t == 0) {
            // The first form has no previous one to list bonuses against.
            y = wrapped(gui, Component.translatable(form.descKey(gender)), x, y, TEXT, 0.75f);
        } else {
            y = wrapped(gui, Component.translatable(form.descKey(gender)), x, y, TEXT, 0.75f);
            y += 3;
            for (Component line : bonuses(current, t)) {
                y = wrapped(gui, line, x, y, TEXT, 0.75f);
            }
        }

        // EP progress toward the next form, or the total once the line is maxed.
        int ep = Evolution.ep(minecraft.player);
        // The target is the next tier's requirement, clamped to the last tier so that a maxed line
        // never asks for a tier past the end.
        int need = Evolution.epRequired(Math.min(Evolution.maxTier(current), currentTier + 1));
        int barY = 196;
        if (currentTier < Evolution.maxTier(current)) {
            wrapped(gui, Component.translatable("evolution.disintegration.ep", ep, need), x, barY - 10, 0xFF9FE4FF, 0.75f);
            int bw = INFO_W - 4;
            // The fraction is clamped to 0..1: 150 of 400 EP fills round(148 * 0.375) = 56 pixels.
            int filled = Math.round(bw * Mth.clamp(ep / (float) need, 0, 1));
            gui.fill(x, barY, x + bw, barY + 5, 0xFF18243A);
            // The gradient is skipped when nothing is filled.
            if (filled > 0)
                gui.fillGradient(x, barY, x + filled, barY + 5, 0xFF8FF0FF, 0xFF7A5CFF);
            gui.outline(x - 1, barY - 1, bw + 2, 7, 0xFF2C3E5C);
        } else {
            wrapped(gui, Component.translatable("evolution.disintegration.maxed", ep), x, barY - 6, GOLD, 0.75f);
        }
    }

    /** What this form adds over the previous one, as green lines. */
    private List<Component> bonuses(Species s, int t) {
        List<Component> lines = new ArrayList<>();
        Evolution.Form form = Evolution.form(s, t);
        // The previous form, used to tell whether the scale grew. t is at least 1 here because
        // extractFormInfo handles tier 0 separately, and the flight checks below rely on t - 1
        // too.
        Evolution.Form before = Evolution.form(s, t - 1);
        for (Species.Trait trait : form.traits()) {
            // Each line is labelled by the attribute the trait changes.
            double v = trait.amount();
            String key = null;
            // By default the value text is the magnitude of the amount; the cases below rescale it
            // where the raw unit reads poorly.
            String value = fmt(Math.abs(v));
            if (trait.attribute() == Attributes.MAX_HEALTH) {
                key = "health";
                // Health is halved into hearts: an amount of 4 shows 2.
                value = fmt(v / 2);
            } else if (trait.attribute() == Attributes.ATTACK_DAMAGE) {
                key = "attack";
            } else if (trait.attribute() == Attributes.ARMOR) {
                key = "armor";
            } else if (trait.attribute() == Attributes.ARMOR_TOUGHNESS) {
                key = "toughness";
            } else if (trait.attribute() == Attributes.MOVEMENT_SPEED) {
                key = "speed";
                // Speed-like amounts print as percentages: 0.1 shows 10.
                value = fmt(v * 100);
            } else if (trait.attribute() == Attributes.BLOCK_BREAK_SPEED) {
                key = "mining";
                value = fmt(v * 100);
            } else if (trait.attribute() == Attributes.LUCK) {
                key = "luck";
            } else if (trait.attribute() == Attributes.ATTACK_KNOCKBACK) {
                key = "knockback";
            } else if (trait.attribute() == Attributes.BURNING_TIME) {
                key = v < 0 ? "fire_less" : "fire_more";
            } else if (trait.attribute() == Attributes.ATTACK_SPEED) {
                key = "attack_speed";
                value = fmt(v * 100);
            } else if (trait.attribute() == Attributes.FALL_DAMAGE_MULTIPLIER
                    && v <= -1) {
                // Fall damage only gets a line when the amount cancels it fully (−1 or less);
                // smaller changes fall through with no key.
                key = "fall_immune";
            } else if (trait.attribute() == Attributes.SCALE) {
                // Name the direction of the change and show the new scale.
                key = form.scale() > before.scale() ? "bigger" : "smaller";
                // Shows the new form's scale rather than the trait amount.
                value = fmt(form.scale());
            }
            // Attributes not matched above add no line.
            if (key != null)
                lines.add(plus(Component.translatable("evolution.disintegration.bonus." + key, value)));
        }
        // Gaining flight, or flying faster.
        float fly = Evolution.flySpeed(s, t);
        // Flight gets at most one line. Gaining it takes precedence over a speed increase, and
        // neither line shows if the form cannot fly.
        float flyBefore = Evolution.flySpeed(s, t - 1);
        boolean flies = Evolution.flies(s, t);
        boolean flewBefore = Evolution.flies(s, t - 1);
        if (flies && !flewBefore) {
            lines.add(plus(Component.translatable("evolution.disintegration.bonus.flight")));
        } else if (flies && fly > flyBefore) {
            lines.add(plus(Component.translatable("evolution.disintegration.bonus.flight_speed")));
        }
        // Perks gained; flight is covered above.
        for (Species.Perk perk : form.gains()) {
            // FLIGHT is skipped among gained perks because the flight check above already reports
            // it.
            if (perk != Species.Perk.FLIGHT)
                lines.add(plus(Component.translatable("evolution.disintegration.bonus.gains",
                    perkName(perk))));
        }
        // Perks lost are listed as weaknesses overcome.
        for (Species.Perk perk : form.loses()) {
            lines.add(plus(Component.translatable("evolution.disintegration.bonus.overcomes",
                perkName(perk))));
        }
        // The magicules line ends the list for every evolved form.
        lines.add(plus(Component.translatable("evolution.disintegration.bonus.magicules")));
        return lines;
    }

    private static Component perkName(Species.Perk perk) {
        return Component.translatable("species.disintegration.perk." + perk.name().toLowerCase());
    }

    /** A green line with a "+ " prefix. */
    private static MutableComponent plus(Component text) {
        // The prefix is bright green and the body a paler green; the body is styled on a copy, so
        // the passed component keeps its own style.
        return Component.literal("+ ").withColor(0x86E89A).append(text.copy().withColor(0xD8F5DE));
    }

    /**
     * The player rendered by its own renderer as the previewed species and tier, in a still pose
     * that sways slowly and turns by dragging.
     */
    private void extractPreview(GuiGraphicsExtractor gui, float partialTick) {
        LocalPlayer player = minecraft.player;
        // Without a player there is no render state to build, so the preview is skipped.
        if (player == null)
            return;
        Species species = previewSpecies();
        int tier = previewTier();
        // The preview override only applies while the render state is built.
        SpeciesClient.setPreview(species, tier, gender);
        // setPreview makes the renderer build this state for the previewed species, tier and
        // gender. The finally resets it on every path, including when createRenderState throws.
        EntityRenderState state;
        try {
            state = minecraft.getEntityRenderDispatcher().getRenderer(player)
                .createRenderState(player, partialTick);
        } finally {
            SpeciesClient.setPreview(null, 0, null);
        }
        // The shadow, outline and name tag are stripped because the model is drawn inside the GUI.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // No name tag above the model.
        state.nameTag = null;

        if (state instanceof LivingEntityRenderState living) {
            // A still pose, slowly swaying and turned by dragging.
            living.bodyRot = 180f + drag + 28f * Mth.sin(seconds() * 0.6f);
            // bodyRot sways ±28 degrees around 180 plus drag, and one full sway takes about 10.5
            // seconds at 0.6 radians per second. Head yaw and pitch are zeroed.
            living.yRot = 0f;
            living.xRot = 0f;
            living.walkAnimationPos = 0f;
            living.walkAnimationSpeed = 0f;
            living.ageInTicks = seconds() * 20f;
            living.deathTime = 0f;
            living.hasRedOverlay = false;

            // Undo the entity's own scale; the preview size comes from previewScale.
            living.boundingBoxWidth /= living.scale;
            // Dividing the bounding box by the scale and then setting scale to 1 removes the
            // form's own size; previewScale sets the drawn size instead.
            living.boundingBoxHeight /= living.scale;
            living.scale = 1f;
            // Reset postures that make no sense in a menu.
            if (living instanceof HumanoidRenderState humanoid) {
                humanoid.isCrouching = false;
                humanoid.isFallFlying = false;
                humanoid.isVisuallySwimming = false;
                humanoid.swimAmount = 0f;
            }
            if (living instanceof AvatarRenderState avatar) {
                avatar.capeFlap = 0f;
                avatar.capeLean = 0f;
                avatar.capeLean2 = 0f;
            }
            // Reset the slime's squash so the body keeps its shape.
            var data = (FabricRenderState) living;
            // Render states without slime info return null here and are left untouched.
            var slime = data.getData(SlimeClient.INFO_KEY);
            if (slime != null)
                data.setData(SlimeClient.INFO_KEY, new SlimeClient.Info(
                    slime.slime(), 1f, 0f, 1f, -1f, slime.blink(), living.bodyRot, slime.tier(),
                    0f, slime.age()));
        }

        // The model's size in pixels is 58 scaled by previewScale and ui: a stage-1 humanoid at ui
        // 0.826 is about 47.9.
        float size = 58f * previewScale(species, tier) * ui;

        // Bounds of the preview pane in screen pixels, rounded from the frame's scaled corners.
        int x0 = left + Math.round(PREVIEW_X0 * ui);
        int x1 = left + Math.round(PREVIEW_X1 * ui);
        int y0 = top + Math.round(PREVIEW_Y0 * ui);
        int y1 = top + Math.round(PREVIEW_Y1 * ui);

        // Stand the model on the floor rings, tilt it slightly and flip it upright for the GUI.
        float centerY = 130f;
        // Vertical offset of 70 frame units (FLOOR_Y - 130), converted into model units by
        // dividing the scaled distance by size.
        Vector3f translation = new Vector3f(0, (FLOOR_Y - centerY) * ui / size, 0);
        Quaternionf tilt = new Quaternionf().rotateX(-0.13962634f);
        // The Z half-turn flips the model upright in GUI coordinates, with a small backward tilt
        // of about 0.14 radians on top; tilt is also passed separately to gui.entity.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(tilt);

        gui.entity(state, size, translation, rotation, tilt, x0, y0, x1, y1);
    }

    /** How large each body type is drawn in the preview, growing with the form's scale. */
    private static float previewScale(Species species, int tier) {
        float stage = Evolution.scale(species, tier);
        return switch (species.body) {
            // Humanoids grow with the form's scale up to 1.7: stage 1 gives 1.0, and stage 2 is
            // capped to 0.62 + 0.38 * 1.7 ≈ 1.27.
            case HUMANOID -> 0.62f + 0.38f * Math.min(stage, 1.7f);
            // Wolves grow more slowly: stage 1 gives 0.95.
            case WOLF -> 0.95f * (0.82f + 0.18f * stage);
            // Slimes use a fixed size at every tier.
            case SLIME -> 1.8f;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Maps the click into frame units the same way extractRenderState maps the cursor.
        float mx = (float) ((event.x() - left) / ui);
        float my = (float) ((event.y() - top) / ui);

        // Gender buttons are checked first because they sit over the top of the preview pane,
        // where a press would otherwise start a drag.
        if (leftButton(event) && clickGender(mx, my))
            return true;

        // Tabs only exist once there is a species; a click on the active tab is consumed without a
        // sound.
        if (current != null && leftButton(event)) {
            Tab[] tabs = Tab.values();
            for (int i = 0; i < tabs.length; i++) {
                if (inside(mx, my, TAB_X + i * (TAB_W + TAB_GAP), TAB_Y, TAB_W, TAB_H)) {
                    if (tabs[i] != tab) {
                        setTab(tabs[i]);
                        click();
                    }
                    return true;
                }
            }
        }

        // Arrow-form switch cases do not fall through; a miss in any case continues to the preview
        // drag check below.
        switch (tab) {
            case RACE -> {
                if (leftButton(event)) {
                    Species[] all = Species.values();
                    for (int i = 0; i < all.length; i++) {
                        // Same cell geometry as extractGrid, so a click selects exactly the
                        // species drawn under the cursor.
                        if (inside(mx, my, GRID_X + (i % COLUMNS) * CELL, GRID_Y + (i / COLUMNS) * CELL, ICON, ICON)) {
                            select(all[i]);
                            return true;
                        }
                    }
                }
            }
            case SKILLS -> {
                List<Skill> all = skillList();
                // Walks only the visible skills with the same row math as extractSkillGrid; any
                // mouse button selects an icon.
                for (int i = skillScroll * SCROLL_COLUMNS;
                        i < Math.min(all.size(), (skillScroll + SCROLL_ROWS) * SCROLL_COLUMNS); i++) {
                    int row = i / SCROLL_COLUMNS - skillScroll;
                    int x = GRID_X + (i % SCROLL_COLUMNS) * CELL;
                    int y = SCROLL_TOP + row * CELL;
                    if (inside(mx, my, x, y, ICON, ICON)) {
                        selectedSkill = all.get(i);
                        click();
                        return true;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (inside(mx, my, INFO_X + i * (KEY_BOX + 6), KEYS_Y, KEY_BOX, KEY_BOX)) {
                        // Right-click clears a slot; left-click assigns the selected skill only
                        // when it is learned. A click on a box is consumed either way.
                        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                            assign(i, null);
                        } else if (leftButton(event) && selectedSkill != null && knows(selectedSkill)) {
                            assign(i, selectedSkill);
                        }
                        return true;
                    }
                }
            }
            case EVOLUTION -> {
                // current is non-null here because Evolution can only become the active tab once a
                // species exists; the hit height matches the drawn card height.
                for (int t = 0; t <= Evolution.maxTier(current); t++) {
                    if (inside(mx, my, GRID_X, formY(t), FORM_W, formStep() - 8)) {
                        if (t != selectedForm) {
                            selectedForm = t;
                            drag = 0f;
                            click();
                        }
                        return true;
                    }
                }
            }
        }

        // Dragging on the model pane turns the model.
        if (leftButton(event) && inside(mx, my, PREVIEW_X0, PREVIEW_Y0, PREVIEW_X1 - PREVIEW_X0, 160)) {
            // The drag area is 160 tall (y 38 to 198), stopping above the skill row at y 205.
            dragging = true;
            return true;
        }
        // Unhandled clicks go on to the screen's widgets, including the bottom buttons.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (tab == Tab.SKILLS && scrollY != 0) {
            // Moves one row per scroll event, whatever the scroll amount, and scrolling up
            // (positive scrollY) moves toward the top. This works anywhere on the screen while the
            // Skills tab is shown.
            skillScroll = Mth.clamp(skillScroll - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            // Turns screen pixels into degrees at 2 per frame pixel: 10 screen pixels at ui 0.8
            // add 25 degrees.
            drag += (float) dx * 2f / ui;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on every release, including releases of buttons that did not start the drag.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Arrow keys walk the species grid.
        if (tab == Tab.RACE) {
            int i = selected.ordinal();
            int count = Species.values().length;
            // Moves by linear index, so Left from the first column goes to the end of the previous
            // row, and Up moves back four. Integer.MIN_VALUE marks a key that is not an arrow.
            int next = event.isLeft() ? i - 1 : event.isRight() ? i + 1
                : event.isUp() ? i - COLUMNS : event.isDown() ? i + COLUMNS : Integer.MIN_VALUE;
            if (next != Integer.MIN_VALUE) {
                // Out-of-range moves, such as Up from the top row, are consumed without changing
                // the selection.
                if (next >= 0 && next < count)
                    select(Species.values()[next]);
                return true;
            }
        }
        if (tab == Tab.SKILLS && selectedSkill != null && knows(selectedSkill)) {
            for (int i = 0; i < 4; i++) {
                // Either the slot's configured skill key or the number keys 1 to 4 assign the
                // selected learned skill to slots 0 to 3.
                if (SkillClient.KEYS[i].matches(event) || event.key() == GLFW.GLFW_KEY_1 + i) {
                    assign(i, selectedSkill);
                    return true;
                }
            }
        }
        // The menu key closes the screen again.
        if (current != null && SpeciesClient.MENU.matches(event)) {
            // Only once a species exists; before that, the menu key falls through to the default
            // handling.
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

}
