/*
 * Draws and drives the species menu: a player without a species walks through an intro, a pick
 * step and a confirmation, and the choices are then sent to the server; a player with one gets
 * race, skills and evolution tabs. Each frame, extractBackground draws the panel, glow and floor
 * circles, and extractRenderState renders the 3D preview and then the title, appearance choosers
 * and the current tab's content, keeping one tooltip to queue after the widgets. All drawing and
 * hit tests use fixed canvas coordinates: init computes ui, left and top, drawing pushes that
 * transform, and the mouse handlers map screen points back with (screen - left) / ui. The
 * appearance fields gender, look, type and hair are shared by drawing, clicks and the preview
 * render, and each change reaches the server at once only when a species already exists. Step
 * changes rebuild the widgets through setStep, while tab changes only adjust the existing buttons
 * through updateButtons.
 */
package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.skill.SkillClient;
import com.pelvanor.tempest.client.skill.SkillHud;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.skill.Mastery;
import com.pelvanor.tempest.skill.Passives;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Gender;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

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
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The species, skills and evolution menu. The preview is a live render of the player as the
 * species and form being looked at.
 *
 * <p>Everything inside is laid out in a fixed 470 by 236 canvas and scaled to what the window
 * holds.
 */
public class SpeciesScreen extends Screen {

    /** Species icons, five to a row. */
    private static final Identifier ICONS = PelvanorTempest.id("textures/gui/species_icons.png");
    /** The reincarnation circle, in two spinning layers. */
    private static final Identifier CIRCLE_OUTER =
            PelvanorTempest.id("textures/entity/reincarnation_outer.png");
    private static final Identifier CIRCLE_INNER =
            PelvanorTempest.id("textures/entity/reincarnation_inner.png");
    /** Soft glow behind the preview. */
    private static final Identifier GLOW = PelvanorTempest.id("textures/gui/species_glow.png");

    /**
     * Side of one icon cell in the atlas, in texture pixels. speciesIcon draws the icon at this
     * size too, and a grid cell of CELL - 3 = 32 is exactly one icon wide, so the art fills its
     * box with no scaling.
     */
    private static final int ICON = 32;
    /**
     * With 32-pixel cells, the 160 by 128 atlas holds five columns and four rows, which gives room
     * for ordinals 0 to 19; speciesIcon picks the cell from the species ordinal alone.
     */
    private static final int ICON_ATLAS_COLUMNS = 5;
    private static final int ICON_ATLAS_W = 160;
    private static final int ICON_ATLAS_H = 128;

    // === layout ===========================================================

    /** The whole canvas. Everything is placed inside these, then scaled as one. */
    private static final int W = 470;
    private static final int H = 236;

    /**
     * Pitch shared by the species grid, the skill grid and the evolution rows' left edge. Each box
     * is CELL - 3 wide, leaving a three-unit gutter that the one-unit outlines and the selection
     * rings draw into.
     */
    private static final int CELL = 35;
    /**
     * Four per row is used by the species grid, the skill grid, the slot boxes (four per bar) and
     * the arrow keys in keyPressed, where up and down move by COLUMNS ordinals.
     */
    private static final int COLUMNS = 4;
    private static final int GRID_X = 10;
    private static final int GRID_Y = 40;
    private static final int ROWS = 5;

    /** The strip where the body stands, between the grid and the information column. */
    private static final int PREVIEW_X0 = GRID_X + COLUMNS * CELL + 4;   // 154
    /**
     * The preview strip spans x 154 to 302, 148 wide. extractSkillRow centres its icons on the
     * midpoint 228, and mouseClicked starts a turn drag only in its top 160 units, from 38 down to
     * 198.
     */
    private static final int PREVIEW_X1 = 302;
    private static final int PREVIEW_Y0 = GRID_Y - 2;                    // 38
    private static final int PREVIEW_Y1 = 222;
    /** The floor the circles lie on. */
    private static final int FLOOR_Y = 200;

    /**
     * Left edge of the right-hand column used by extractInfo, extractConfirm, extractSkillInfo and
     * extractFormInfo; with an 8-unit right margin it leaves INFO_W 152, the default wrap width of
     * wrapped.
     */
    private static final int INFO_X = 310;
    private static final int INFO_W = W - INFO_X - 8;                    // 152

    /**
     * Tabs are laid out from TAB_X0 at a pitch of TAB_W + 2, so the three tabs span x 8 to 172.
     * tabCenter, extractTabs and mouseClicked each repeat this formula and must stay in step.
     */
    private static final int TAB_W = 54;
    private static final int TAB_H = 14;
    private static final int TAB_Y = 6;

    /** Slot boxes, in two rows of four. */
    private static final int KEY_BOX = 22;
    /**
     * Horizontal pitch of the slot boxes, 28. keyBoxX puts slot 5 at 310 + 1 * 28 = 338, and
     * keyBoxY puts it on the second row at 170 + 30 = 200.
     */
    private static final int KEY_STEP = KEY_BOX + 6;
    /** Row height: a box with its key printed under it. */
    private static final int KEY_ROW = KEY_BOX + 8;
    /** Top of the slot boxes. */
    private static final int KEYS_Y = 170;
    /** Colour of the second bar. */
    private static final int BAR2 = 0xFFC9A8FF;
    /** Form row width, and the height the forms share. */
    private static final int FORM_W = INFO_W - 16;   // 136
    /**
     * Height the evolution rows share. formStep divides it by the number of forms and caps each at
     * 58, so four forms get 176 / 4 = 44 each and three forms get min(58, 58) = 58.
     */
    private static final int FORMS_SPACE = 176;

    // === palette ==========================================================

    private static final int PANEL = 0xE60B1322;
    private static final int PANEL_EDGE = 0xFF3F7DBB;
    private static final int SLOT = 0xB0101B2E;
    private static final int SLOT_EDGE = 0xFF22405F;
    private static final int TEXT = 0xFFE9EFF8;
    private static final int MUTED = 0xFF93A9C6;
    private static final int GOLD = 0xFFF3CB55;
    /**
     * PLUS colours reached forms and affordable EP in extractForms, and MINUS colours the
     * locked-skill line in extractSkillInfo; the trait and bonus lines build their own colours.
     */
    private static final int PLUS = 0xFF86E89A;
    private static final int MINUS = 0xFFFF8A80;

    // === state ============================================================

    /** What you are now; null while no species has been chosen yet. */
    private final @Nullable Species current;
    /**
     * Read once from the player in the constructor and never refreshed, so extractForms,
     * previewTier and updateButtons all use the tier as it was when the menu opened;
     * extractSkillInfo reads the live tier instead.
     */
    private final int currentTier;
    /** What you are looking at, the body that rotates. */
    private Species selected;

    /**
     * Declaration order fixes each tab's position, since its x is TAB_X0 + ordinal * (TAB_W + 2);
     * reordering the constants moves the tabs and their hit boxes together.
     */
    public enum Tab { RACE, SKILLS, EVOLUTION }

    /**
     * Where you are in the reincarnation.
     *
     * <p>{@code INTRO} explains the choice; {@code PICK} is where species, gender and type are
     * chosen; {@code CONFIRM} asks once more before it becomes permanent.
     */
    public enum Step { INTRO, PICK, CONFIRM }

    /**
     * Starts on RACE and only setTab changes it; setTab refuses without a species, so a player
     * still picking always sees the race layout.
     */
    private Tab tab = Tab.RACE;
    /**
     * Skill shown in the skills tab's detail column, and the one that clicks and keys put on a
     * slot. setTab fills it with the first known skill the first time that tab opens; it stays
     * null if nothing is known.
     */
    private @Nullable Skill selectedSkill;
    /**
     * Tier highlighted on the evolution tab and drawn by the preview there; setTab resets it to
     * the next tier every time the tab opens.
     */
    private int selectedForm;
    /** First visible row of the skill list. */
    private int skillScroll;

    /**
     * Canvas-to-screen scale, capped at 1 so the canvas never grows past its native size; left and
     * top are the screen position of the canvas origin, and init sets all three.
     */
    private float ui = 1;
    private int left, top;
    /**
     * Extra body yaw in degrees from mouse drags, added to the 180-degree base in extractPreview.
     * select, setTab and a form click reset it to 0, so every new body starts facing the viewer.
     */
    private float drag;
    private boolean dragging;
    /**
     * Start of the animation clock read by seconds(); every spin, pulse, sway and orbit derives
     * from it.
     */
    private final long opened = System.nanoTime();
    /**
     * confirm exists only on the pick step and is cleared at the start of each init; done and
     * evolve exist only when a species exists. Code that touches them checks for null first.
     */
    private @Nullable Button confirm, done, evolve;

    // === reincarnation ====================================================

    private Step step;
    /**
     * Appearance choices, read from the player in the constructor. In the pick flow, choose sends
     * them all together; with a species, each is sent as soon as it is clicked. look, type and
     * hair are plain indices that may exceed the current model's counts, so the drawing code falls
     * back to 0 when they are out of range.
     */
    private @Nullable Gender gender;
    private int look;
    private int type;
    private int hair;

    /** The intro's text column. */
    private static final int INTRO_X = 18;
    private static final int INTRO_W = 278;
    /** Centre of the intro circle. */
    private static final int INTRO_CX = 386;
    private static final int INTRO_CY = 126;
    /**
     * Orange used for the outline, the left stripe and the title of notice boxes.
     */
    private static final int NOTICE = 0xFFFFB86B;

    /** Where the gender buttons sit, under the title. */
    private static final int GENDER_Y = GRID_Y - 1;
    private static final int GENDER_H = 11;
    private static final int GENDER_W = 48;

    /** Look swatches, under the gender buttons. */
    private static final int LOOK_Y = GENDER_Y + GENDER_H + 3;
    /**
     * The three appearance rows stack down the preview strip: gender buttons at 39 to 50, look
     * swatches at 53 to 62 and the type and hair chips at 65 to 76, each three units below the one
     * before.
     */
    private static final int LOOK_S = 9;

    /** The type and hair choosers, below those swatches. */
    private static final int PICK_Y = LOOK_Y + LOOK_S + 3;
    private static final int PICK_H = 11;
    /**
     * When both chips show, the hair chip starts TYPE_W + 2 after the type chip, at 154 + 72 =
     * 226, and its 44 width ends at 270, inside the strip's right edge at 302.
     */
    private static final int TYPE_W = 70;
    private static final int HAIR_W = 44;

    public SpeciesScreen(@Nullable Species current) {
        // The title key depends on whether a species exists; extractTitle shows this title only
        // while there is none and shows the tab name otherwise.
        super(Component.translatable(current == null
                ? "species.pelvanor_tempest.screen.title" : "species.pelvanor_tempest.screen.status"));
        this.current = current;
        // Tier and appearance are read from the local player once. From then on the screen keeps
        // its own copies, changes them on clicks and never reads them back.
        currentTier = Evolution.tier(Minecraft.getInstance().player);
        // Without a species, the pick and the preview start on HUMAN, so selected is never null.
        selected = current != null ? current : Species.HUMAN;
        gender = Reincarnation.gender(Minecraft.getInstance().player);
        look = Reincarnation.look(Minecraft.getInstance().player);
        type = Reincarnation.type(Minecraft.getInstance().player);
        hair = Reincarnation.hair(Minecraft.getInstance().player);

        // A player without a species reads the intro first.
        step = current == null ? Step.INTRO : Step.PICK;
    }

    /** The current step of the reincarnation. */
    public Step step() { return step; }

    /** Switches to a tab and returns this screen. */
    public SpeciesScreen onTab(Tab tab) {
        // setTab does nothing without a species, so onTab then returns the screen still on RACE.
        setTab(tab);
        return this;
    }
    public Tab tab() { return tab; }

    /** Where a tab lands on screen. */
    public float[] tabCenter(Tab which) {
        // Same x formula as extractTabs, mapped through onScreen; for SKILLS the canvas point is 8
        // + 1 * 56 + 27 = 91, 13.
        return onScreen(TAB_X0 + which.ordinal() * (TAB_W + 2) + TAB_W / 2f, TAB_Y + TAB_H / 2f);
    }

    /** Where a look swatch lands on screen. */
    public float[] lookSwatchCenter(int i) {
        // Swatch 2 lands at canvas 154 + 24 + 4.5 = 182.5, 57.5 before the scale and offset are
        // applied.
        return onScreen(lookX(i) + LOOK_S / 2f, LOOK_Y + LOOK_S / 2f);
    }
    public int look() { return look; }

    /** Where the chooser chips land on screen. */
    public float[] hairChipCenter() { return onScreen(hairChipX() + HAIR_W / 2f, PICK_Y + PICK_H / 2f); }
    public float[] typeChipCenter() { return onScreen(PICK_X0 + TYPE_W / 2f, PICK_Y + PICK_H / 2f); }
    public int hair() { return hair; }
    public int type() { return type; }
    /**
     * Counted on the model of the chosen type with hair 0, so switching the type can change how
     * many hair options exist.
     */
    public int hairCount() { return SpeciesModels.hairs(typedModel()); }
    public int typeCount() { return SpeciesModels.types(formModel()).length; }
    /**
     * Reports at least 1 even when the model offers no swatches; extractLooks, by contrast, hides
     * the whole row at one swatch or fewer.
     */
    public int lookCount() { return Math.max(1, lookSwatches().length); }

    /** Where an eight-slot box lands on screen. */
    public float[] keyBoxCenter(int slot) {
        // Box centres use the same keyBoxX and keyBoxY placement that drawing and clicks use.
        return onScreen(keyBoxX(slot) + KEY_BOX / 2f, keyBoxY(slot) + KEY_BOX / 2f);
    }

    /**
     * Slots 0 to 3 fill the top row and 4 to 7 the second; slot 6 gives x 310 + 2 * 28 = 366.
     */
    private static int keyBoxX(int slot) { return INFO_X + (slot % COLUMNS) * KEY_STEP; }

    private static int keyBoxY(int slot) { return KEYS_Y + (slot / COLUMNS) * KEY_ROW; }

    /** A point inside the panel space, as a point on screen. */
    private float[] onScreen(float panelX, float panelY) {
        // Inverse of the mapping the mouse handlers use, (screen - left) / ui: with ui 0.5 and
        // left 100, canvas x 200 lands at screen x 200.
        return new float[] { left + panelX * ui, top + panelY * ui };
    }

    private static boolean leftButton(MouseButtonEvent event) {
        // Button 0 is the primary button; the slot boxes in mouseClicked test button 1 directly to
        // clear a slot.
        return event.button() == 0;
    }

    @Override
    protected void init() {
        // Fit the canvas to the window.
        ui = Math.min(1, Math.min((width - 12) / (float) W, (height - 34) / (float) H));
        // With a 400 by 300 window, ui is min(1, 388 / 470, 266 / 236), about 0.826, so the canvas
        // is drawn 388 by 195 and centred horizontally.
        int pw = Math.round(W * ui), ph = Math.round(H * ui);
        left = (width - pw) / 2;
        // 26 pixels are held back below the canvas for the button row, and top is never less than
        // 4.
        top = Math.max(4, (height - 26 - ph) / 2);
        // Buttons sit four pixels under the canvas but never lower than 22 pixels from the bottom,
        // so they stay on screen.
        int y = Math.min(height - 22, top + ph + 4);
        // Cleared on every rebuild, so select and clickGender relabel a confirm button only when
        // the current step has one.
        confirm = null;

        // Each step builds its own row. setStep calls rebuildWidgets, so this switch runs again on
        // every step change.
        if (current == null) {
            switch (step) {
                case INTRO -> addRenderableWidget(Button.builder(Component.translatable(
                        "species.pelvanor_tempest.intro.continue"),
                        b -> setStep(Step.PICK)).bounds(width / 2 - 80, y, 160, 20).build());
                case PICK -> {
                    addRenderableWidget(Button.builder(Component.translatable(
                            "species.pelvanor_tempest.screen.random"),
                            b -> pickRandom()).bounds(width / 2 - 136, y, 66, 20).build());
                    // Kept in a field so select and clickGender can relabel it when the species or
                    // gender changes.
                    confirm = addRenderableWidget(Button.builder(confirmLabel(),
                            b -> setStep(Step.CONFIRM)).bounds(width / 2 - 66, y, 202, 20).build());
                }
                case CONFIRM -> {
                    addRenderableWidget(Button.builder(Component.translatable(
                            "species.pelvanor_tempest.screen.back"),
                            b -> setStep(Step.PICK)).bounds(width / 2 - 136, y, 66, 20).build());
                    // This label is built once. The selection cannot change on this step, because
                    // grid clicks, arrow keys and the random button are all unavailable while
                    // confirming.
                    addRenderableWidget(Button.builder(Component.translatable(
                            "species.pelvanor_tempest.screen.reborn_yes", formName(selected, 0)),
                            b -> choose()).bounds(width / 2 - 66, y, 202, 20).build());
                }
            }
            // Returning here keeps the pick flow free of Done, Evolve and the options button.
            return;
        }

        // An existing species only gets Done, Evolve and the options.
        done = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 60, y, 120, 20).build());
        // Built with an empty label; updateButtons, called below and every frame, sets its text,
        // visibility and active flag.
        evolve = addRenderableWidget(Button.builder(Component.empty(), b -> evolveNow())
                .bounds(width / 2 + 4, y, 170, 20).build());
        // The options button sits beside the others, or at the top edge when there is no room.
        boolean room = (width / 2 + 178) <= (width - 68);
        // Evolve ends at width / 2 + 174, so room needs the options button's left edge at width -
        // 68 to be at least four past that. At width 400, 378 > 332, so the button moves to y 4.
        addRenderableWidget(Button.builder(Component.translatable("options.pelvanor_tempest.button"),
                b -> Minecraft.getInstance().gui.setScreen(VfxOptions.screen(this))).bounds(width - 68, room ? y : 4, 64, 20).build());
        // Gives Evolve and Done the right state for the current tab straight after the build.
        updateButtons();
    }

    /** Moves through the reincarnation and redraws only when the step actually changes. */
    private void setStep(Step next) {
        // Ignored once a species exists, so the step stays PICK there. Clearing dragging stops a
        // turn begun on the previous step from continuing.
        if (current != null || next == step) return;
        step = next;
        dragging = false;
        click();
        // Runs init again, which rebuilds the button row for the new step and recomputes ui, left
        // and top.
        rebuildWidgets();
    }

    private Component confirmLabel() {
        return Component.translatable("species.pelvanor_tempest.screen.confirm",
                formName(selected, 0));
    }

    // === model ============================================================

    /** Your own species shows your tier; any other shows its first form. */
    private int shownTier(Species s) { return s == current ? currentTier : 0; }

    /** The gendered name of a species at a tier. */
    private Component formName(Species s, int tier) {
        // gender may be null before one is chosen, and it is passed to Evolution.formName as it
        // is.
        return Evolution.formName(Evolution.form(s, tier), gender);
    }

    /** The species name, then its line name if the form is named apart from it. */
    private List<FormattedCharSequence> speciesTooltip(Species s) {
        // Your own species is named at your tier, any other at its first form.
        int tier = shownTier(s);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The first line is tinted in the species colour; the second appears only when
        // Evolution.namedApart says the form's name differs from its line.
        lines.add(formName(s, tier).copy().withColor(s.color).getVisualOrderText());
        if (Evolution.namedApart(s, Evolution.form(s, tier))) {
            lines.add(Evolution.lineName(s).withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        return lines;
    }

    private float seconds() {
        // Wall-clock seconds from System.nanoTime, not game ticks, so the animations do not depend
        // on the game's tick rate.
        return (System.nanoTime() - opened) / 1_000_000_000f;
    }

    private void click() {
        // The same UI sound plays for every selection, tab, form, slot and step change.
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(ModSounds.UI_SELECT, 1.0F, 0.7F));
    }

    private void select(Species species) {
        // Picking the species already selected does nothing, so no sound plays and the turn angle
        // is kept.
        if (species == selected) return;
        selected = species;
        drag = 0;
        // Keeps the species name on the confirm button in step with the grid.
        if (confirm != null) confirm.setMessage(confirmLabel());
        click();
    }

    private void setTab(Tab next) {
        // Without a species there are no tabs, so the request is dropped and tab stays RACE.
        if (current == null) return;
        tab = next;
        drag = 0;
        // When EVOLUTION opens, selectedForm becomes the next tier, capped at the last: tier 2 of
        // 4 opens on 3, and tier 4 stays on 4.
        if (next == Tab.EVOLUTION) {
            // Open on the next step.
            selectedForm = Math.min(Evolution.maxTier(current), currentTier + 1);
        }
        if (next == Tab.SKILLS && selectedSkill == null) {
            // Filled only when nothing is selected yet, so later visits keep the previous choice.
            List<Skill> known = Skills.known(minecraft == null ? null : minecraft.player);
            selectedSkill = known.isEmpty() ? null : known.get(0);
        }
        // Going back to RACE snaps the grid selection to your own species.
        if (next == Tab.RACE) selected = current;
        // Evolve shows only on the evolution tab, so the buttons are redone after every switch.
        updateButtons();
    }

    private void pickRandom() {
        // Draws until the pick differs from the current selection, so the button always changes
        // species; this relies on there being more than one species.
        Species[] all = Species.values();
        Species pick;
        do {
            // Math.random() is below 1, so the index stays between 0 and length - 1.
            pick = all[(int) (Math.random() * all.length)];
        } while (pick == selected);
        select(pick);
    }

    /** Sends the choices to the server and closes. */
    private void choose() {
        // Gender is sent only once one is chosen; look, type and hair are always sent, and the
        // species choice goes last, after the appearance messages. The first PickC2S argument is 1
        // for type and 0 for hair, as in clickPicks.
        if (gender != null) ClientPlayNetworking.send(new Reincarnation.GenderC2S(gender.id));
        ClientPlayNetworking.send(new Reincarnation.LookC2S(look));
        ClientPlayNetworking.send(new Reincarnation.PickC2S(1, type));
        ClientPlayNetworking.send(new Reincarnation.PickC2S(0, hair));
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S(selected.id));
        // Closes without waiting for the server's reply.
        onClose();
    }

    // === evolution ========================================================

    private boolean canEvolve() {
        // False while there is no client or player.
        return minecraft != null && minecraft.player != null
                && Evolution.canEvolve(minecraft.player);
    }

    /** Asks the server to evolve and closes. */
    private void evolveNow() {
        // The click is checked again here as well as by the button's active flag.
        if (!canEvolve()) return;
        ClientPlayNetworking.send(Evolution.EvolveC2S.INSTANCE);
        onClose();
    }

    private void updateButtons() {
        // Nothing to update in the pick flow, where done and evolve are never built.
        if (done == null || evolve == null || current == null) return;
        // Evolve is hidden away from the evolution tab and once the species is at its last tier.
        boolean showEvolve = tab == Tab.EVOLUTION && currentTier < Evolution.maxTier(current);
        evolve.visible = showEvolve;
        // With Evolve shown, the 120-wide Done moves to width / 2 - 124 and ends at width / 2 - 4,
        // four pixels left of Evolve; otherwise it is centred.
        done.setX(showEvolve ? width / 2 - 124 : width / 2 - 60);
        if (showEvolve) {
            int next = currentTier + 1;
            evolve.active = canEvolve();
            // Names the next form when evolving is possible, and otherwise the EP that form
            // requires, formatted by EpScale.
            evolve.setMessage(canEvolve()
                    ? Component.translatable("evolution.pelvanor_tempest.button",
                            formName(current, next))
                    : Component.translatable("evolution.pelvanor_tempest.button.locked",
                            EpScale.format(Evolution.epRequired(current, next))));
        }
    }

    /** The species currently drawn: the selected one on the race tab, your own elsewhere. */
    private Species previewSpecies() {
        // Without a species this is always selected; with one, the skills and evolution tabs draw
        // your own species.
        return tab != Tab.RACE && current != null ? current : selected;
    }

    /** The tier currently drawn. */
    private int previewTier() {
        // Without a species the tab is treated as RACE, so the selected species shows at its first
        // form.
        return switch (current == null ? Tab.RACE : tab) {
            // Your own species shows its current form; any other its first.
            case RACE -> selected == current ? currentTier : 0;
            case SKILLS -> currentTier;
            case EVOLUTION -> selectedForm;
        };
    }

    // === render ===========================================================

    /** The panel goes behind the 3D preview, so the body stands over the menu and not in front of it. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractBackground(g, mouseX, mouseY, a);
        // Canvas drawing shares one transform, a translate to left and top and then a scale by ui,
        // so every coordinate below is in canvas units. Each push needs its pop, including on the
        // intro's early return.
        g.pose().pushMatrix();
        g.pose().translate(left, top);
        g.pose().scale(ui, ui);
        g.fill(0, 0, W, H, PANEL);
        g.outline(0, 0, W, H, PANEL_EDGE);
        // A fading band behind the title area, rows 1 to 34, above the rule drawn at 34.
        g.fillGradient(1, 1, W - 1, 34, 0x40598FD0, 0x00598FD0);
        g.horizontalLine(8, W - 9, 34, 0x803F7DBB);
        // The intro has no preview, so only its circle is drawn, and the pose is popped before
        // returning.
        if (step == Step.INTRO) { introCircle(g); g.pose().popMatrix(); return; }
        // Dividers between the columns.
        g.verticalLine(PREVIEW_X0 - 6, PREVIEW_Y0 + 2, PREVIEW_Y1 - 2, 0x503F7DBB);
        g.verticalLine(PREVIEW_X1 + 2, PREVIEW_Y0 + 2, PREVIEW_Y1 - 2, 0x503F7DBB);
        // Preview centre, (154 + 302) / 2 = 228; the glow and both floor circles centre on it.
        int cx = (PREVIEW_X0 + PREVIEW_X1) / 2;
        // The 64 by 64 glow texture is stretched to 156 square and tinted in the previewed species
        // colour at alpha 120.
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW, cx - 78, PREVIEW_Y0 + 10, 0, 0, 156, 156, 64, 64, 64, 64,
                ARGB.color(120, previewSpecies().color));
        // The two layers turn in opposite directions, the inner one twice as fast: 0.25 and -0.5
        // radians per second.
        floorCircle(g, cx, CIRCLE_OUTER, seconds() * 0.25f);
        floorCircle(g, cx, CIRCLE_INNER, -seconds() * 0.5f);
        g.pose().popMatrix();
    }

    /** A circle texture squashed flat onto the floor under the preview. */
    private static void floorCircle(GuiGraphicsExtractor g, int cx, Identifier texture, float angle) {
        // The translate comes first, then the y squash to 0.32, then the rotation, so the disc
        // spins in its own plane and the squash applies afterwards, giving a turning ellipse on
        // the floor. Swapping scale and rotate would spin a fixed ellipse instead.
        g.pose().pushMatrix();
        g.pose().translate(cx, FLOOR_Y);
        g.pose().scale(1, 0.32f);
        g.pose().rotate(angle);
        // The whole 512-pixel texture is drawn into a 132 square centred on the origin, 66 each
        // way.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, -66, -66, 0, 0, 132, 132,
                512, 512, 512, 512, ARGB.white(0.95f));
        g.pose().popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Runs every frame, so the Evolve button follows EP changes while the screen is open.
        updateButtons();
        // Mouse position in panel space, for hit tests.
        float mx = (mouseX - left) / ui, my = (mouseY - top) / ui;
        // The preview renders in screen space before the canvas transform is pushed, so it works
        // out its own ui-scaled bounds.
        extractPreview(g, a);

        g.pose().pushMatrix();
        g.pose().translate(left, top);
        g.pose().scale(ui, ui);
        extractTitle(g);
        // The intro draws only its text and hint, pops the transform and lets the widgets draw; it
        // has no tooltip.
        if (step == Step.INTRO) {
            extractIntro(g);
            footHint(g, Component.translatable("species.pelvanor_tempest.intro.hint"));
            g.pose().popMatrix();
            super.extractRenderState(g, mouseX, mouseY, a);
            return;
        }

        // Tabs only exist once a species is chosen.
        if (current != null) extractTabs(g, mx, my);
        // The gender, look and type choosers draw on every step after the intro, the confirm step
        // included.
        extractGenders(g, mx, my);
        // Kept apart because a hovered swatch overrides whatever tooltip the tab yields.
        List<FormattedCharSequence> lookTip = extractLooks(g, mx, my);
        extractPicks(g, mx, my);
        // Each branch draws its tab and yields a tooltip or null.
        List<FormattedCharSequence> tooltip = switch (tab) {
            case RACE -> {
                // The grid is still drawn on the confirm step so that the overlay fill below can
                // dim it.
                Species hovered = extractGrid(g, mx, my);
                if (step == Step.CONFIRM) {
                    // The grid is dimmed while confirming.
                    g.fill(GRID_X - 3, GRID_Y - 3, PREVIEW_X0 - 8, PREVIEW_Y1 - 2, 0xC00B1322);
                    hovered = null;
                    extractConfirm(g);
                } else {
                    extractInfo(g);
                }
                // The row under the preview lists every form's skills for the selected species; a
                // hovered grid cell takes priority over a hovered skill.
                List<FormattedCharSequence> t = extractSkillRow(g, selected, -1, mx, my);
                yield hovered != null ? speciesTooltip(hovered) : t;
            }
            case SKILLS -> {
                // Priority runs from a hovered slot box, to a hovered passive, to a hovered grid
                // skill.
                List<FormattedCharSequence> t = extractSkillGrid(g, mx, my);
                List<FormattedCharSequence> p = extractPassiveRow(g, mx, my);
                if (p != null) t = p;
                List<FormattedCharSequence> keys = extractSkillInfo(g, mx, my);
                yield keys != null ? keys : t;
            }
            case EVOLUTION -> {
                extractForms(g, mx, my);
                extractFormInfo(g);
                // Only the selected form's skills are listed on this tab.
                yield extractSkillRow(g, current, selectedForm, mx, my);
            }
        };
        if (lookTip != null) tooltip = lookTip;

        // Only the race tab has a hint that depends on whether a species exists and which step is
        // showing.
        String hint = switch (tab) {
            case RACE -> current != null
                    ? "species.pelvanor_tempest.screen.locked"
                    : step == Step.CONFIRM
                            ? "species.pelvanor_tempest.screen.confirm_hint"
                            : "species.pelvanor_tempest.screen.hint";
            case SKILLS -> "skill.pelvanor_tempest.screen.hint";
            case EVOLUTION -> "evolution.pelvanor_tempest.screen.hint";
        };
        footHint(g, Component.translatable(hint));
        g.pose().popMatrix();

        // Widgets draw over the panel; the tooltip goes last.
        super.extractRenderState(g, mouseX, mouseY, a);
        // Queued after the widgets draw, so the tooltip sits over them.
        if (tooltip != null) g.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
    }

    /** A small hint line at the foot of the panel. */
    private void footHint(GuiGraphicsExtractor g, Component hint) {
        g.pose().pushMatrix();
        // Centred at x 235, 11 units above the canvas bottom, and drawn at 80 percent.
        g.pose().translate(W / 2f, H - 11f);
        g.pose().scale(0.8f, 0.8f);
        g.centeredText(font, hint, 0, 0, MUTED);
        g.pose().popMatrix();
    }

    /** The intro page: races, forms and skills, then the warning. */
    private void extractIntro(GuiGraphicsExtractor g) {
        // Each part stacks a gold title, its body at 0.8 scale and a 7-unit gap, with y carried
        // forward from each wrapped call; the notice then goes under the last part.
        int y = 42;
        for (String part : new String[] { "races", "forms", "skills" }) {
            y = wrapped(g, Component.translatable(
                    "species.pelvanor_tempest.intro." + part + ".title"), INTRO_X, y, GOLD, 0.95f, INTRO_W);
            y += 1;
            // Only the races text takes an argument: the number of species.
            Component body = part.equals("races")
                    ? Component.translatable("species.pelvanor_tempest.intro.races", Species.values().length)
                    : Component.translatable("species.pelvanor_tempest.intro." + part);
            y = wrapped(g, body, INTRO_X, y, TEXT, 0.8f, INTRO_W);
            y += 7;
        }
        // The notice reaches 6 units beyond the text column on each side.
        notice(g, INTRO_X - 6, y, INTRO_W + 12, Component.translatable("species.pelvanor_tempest.intro.permanent"));
    }

    /** A tinted warning box with a title; returns the y below it. */
    private int notice(GuiGraphicsExtractor g, int x, int y, int w, Component text) {
        // The height is measured before drawing: 17 for the title band, 8 units for each body line
        // and 5 below, so a three-line body gives 17 + 24 + 5 = 46.
        int textW = w - 12;
        // Splitting at textW / 0.8 matches how wrapped splits the same text at scale 0.8, so this
        // count agrees with the lines drawn.
        int lines = font.split(text, (int) (textW / 0.8f)).size();
        int h = 17 + Math.round(lines * 10 * 0.8f) + 5;
        g.fill(x, y, x + w, y + h, 0xB03A1C10);
        g.outline(x, y, w, h, NOTICE);
        // A solid stripe, 2 wide, down the left edge over the tinted fill.
        g.fill(x, y, x + 2, y + h, NOTICE);
        int inner = x + 7;
        // The title always uses the permanent.title key, whatever body text is passed in.
        int ty = wrapped(g, Component.literal("⚠ ").append(Component.translatable(
                "species.pelvanor_tempest.intro.permanent.title")), inner, y + 6, NOTICE, 0.95f, textW);
        wrapped(g, text, inner, ty + 2, 0xFFFBE9D6, 0.8f, textW);
        // Returns the bottom edge, so callers can stack content under the box.
        return y + h;
    }

    /** The circle beside the intro, and the races circling it. */
    private void introCircle(GuiGraphicsExtractor g) {
        // Centred right of the intro's text column, which ends at 18 + 278 = 296.
        int cx = INTRO_CX, cy = INTRO_CY;
        int size = 96;
        // A glow, then two counter-turning circles.
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW, cx - 80, cy - 80, 0, 0, 160, 160,
                64, 64, 64, 64, ARGB.color(110, 0x6FB6FF));
        // Layer 0 is the outer texture turning at 0.15 radians per second and layer 1 the inner
        // one at -0.3, both 96 square around the centre.
        for (int layer = 0; layer < 2; layer++) {
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().rotate(layer == 0 ? seconds() * 0.15f : -seconds() * 0.3f);
            g.blit(RenderPipelines.GUI_TEXTURED, layer == 0 ? CIRCLE_OUTER : CIRCLE_INNER,
                    -size / 2, -size / 2, 0, 0, size, size, 512, 512, 512, 512,
                    ARGB.white(0.9f));
            g.pose().popMatrix();
        }
        // The race icons orbit the circle.
        Species[] all = Species.values();
        // The whole ring of icons turns together at 0.1 radians per second.
        float turn = seconds() * 0.1f;
        for (int i = 0; i < all.length; i++) {
            // Icons are spaced evenly by 2π / count, starting from the shared turn.
            float angle = turn + i * Mth.TWO_PI / all.length;
            // size * 2 / 3 is integer arithmetic, 96 * 2 / 3 = 64, so the icons orbit at radius 64
            // around (386, 126).
            float x = cx + size * 2 / 3 * Mth.cos(angle);
            float y = cy + size * 2 / 3 * Mth.sin(angle);
            g.pose().pushMatrix();
            g.pose().translate(x - 7, y - 7);
            // The 32-pixel icon is scaled down to 14, and the translate by -7 beforehand centres
            // it on its orbit point.
            g.pose().scale(14f / ICON, 14f / ICON);
            speciesIcon(g, all[i], 0, 0, ARGB.white(0.85f));
            g.pose().popMatrix();
        }
    }

    /** The last page: what you chose, and the price of it. */
    private void extractConfirm(GuiGraphicsExtractor g) {
        // Drawn in the information column in place of extractInfo while confirming.
        Species s = selected;
        int x = INFO_X;
        int y = GRID_Y - 3;
        // Uses the short form of wrapped, so all text here wraps to INFO_W.
        y = wrapped(g, Component.translatable("species.pelvanor_tempest.confirm.heading"), x, y, GOLD, 1.2f);
        y += 4;
        y = wrapped(g, Component.translatable("species.pelvanor_tempest.confirm.reborn",
                formName(s, 0).copy().withColor(s.color)), x, y, TEXT, 0.85f);
        // The line name goes under the first form's name only when the two are named apart, as in
        // speciesTooltip.
        if (Evolution.namedApart(s, Evolution.form(s, 0))) {
            y = wrapped(g, Evolution.lineName(s), x, y, MUTED, 0.75f);
        }
        y += 3;
        y = wrapped(g, Component.translatable("species.pelvanor_tempest.confirm.line", line(s)), x, y,
                0xE0F3CB55, 0.75f);
        // The body line appears only once a gender has been picked.
        if (gender != null) {
            y += 2;
            y = wrapped(g, Component.translatable("species.pelvanor_tempest.confirm.body",
                    Component.translatable(gender.nameKey())), x, y, MUTED, 0.75f);
        }
        y += 8;
        // The box starts 2 left of the column and is 2 wider, so its right edge still lines up at
        // INFO_X + INFO_W.
        notice(g, x - 2, y, INFO_W + 2, Component.translatable("species.pelvanor_tempest.confirm.permanent"));
    }

    private void extractTitle(GuiGraphicsExtractor g) {
        // Without a species the screen title shows; with one, the heading follows the tab, with
        // its lowercased enum name in the key.
        Component heading = current == null ? title
                : Component.translatable("species.pelvanor_tempest.tab." + tab.name().toLowerCase());
        g.pose().pushMatrix();
        g.pose().translate(W / 2f, 6);
        g.pose().scale(1.5f, 1.5f);
        // The title is centred at x 235 and drawn at 1.5 scale between the 《 》 marks.
        g.centeredText(font, Component.literal("《 ").append(heading).append(" 》"), 0, 0, GOLD);
        g.pose().popMatrix();
        Component sub = current != null
                ? Component.translatable("species.pelvanor_tempest.screen.yours",
                formName(current, currentTier).copy().withColor(current.color))
                : Component.translatable(switch (step) {
                    case INTRO -> "species.pelvanor_tempest.intro.subtitle";
                    case PICK -> "species.pelvanor_tempest.screen.subtitle";
                    case CONFIRM -> "species.pelvanor_tempest.confirm.subtitle";
                });
        // The subtitle sits at y 22, under the title.
        g.centeredText(font, sub, W / 2, TAB_Y + 16, MUTED);
    }

    // === appearance ======================================================

    private static final int GENDER_GAP = GENDER_W + 2;

    /** Gender buttons, left to right from the preview's edge. */
    private static int genderX(int i) { return PREVIEW_X0 + i * GENDER_GAP; }

    /**
     * Buttons start at the preview's left edge, 154, and step by 50, so gender 2 starts at 254.
     * The chosen one is filled in the previewed species colour.
     */
    private void extractGenders(GuiGraphicsExtractor g, float mx, float my) {
        Gender[] all = Gender.values();
        for (int i = 0; i < all.length; i++) {
            int x = genderX(i);
            boolean on = all[i] == gender;
            // Hover only lightens a button that is not chosen.
            boolean hover = inside(mx, my, x, GENDER_Y, GENDER_W, GENDER_H);
            g.fill(x, GENDER_Y, x + GENDER_W, GENDER_Y + GENDER_H,
                    on ? ARGB.color(140, previewSpecies().color) : hover ? 0x90304A70 : 0xC0101B2E);
            g.outline(x, GENDER_Y, GENDER_W, GENDER_H, on ? GOLD : SLOT_EDGE);
            g.pose().pushMatrix();
            g.pose().translate(x + GENDER_W / 2f, GENDER_Y + 3);
            g.pose().scale(0.7f, 0.7f);
            g.centeredText(font, Component.translatable(all[i].nameKey()), 0, 0, on ? TEXT : MUTED);
            g.pose().popMatrix();
        }
    }

    /**
     * Any click on a button is consumed, even on the current gender, so it never falls through to
     * a turn drag.
     */
    private boolean clickGender(float mx, float my) {
        Gender[] all = Gender.values();
        for (int i = 0; i < all.length; i++) {
            if (!inside(mx, my, genderX(i), GENDER_Y, GENDER_W, GENDER_H)) continue;
            if (all[i] != gender) {
                gender = all[i];
                // An existing species is updated on the server right away.
                if (current != null) ClientPlayNetworking.send(new Reincarnation.GenderC2S(gender.id));
                // Relabels the confirm button, whose text carries the gendered form name.
                if (confirm != null) confirm.setMessage(confirmLabel());
                click();
            }
            return true;
        }
        return false;
    }

    /**
     * Swatches start at the preview's left edge, like the gender buttons above them.
     */
    private static final int LOOK_X0 = PREVIEW_X0;

    /** The colour swatches of the chosen type and hair. */
    private int[] lookSwatches() {
        // The swatches come from the model picked with the current type and hair, so changing
        // either can change their count and colours.
        return SpeciesModels.swatches(SpeciesModels.pick(formModel(), type, hair));
    }

    /** The model of the previewed form. */
    private @Nullable SpeciesModel formModel() {
        // Depends on the tab through previewSpecies and previewTier, and may be null; typedModel
        // and lookSwatches pass it on to SpeciesModels as it is.
        return SpeciesModels.get(previewSpecies(), previewTier(), gender);
    }

    /** The model of the chosen type, hair aside. */
    private @Nullable SpeciesModel typedModel() {
        // Hair is fixed at 0 so that hairCount depends only on the type.
        return SpeciesModels.pick(formModel(), type, 0);
    }

    /** Where the hair chip begins, next to the type chip when there is one to show. */
    private int hairChipX() {
        // When the species has a single type, no type chip is drawn and the hair chip takes its
        // place at 154.
        return typeCount() > 1 ? PICK_X0 + TYPE_W + 2 : PICK_X0;
    }

    /**
     * Swatch pitch: 9 wide plus a 3 gap, so swatch 3 starts at 154 + 36 = 190.
     */
    private static final int LOOK_STEP = 12;

    private static int lookX(int i) { return LOOK_X0 + i * LOOK_STEP; }

    private @Nullable List<FormattedCharSequence> extractLooks(GuiGraphicsExtractor g, float mx, float my) {
        int[] colors = lookSwatches();
        // One swatch or none means there is nothing to choose, so the row is not drawn and no
        // tooltip is returned.
        if (colors.length <= 1) return null;
        // A look carried over from another type that is out of range shows swatch 0 as chosen;
        // look itself is left unchanged.
        int shown = look < colors.length ? look : 0;
        List<FormattedCharSequence> tooltip = null;
        for (int i = 0; i < colors.length; i++) {
            int x = lookX(i);
            boolean on = i == shown;
            boolean hover = inside(mx, my, x, LOOK_Y, LOOK_S, LOOK_S);
            // A square one unit larger on each side forms the frame: gold when chosen and lighter
            // when hovered.
            g.fill(x - 1, LOOK_Y - 1, x + LOOK_S + 1, LOOK_Y + LOOK_S + 1,
                    on ? GOLD : hover ? 0xFF6F93C0 : SLOT_EDGE);
            g.fill(x, LOOK_Y, x + LOOK_S, LOOK_Y + LOOK_S, ARGB.opaque(colors[i]));
            // Swatch 0 gets the standard label; the others are numbered i + 1, from 2 upward.
            if (hover) tooltip = List.of(Component.translatable(i == 0
                    ? "species.pelvanor_tempest.screen.look_standard"
                    : "species.pelvanor_tempest.screen.look", i + 1).getVisualOrderText());
        }
        return tooltip;
    }

    /**
     * Uses the same swatch list as drawing, so a hidden row never takes clicks.
     */
    private boolean clickLook(float mx, float my) {
        int[] colors = lookSwatches();
        if (colors.length <= 1) return false;
        for (int i = 0; i < colors.length; i++) {
            if (!inside(mx, my, lookX(i), LOOK_Y, LOOK_S, LOOK_S)) continue;
            // The test is against the raw look, so clicking the shown swatch 0 while look is out
            // of range still sets look to 0 and sends it.
            if (i != look) {
                look = i;
                if (current != null) ClientPlayNetworking.send(new Reincarnation.LookC2S(look));
                click();
            }
            return true;
        }
        return false;
    }

    private static final int PICK_X0 = PREVIEW_X0;

    /**
     * The type chip is drawn only for more than one type, and the hair chip only for more than one
     * hair.
     */
    private void extractPicks(GuiGraphicsExtractor g, float mx, float my) {
        String[] ids = SpeciesModels.types(formModel());
        if (ids.length > 1) {
            int shown = type < ids.length ? type : 0;
            // The key combines the species id and the type id; pretty(id) is the fallback when the
            // language has no entry for it.
            String key = "species.pelvanor_tempest.type." + previewSpecies().id + "." + ids[shown];
            chip(g, mx, my, PICK_X0, TYPE_W,
                    Component.translatableWithFallback(key, pretty(ids[shown])));
        }
        int hairs = hairCount();
        if (hairs > 1) {
            // Hair indices are shown as numbers starting from 1.
            int shown = hair < hairs ? hair : 0;
            chip(g, mx, my, hairChipX(), HAIR_W,
                    Component.translatable("species.pelvanor_tempest.screen.hair", shown + 1));
        }
    }

    /**
     * Chips have no chosen state; hover gives a gold outline, and the ‹ › marks show that a click
     * cycles the value.
     */
    private void chip(GuiGraphicsExtractor g, float mx, float my, int x, int w, Component label) {
        boolean hover = inside(mx, my, x, PICK_Y, w, PICK_H);
        g.fill(x, PICK_Y, x + w, PICK_Y + PICK_H, hover ? 0x90304A70 : 0xC0101B2E);
        g.outline(x, PICK_Y, w, PICK_H, hover ? GOLD : SLOT_EDGE);
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2f, PICK_Y + 3);
        g.pose().scale(0.7f, 0.7f);
        g.centeredText(font, Component.literal("‹ ").append(label).append(" ›"), 0, 0, TEXT);
        g.pose().popMatrix();
    }

    /**
     * Underscores become spaces and the first letter is upper-cased, so deep_sea reads Deep sea.
     */
    private static String pretty(String id) {
        String words = id.replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * The hit boxes and counts match extractPicks, so only chips that are drawn take clicks.
     */
    private boolean clickPicks(float mx, float my) {
        int types = typeCount();
        if (types > 1 && inside(mx, my, PICK_X0, PICK_Y, TYPE_W, PICK_H)) {
            // Each click advances one step and wraps: with three types, type 2 goes to 0, and an
            // out-of-range type counts as 0 first, so it goes to 1.
            type = ((type < types ? type : 0) + 1) % types;
            // The first PickC2S argument selects the chooser, 1 for type and 0 for hair, as in
            // choose.
            if (current != null) ClientPlayNetworking.send(new Reincarnation.PickC2S(1, type));
            click();
            return true;
        }
        int hairs = hairCount();
        if (hairs > 1 && inside(mx, my, hairChipX(), PICK_Y, HAIR_W, PICK_H)) {
            // Hair cycles the same way over hairCount, which is read again here because the type
            // click may have just changed it on an earlier frame.
            hair = ((hair < hairs ? hair : 0) + 1) % hairs;
            if (current != null) ClientPlayNetworking.send(new Reincarnation.PickC2S(0, hair));
            click();
            return true;
        }
        return false;
    }

    // === tabs =============================================================

    private void extractTabs(GuiGraphicsExtractor g, float mx, float my) {
        // Called only when current is set, which the fill colour of the active tab relies on.
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            int x = TAB_X0 + i * (TAB_W + 2);
            boolean on = tabs[i] == tab;
            boolean hover = inside(mx, my, x, TAB_Y, TAB_W, TAB_H);
            g.fill(x, TAB_Y, x + TAB_W, TAB_Y + TAB_H,
                    on ? ARGB.color(120, current.color) : hover ? 0x60304A70 : SLOT);
            g.outline(x, TAB_Y, TAB_W, TAB_H, on ? GOLD : SLOT_EDGE);
            g.pose().pushMatrix();
            g.pose().translate(x + TAB_W / 2f, TAB_Y + 4);
            g.pose().scale(0.8f, 0.8f);
            g.centeredText(font, Component.translatable("species.pelvanor_tempest.tab." + tabs[i].name().toLowerCase()),
                    0, 0, on ? TEXT : MUTED);
            g.pose().popMatrix();
            // A pulsing marker on the evolution tab when you can evolve.
            if (tabs[i] == Tab.EVOLUTION && canEvolve()) {
                // pulse runs from 0 to 1 at 5 radians per second, so the marker's alpha swings
                // between 120 and 255.
                float pulse = 0.5f + 0.5f * Mth.sin(seconds() * 5);
                g.text(font, "▲", x + TAB_W - 7, TAB_Y + 3,
                        ARGB.color((int) (120 + 135 * pulse), 0xF3CB55), true);
            }
        }
    }
    /**
     * Left edge of the first tab, read by tabCenter, extractTabs and mouseClicked.
     */
    private static final int TAB_X0 = 8;

    // === species grid =====================================================

    private static boolean inside(float mx, float my, int x, int y, int w, int h) {
        // A half-open box, with the right and bottom edges outside it, so neighbouring boxes never
        // both claim a point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Species sit four to a row in ordinal order: ordinal 6 is at column 2, row 1, so x 10 + 70 =
     * 80 and y 40 + 35 = 75. mouseClicked and keyPressed repeat this placement.
     */
    private @Nullable Species extractGrid(GuiGraphicsExtractor g, float mx, float my) {
        Species hovered = null;
        Species[] all = Species.values();
        // The selection ring's alpha pulses between 70 and 190 at 4 radians per second.
        float pulse = 0.5f + 0.5f * Mth.sin(seconds() * 4);
        for (int i = 0; i < all.length; i++) {
            Species s = all[i];
            int x = GRID_X + i % COLUMNS * CELL;
            int y = GRID_Y + i / COLUMNS * CELL;
            boolean hover = inside(mx, my, x, y, CELL - 3, CELL - 3);
            // Cells do not overlap, so at most one species is hovered.
            if (hover) hovered = s;
            boolean chosen = s == selected;
            g.fill(x, y, x + CELL - 3, y + CELL - 3,
                    chosen ? ARGB.color(110, s.color) : hover ? ARGB.color(60, s.color) : SLOT);
            speciesIcon(g, s, x, y, 0xFFFFFFFF);
            if (chosen) {
                // Two rings, so the selection stays visible on any art.
                g.outline(x - 1, y - 1, CELL - 1, CELL - 1, GOLD);
                g.outline(x - 2, y - 2, CELL + 1, CELL + 1,
                        ARGB.color((int) (70 + 120 * pulse), 0xF3CB55));
            } else {
                g.outline(x - 1, y - 1, CELL - 1, CELL - 1,
                        hover ? ARGB.opaque(s.color) : SLOT_EDGE);
            }
            // A star in the top-right corner marks your own species.
            if (s == current) {
                g.text(font, "★", x + CELL - 3 - 8, y + 1, GOLD, true);
            }
        }
        return hovered;
    }

    private static void speciesIcon(GuiGraphicsExtractor g, Species s, int x, int y, int tint) {
        // The ordinal picks the atlas cell: ordinal 7 reads column 2, row 1, at texture (64, 32).
        int i = s.ordinal();
        g.blit(RenderPipelines.GUI_TEXTURED, ICONS, x, y,
                (i % ICON_ATLAS_COLUMNS) * ICON, (i / ICON_ATLAS_COLUMNS) * ICON,
                ICON, ICON, ICON_ATLAS_W, ICON_ATLAS_H, tint);
    }

    // === information column =============================================

    private void extractInfo(GuiGraphicsExtractor g) {
        // Shown on the race tab outside the confirm step, for the selected species.
        Species s = selected;
        int x = INFO_X;
        int y = GRID_Y - 3;

        // The name, in the species colour.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(1.4f, 1.4f);
        // The same component is measured below to decide where the line name fits.
        Component title = formName(s, shownTier(s));
        g.text(font, title, 0, 0, ARGB.opaque(s.color), true);
        g.pose().popMatrix();
        // 14 units is about the height of the name at 1.4 scale.
        y += 14;
        // The line name beside the title, or under it when it does not fit.
        if (Evolution.namedApart(s, Evolution.form(s, shownTier(s)))) {
            Component label = Component.literal("· ").append(Evolution.lineName(s));
            // The label goes on the title's row when the title width at 1.4 plus 3 and the label
            // width at 0.7 fit in 152; otherwise it wraps under the title.
            float titleW = font.width(title) * 1.4f + 3;
            float labelW = font.width(label) * 0.7f;
            if (titleW + labelW <= INFO_W) {
                g.pose().pushMatrix();
                // y - 14 + 5 puts the label back on the title's row, 5 units below the title's
                // top.
                g.pose().translate(x + titleW, y - 14 + 5);
                g.pose().scale(0.7f, 0.7f);
                g.text(font, label, 0, 0, MUTED, true);
                g.pose().popMatrix();
            } else {
                // Wraps from 2 units above the next line and then adds 2 back.
                y = wrapped(g, Evolution.lineName(s), x, y - 2, MUTED, 0.7f) + 2;
            }
        }
        // The tagline and description keys are built from the species name key plus a suffix.
        y = wrapped(g, Component.translatable(s.nameKey() + ".tagline").withStyle(ChatFormatting.ITALIC),
                x, y, MUTED, 0.8f);
        y = wrapped(g, Component.translatable("species.pelvanor_tempest.screen.evolves", line(s)),
                x, y, 0xE0F3CB55, 0.7f);
        y += 3;
        y = wrapped(g, Component.translatable(s.nameKey() + ".desc"), x, y, TEXT, 0.8f);
        y += 5;

        // Stat bars from the species' attribute values.
        double hp = s.statValue(Attributes.MAX_HEALTH, 20);
        // statValue takes the attribute and a base value as its second argument; defense adds half
        // the toughness to the armour.
        double attack = s.statValue(Attributes.ATTACK_DAMAGE, 1);
        double speed = s.statValue(Attributes.MOVEMENT_SPEED, 0.1);
        double defense = s.statValue(Attributes.ARMOR, 0) + s.statValue(Attributes.ARMOR_TOUGHNESS, 0) / 2;
        // Health is hp / 32 of the bar, so 20 fills 0.625, and the label shows hearts, 20 / 2 = 10
        // ❤.
        y = stat(g, x, y, "health", (float) (hp / 32), fmt(hp / 2) + " ❤", s.color);
        // Attack uses (attack + 2) / 6.5, so 1 gives about 0.46, and the label is signed(1 - 1) =
        // ±0.
        y = stat(g, x, y, "attack", (float) ((attack + 2) / 6.5), signed(attack - 1), s.color);
        // Speed 0.1 gives 0.04 / 0.09 ≈ 0.44 of the bar and the label ±0%; 0.12 gives +20%.
        y = stat(g, x, y, "speed", (float) ((speed - 0.06) / 0.09),
                signed((speed / 0.1 - 1) * 100) + "%", s.color);
        // 2 armour and 2 toughness give defense 3, a bar of 4 / 6.5 ≈ 0.62 and the label +3.
        y = stat(g, x, y, "defense", (float) ((defense + 1) / 6.5), signed(defense), s.color);
        y += 4;

        // Plus lines first, then minus lines, each wrapped to the column.
        for (Component line : traits(s)) y = wrapped(g, line, x, y, TEXT, 0.8f);
    }

    /**
     * The skills of a species across its forms, drawn as a row under the preview.
     * {@code onlyTier < 0} shows them all; a tier shows only that form's. Returns the tooltip of
     * the hovered one.
     */
    private @Nullable List<FormattedCharSequence> extractSkillRow(GuiGraphicsExtractor g,
            Species s, int onlyTier, float mx, float my) {
        // skills and tiers are parallel lists, so each icon's tooltip can name the form it came
        // from.
        List<Skill> skills = new ArrayList<>();
        List<Integer> tiers = new ArrayList<>();
        for (int t = 0; t <= Evolution.maxTier(s); t++) {
            if (onlyTier >= 0 && t != onlyTier) continue;
            for (Skill skill : Evolution.form(s, t).skills()) {
                skills.add(skill);
                tiers.add(t);
            }
            // Magic sense is shown with the second form.
            if (onlyTier == 1) { skills.add(Skill.MAGIC_SENSE); tiers.add(1); }
            // Passives upgraded by this form are shown with it.
            if (onlyTier >= 0) {
                // Only in single-form mode: passives that this tier upgrades are added, each once,
                // skipping any already listed.
                for (Skill skill : Evolution.skills(s, t)) {
                    if (skill.passive && !skills.contains(skill)
                            && Evolution.passiveUpgrades(s, skill).contains(t)) {
                        skills.add(skill);
                        tiers.add(t);
                    }
                }
            }
        }
        int gap = 4;
        // Icons are at most 18 wide and shrink so the row fits the 148-unit strip; eight skills
        // give (148 - 28) / 8 = 15. An empty list still divides by 1.
        int size = Math.min(18, (PREVIEW_X1 - PREVIEW_X0 - gap * (skills.size() - 1)) / Math.max(1, skills.size()));
        // Eight icons of 15 with 4-unit gaps make 120 + 28 = 148, so x is centred on 228.
        int total = skills.size() * size + (skills.size() - 1) * gap;
        int x = (PREVIEW_X0 + PREVIEW_X1) / 2 - total / 2;
        // The row sits 5 under the floor line, at y 205.
        int y = FLOOR_Y + 5;
        List<FormattedCharSequence> tooltip = null;
        for (int i = 0; i < skills.size(); i++) {
            Skill skill = skills.get(i);
            int sx = x + i * (size + gap);
            boolean hover = inside(mx, my, sx, y, size, size);
            g.fill(sx - 1, y - 1, sx + size + 1, y + size + 1, 0xC00C1220);
            // The icon is inset one unit inside a one-unit frame.
            SkillHud.icon(g, skill, sx + 1, y + 1, size - 2, 0xFFFFFFFF);
            g.outline(sx - 1, y - 1, size + 2, size + 2,
                    hover ? GOLD : ARGB.opaque(ARGB.scaleRGB(skill.color, 0.7f)));
            // The tooltip names the form at the tier recorded with the skill.
            if (hover) tooltip = skillTooltip(skill, s, tiers.get(i));
        }
        return tooltip;
    }

    /** Name, kind, where it comes from, what it does and what it costs, for hovering over a skill. */
    private List<FormattedCharSequence> skillTooltip(Skill skill, @Nullable Species s, int tier) {
        // A passive's rank comes from Evolution.passiveTier at the given tier, with a tier below 0
        // treated as 0.
        List<FormattedCharSequence> lines = new ArrayList<>();
        // A passive wears the rank the species has grown it to.
        int passiveTier = skill.passive && s != null
                ? Evolution.passiveTier(s, Math.max(0, tier), skill) : 0;
        // The name and description keys come from Passives at that rank, so a passive shows the
        // name of the rank it has reached.
        lines.add(Component.translatable(Passives.nameKey(skill, passiveTier)).withColor(skill.color).getVisualOrderText());
        lines.add(Component.translatable(skill.kind.nameKey()).withColor(skill.kind.color).getVisualOrderText());
        if (s != null) {
            lines.add(Component.translatable("skill.pelvanor_tempest.from_form", formName(s, tier))
                    .withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        // The description is wrapped at 200 pixels.
        lines.addAll(font.split(Component.translatable(Passives.descKey(skill, passiveTier))
                .withStyle(ChatFormatting.WHITE), 200));
        // Passives get the hint line in place of the cost line.
        if (skill.passive) lines.add(Component.translatable("skill.pelvanor_tempest.passive_hint")
                .withStyle(ChatFormatting.GOLD).getVisualOrderText());
        else lines.add(costLine(skill).getVisualOrderText());
        Component mastery = masteryLine(skill);
        if (mastery != null) lines.addAll(font.split(mastery, 200));
        return lines;
    }

    /** Cost and cooldown, the cooldown already shortened by mastery. */
    private static Component costLine(Skill skill) {
        // The cooldown is in ticks, shortened by the mastery multiplier and then shown in seconds:
        // 100 ticks at a multiplier of 0.8 reads 4.
        double cooldown = skill.cooldown
                * Mastery.cooldown(Mastery.rank(Minecraft.getInstance().player, skill));
        return Component.translatable("skill.pelvanor_tempest.cost",
                skill.cost, fmt(cooldown / 20)).withStyle(ChatFormatting.AQUA);
    }

    /** Passive mastery: the rank and the uses toward the next one; null if the skill is unknown. */
    private static @Nullable Component passiveMasteryLine(Skill skill) {
        // Returns null for a skill the player does not know, so no mastery line is drawn.
        LocalPlayer player = Minecraft.getInstance().player;
        if (!Skills.knows(player, skill)) return null;
        int rank = Mastery.rank(player, skill);
        int uses = Passives.uses(player, skill);
        // USE_RANKS holds the use count needed for each next rank; once the rank reaches its
        // length there is no next one and the max line shows. Rank 0 prints - in place of a
        // numeral.
        int next = rank < Passives.USE_RANKS.length ? Passives.USE_RANKS[rank] : -1;
        return next < 0
                ? Component.translatable("skill.pelvanor_tempest.passive_mastery.max",
                        Mastery.numeral(rank)).withStyle(ChatFormatting.GOLD)
                : Component.translatable("skill.pelvanor_tempest.passive_mastery",
                        rank > 0 ? Mastery.numeral(rank) : "-", uses, next)
                        .withStyle(ChatFormatting.GOLD);
    }

    /** The mastery rank and its bonuses; null before the first rank or if the skill is unknown. */
    private static @Nullable Component masteryLine(Skill skill) {
        // The rank is checked before whether the skill is known, and either failing gives null.
        LocalPlayer player = Minecraft.getInstance().player;
        int rank = Mastery.rank(player, skill);
        if (rank <= 0 || !Skills.knows(player, skill)) return null;
        // Each multiplier becomes a whole percent: damage 1.15 shows 15, and a cooldown of 0.9
        // shows 10.
        return Component.translatable("skill.pelvanor_tempest.mastery",
                Mastery.numeral(rank),
                Math.round((Mastery.damage(rank) - 1) * 100),
                Math.round((Mastery.support(rank) - 1) * 100),
                Math.round((1 - Mastery.cooldown(rank)) * 100))
                .withStyle(ChatFormatting.GOLD);
    }

    /** The species' plus lines, then its minus lines, as many as the language has. */
    private List<Component> traits(Species s) {
        // Reads numbered keys from 1 upward until the first one missing, so a gap in the numbering
        // ends the list there.
        List<Component> lines = new ArrayList<>();
        Language language = Language.getInstance();
        for (int i = 1; language.has(s.nameKey() + ".plus." + i); i++) {
            lines.add(Component.literal("+ ").withColor(0x86E89A).append(Component.translatable(
                    s.nameKey() + ".plus." + i).withColor(0xD8F5DE)));
        }
        for (int i = 1; language.has(s.nameKey() + ".minus." + i); i++) {
            // Minus lines use the U+2212 minus character, as signed does.
            lines.add(Component.literal("− ").withColor(0xFF8A80).append(Component.translatable(
                    s.nameKey() + ".minus." + i).withColor(0xFFD6D2)));
        }
        return lines;
    }

    /** Word-wraps text to the information column at a scale; returns the y below it. */
    private int wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int color, float scale) {
        // Wraps to INFO_W, the width of the information column.
        return wrapped(g, text, x, y, color, scale, INFO_W);
    }

    /** Word-wraps at any width. */
    private int wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int color, float scale, int width) {
        // Lines are split at width / scale so that they fill width once scaled, and each line is
        // 10 units before scaling. The return adds the scaled height: three lines at 0.75 add
        // round(22.5) = 23.
        List<FormattedCharSequence> lines = font.split(text, (int) (width / scale));
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), 0, i * 10, color, true);
        }
        g.pose().popMatrix();
        return y + Math.round(lines.size() * 10 * scale);
    }

    /**
     * The label is drawn at 0.8 scale, and the value at scaled x 150, which is 120 canvas units
     * right of x; the bar sits between them, from x + 44 to x + 114.
     */
    private int stat(GuiGraphicsExtractor g, int x, int y, String key, float fraction, String value, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.8f, 0.8f);
        g.text(font, Component.translatable("species.pelvanor_tempest.stat." + key), 0, 0, MUTED, true);
        g.text(font, value, 150, 0, TEXT, true);
        g.pose().popMatrix();

        // The bar is never empty and never overflows.
        int bx = x + 44;
        int bw = 70;
        // Clamped to 0.05 to 1, so the shortest bar is round(70 * 0.05) = 4 units.
        int filled = Math.round(bw * Mth.clamp(fraction, 0.05f, 1));
        g.fill(bx, y + 2, bx + bw, y + 6, 0xFF18243A);
        g.fillGradient(bx, y + 2, bx + filled, y + 6, ARGB.opaque(color), ARGB.opaque(ARGB.scaleRGB(color, 0.6f)));
        g.outline(bx - 1, y + 1, bw + 2, 6, 0xFF2C3E5C);
        // Each stat row is 10 units tall.
        return y + 10;
    }

    /**
     * Within 0.05 of a whole number it prints that number with no decimals, otherwise one decimal:
     * 10.02 gives 10 and 7.5 gives 7.5. String.format follows the default locale, so the decimal
     * mark can vary.
     */
    private static String fmt(double v) {
        return Math.abs(v - Math.round(v)) < 0.05 ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
    }

    private static String signed(double v) {
        // Near zero it prints ±0; otherwise a sign, with the U+2212 minus rather than a hyphen,
        // followed by fmt of the magnitude.
        return Math.abs(v) < 0.05 ? "±0" : (v > 0 ? "+" : "−") + fmt(Math.abs(v));
    }

    // === skills ===========================================================

    /** Everything you could put on a slot: what you know, and what your species brings. */
    private List<Skill> skillList() {
        // Known skills come first in their own order, then the species' skills from
        // Evolution.skills at tier 4 that are not known yet; passives are removed so they appear
        // only in the passive row.
        List<Skill> all = new ArrayList<>(Skills.known(minecraft.player));
        if (current != null) {
            for (Skill skill : Evolution.skills(current, 4)) {
                if (!all.contains(skill)) all.add(skill);
            }
        }
        // Passives have their own row.
        all.removeIf(skill -> skill.passive);
        return all;
    }

    /** The passives you know or your species brings. */
    private List<Skill> passiveList() {
        // Built the same way as skillList but keeps only passives, so between the two lists every
        // skill lands in one place.
        List<Skill> all = new ArrayList<>(Skills.known(minecraft.player));
        if (current != null) {
            for (Skill skill : Evolution.skills(current, 4)) {
                if (!all.contains(skill)) all.add(skill);
            }
        }
        all.removeIf(skill -> !skill.passive);
        return all;
    }

    /** How many slots the passive row has. */
    private static int passiveSlots() {
        // The passive row always has five slots.
        return 5;
    }

    private @Nullable List<FormattedCharSequence> extractPassiveRow(GuiGraphicsExtractor g, float mx, float my) {
        List<Skill> all = passiveList();
        if (all.isEmpty()) return null;
        // The row sits at y 217, under the grid; its label takes the first 34 units, and the slots
        // start at x 46 with a 19 pitch.
        int y = 217;
        int x0 = GRID_X;
        wrapped(g, Component.translatable("skill.pelvanor_tempest.screen.passives"),
                x0, y + 4, MUTED, 0.65f, 34);
        List<FormattedCharSequence> tooltip = null;
        int fit = passiveSlots();
        // When they do not all fit, the last slot shows how many more there are.
        int shown = all.size() > fit ? fit - 1 : all.size();
        // With 7 passives and 5 slots, four icons show and the fifth slot prints +3.
        for (int i = 0; i < shown; i++) {
            Skill skill = all.get(i);
            int sx = x0 + 36 + i * 19;
            boolean hover = inside(mx, my, sx, y, 16, 16);
            boolean chosen = skill == selectedSkill;
            boolean known = knows(skill);
            g.fill(sx, y, sx + 16, y + 16,
                    chosen ? ARGB.color(110, skill.color) : hover ? ARGB.color(60, skill.color) : SLOT);
            if (known) SkillHud.icon(g, skill, sx, y, 16, 0xFFFFFFFF);
            else SkillHud.dimmedIcon(g, skill, sx, y, 16);
            g.outline(sx - 1, y - 1, 18, 18,
                    chosen ? GOLD : hover ? ARGB.opaque(skill.color) : SLOT_EDGE);
            // A lit pip in the corner of a known passive.
            if (known) g.fill(sx + 16 - 3, y + 16 - 3, sx + 16 - 1, y + 16 - 1, ARGB.opaque(skill.color));
            // The hover tooltip gives only the player's name for the passive; details show after
            // selecting it.
            if (hover) tooltip = List.of(Component.translatable(
                    Passives.nameKey(minecraft.player, skill)).withColor(skill.color).getVisualOrderText());
        }
        // The overflow count sits in the slot right after the last icon shown.
        if (shown < all.size()) {
            int sx = x0 + 36 + shown * 19;
            g.centeredText(font, "+" + (all.size() - shown), sx + 8, y + 4, MUTED);
        }
        return tooltip;
    }

    /**
     * Visible rows of the skill grid; scrolling moves by whole rows of four.
     */
    private static final int GRID_ROWS = 5;

    private boolean knows(Skill skill) {
        return Skills.knows(minecraft.player, skill);
    }

    /** How many rows the skill grid can scroll. */
    private int maxScroll() {
        // Ceiling division by four: 23 skills make 6 rows, which leaves one row of scroll.
        int rows = (skillList().size() + COLUMNS - 1) / COLUMNS;
        return Math.max(0, rows - GRID_ROWS);
    }

    private @Nullable List<FormattedCharSequence> extractSkillGrid(GuiGraphicsExtractor g, float mx, float my) {
        List<Skill> all = skillList();
        // Clamped every frame because the list can shrink while the screen is open.
        skillScroll = Mth.clamp(skillScroll, 0, maxScroll());
        Skills.Loadout loadout = Skills.loadout(minecraft.player);
        List<FormattedCharSequence> tooltip = null;
        // Only the indices of the visible rows are drawn: with scroll 1, skills 4 to 23.
        for (int i = skillScroll * COLUMNS; i < Math.min(all.size(), (skillScroll + GRID_ROWS) * COLUMNS); i++) {
            Skill skill = all.get(i);
            int row = i / COLUMNS - skillScroll;
            int x = GRID_X + i % COLUMNS * CELL;
            int y = GRID_Y + row * CELL;
            boolean hover = inside(mx, my, x, y, CELL - 3, CELL - 3);
            boolean chosen = skill == selectedSkill;
            boolean known = knows(skill);
            g.fill(x, y, x + CELL - 3, y + CELL - 3,
                    chosen ? ARGB.color(110, skill.color) : hover ? ARGB.color(60, skill.color) : SLOT);
            if (known) SkillHud.icon(g, skill, x, y, CELL - 3, 0xFFFFFFFF);
            else SkillHud.dimmedIcon(g, skill, x, y, CELL - 3);
            // The skill you do not own shows a lock.
            if (!known) lock(g, x + CELL - 3 - 10, y + CELL - 3 - 11);
            g.outline(x - 1, y - 1, CELL - 1, CELL - 1,
                    chosen ? GOLD : hover ? ARGB.opaque(skill.color) : SLOT_EDGE);
            // The key of the slot the skill is on.
            int slot = loadout.slots().indexOf(skill.id);
            // A badge appears only for the eight slot positions.
            if (slot >= 0 && slot < 8) keyBadge(g, slot, x + 1, y + 1);
            if (hover) tooltip = List.of(Component.translatable(
                    Passives.nameKey(minecraft.player, skill)).withColor(skill.color).getVisualOrderText());
        }
        // Scroll bar.
        if (maxScroll() > 0) {
            // The track is 5 * 35 - 3 = 172 tall, and the bar is sized by visible rows over all
            // rows: 172 * 5 / 6 = 143 for one row of scroll, never under 12.
            int trackH = GRID_ROWS * CELL - 3;
            int barH = Math.max(12, trackH * GRID_ROWS / (GRID_ROWS + maxScroll()));
            // At full scroll the bar touches the track's bottom: 40 + 29 * 1 / 1 = 69, and 69 +
            // 143 = 212.
            int barY = GRID_Y + (trackH - barH) * skillScroll / maxScroll();
            // Drawn at x 150, just right of the fourth column, whose boxes end at 147.
            g.fill(GRID_X + 140, GRID_Y, GRID_X + 142, GRID_Y + trackH, 0x60304A70);
            g.fill(GRID_X + 140, barY, GRID_X + 142, barY + barH, 0xFF6A8FC0);
        }
        return tooltip;
    }

    /** A small padlock for skills not known yet. */
    private static void lock(GuiGraphicsExtractor g, int x, int y) {
        // The body, its lighter face, the shackle outline above and a dark keyhole, each drawn
        // over the last.
        g.fill(x, y + 4, x + 8, y + 10, 0xFFC9A64A);
        g.fill(x + 1, y + 5, x + 7, y + 9, 0xFFE6C766);
        g.outline(x + 1, y, 6, 6, 0xFFC9A64A);
        g.fill(x + 3, y + 6, x + 5, y + 8, 0xFF5A4410);
    }

    /** A small key label in the corner of a slot: gold for the first bar, the bar colour for the second. */
    private void keyBadge(GuiGraphicsExtractor g, int slot, int x, int y) {
        // Slots below 4 belong to the first bar; the badge is 3 units wider than its key text.
        String key = SkillClient.keyLabel(slot);
        int color = slot < 4 ? GOLD : BAR2;
        int w = font.width(key) + 3;
        g.fill(x, y, x + w, y + 9, slot < 4 ? 0xE0201608 : 0xE0140C24);
        g.outline(x, y, w, 9, color);
        g.text(font, key, x + 2, y + 1, color, false);
    }

    /** The selected skill's details, then the slot boxes; returns the tooltip of a hovered box. */
    private @Nullable List<FormattedCharSequence> extractSkillInfo(GuiGraphicsExtractor g, float mx, float my) {
        // With no selected skill the details are skipped and only the slot boxes and bar labels
        // draw.
        Skill skill = selectedSkill;
        int x = INFO_X;
        int y = GRID_Y - 3;
        if (skill != null) {
            g.fill(x, y, x + 34, y + 34, 0xC00C1220);
            if (knows(skill)) SkillHud.icon(g, skill, x + 1, y + 1, 32, 0xFFFFFFFF);
            else SkillHud.dimmedIcon(g, skill, x + 1, y + 1, 32);
            g.outline(x, y, 34, 34, ARGB.opaque(skill.color));
            g.pose().pushMatrix();
            g.pose().translate(x + 40, y + 3);
            g.pose().scale(1.15f, 1.15f);
            g.text(font, Component.translatable(Passives.nameKey(minecraft.player, skill)), 0, 0,
                    ARGB.opaque(skill.color), true);
            g.pose().popMatrix();
            wrapped(g, Component.translatable(skill.kind.nameKey()), x + 40, y + 16,
                    ARGB.opaque(skill.kind.color), 0.75f, 112);
            // The header takes 34 units for the icon plus a 4-unit gap.
            y += 38;
            // Only active skills have a cost.
            if (!skill.passive) y = wrapped(g, costLine(skill), x, y, TEXT, 0.75f);
            // Passives show their use-based mastery and active skills their bonus line.
            Component mastery = skill.passive ? passiveMasteryLine(skill) : masteryLine(skill);
            if (mastery != null) y = wrapped(g, mastery, x, y, GOLD, 0.75f);
            if (skill.channel) {
                y = wrapped(g, Component.translatable("skill.pelvanor_tempest.channel_hint"),
                        x, y, GOLD, 0.75f);
            }
            if (skill.passive) {
                y = wrapped(g, Component.translatable("skill.pelvanor_tempest.passive_hint"),
                        x, y, GOLD, 0.75f);
            }
            y += 2;
            y = wrapped(g, Component.translatable(Passives.descKey(minecraft.player, skill)),
                    x, y, TEXT, 0.75f);
            // The forms that upgrade this passive, except those already reached.
            if (skill.passive && current != null) {
                // Uses the live tier rather than currentTier.
                int now = Evolution.tier(minecraft.player);
                for (int form : Evolution.passiveUpgrades(current, skill)) {
                    // Forms already reached are skipped only when the passive is known; an unknown
                    // passive still lists them.
                    if (form <= now && knows(skill)) continue;
                    int tierThen = Evolution.passiveTier(current, form, skill);
                    y = wrapped(g, Component.translatable("skill.pelvanor_tempest.passive_upgrade",
                            Component.translatable(Passives.nameKey(skill, tierThen)),
                            formName(current, form)), x, y + 1, MUTED, 0.7f);
                }
            }
            // An unknown skill names the form that brings it.
            if (!knows(skill) && current != null) {
                // Only the first form whose own skill list holds the skill is named; y is not
                // advanced afterwards because nothing follows it in the column.
                for (int t = 0; t <= Evolution.maxTier(current); t++) {
                    if (Evolution.form(current, t).skills().contains(skill)) {
                        y += 2;
                        wrapped(g, Component.translatable("skill.pelvanor_tempest.locked",
                                formName(current, t)), x, y, MINUS, 0.75f);
                        break;
                    }
                }
            }
        }

        // Keys: two rows, four wide; the first bar on top, the second below it.
        wrapped(g, Component.translatable("skill.pelvanor_tempest.screen.keys"), x, KEYS_Y - 11, MUTED, 0.75f);
        // The loadout is read again here, as in extractSkillGrid, so both show the same slots.
        Skills.Loadout loadout = Skills.loadout(minecraft.player);
        List<FormattedCharSequence> tooltip = null;
        // Slots 0 to 3 are the first bar on top and 4 to 7 the second below; the second bar's
        // boxes get their own fill and edge.
        for (int i = 0; i < 8; i++) {
            int bx = keyBoxX(i);
            int by = keyBoxY(i);
            boolean second = i >= COLUMNS;
            boolean hover = inside(mx, my, bx, by, KEY_BOX, KEY_BOX);
            // Skill.byId gives null for an empty slot, which leaves the box empty and without a
            // tooltip.
            Skill in = Skill.byId(loadout.slot(i));
            g.fill(bx, by, bx + KEY_BOX, by + KEY_BOX,
                    hover ? 0x80304A70 : second ? 0xC01C1030 : 0xC00C1220);
            if (in != null) SkillHud.icon(g, in, bx + 3, by + 3, KEY_BOX - 6, 0xFFFFFFFF);
            g.outline(bx, by, KEY_BOX, KEY_BOX,
                    hover ? GOLD : in != null ? ARGB.opaque(ARGB.scaleRGB(in.color, 0.8f))
                            : second ? 0xFF4A3A6A : SLOT_EDGE);
            g.pose().pushMatrix();
            g.pose().translate(bx + KEY_BOX / 2f, by + KEY_BOX + 2);
            g.pose().scale(0.75f, 0.75f);
            g.centeredText(font, SkillClient.keyLabel(i), 0, 0, second ? BAR2 : GOLD);
            g.pose().popMatrix();
            // The slot tooltip uses the plain name key, unlike the grid, which names through
            // Passives.
            if (hover && in != null) tooltip = List.of(Component.translatable(in.nameKey())
                    .withColor(in.color).getVisualOrderText());
        }

        // Which bar is active right now, and the key held for the second.
        int tagX = x + 112;
        // A bar above 0 means the second bar is live; the live bar's label is coloured and the
        // other one muted. The labels sit at x 422, right of the fourth box, which ends at 416.
        boolean holding = SkillClient.bar() > 0;
        wrapped(g, Component.translatable("skill.pelvanor_tempest.screen.bar", 1),
                tagX, KEYS_Y + 3, holding ? MUTED : GOLD, 0.65f, 40);
        int row2 = KEYS_Y + KEY_ROW + 3;
        row2 = wrapped(g, Component.translatable("skill.pelvanor_tempest.screen.bar", 2),
                tagX, row2, holding ? BAR2 : MUTED, 0.65f, 40);
        wrapped(g, Component.translatable("skill.pelvanor_tempest.screen.bar_hold",
                SkillClient.barKeyName()), tagX, row2, holding ? BAR2 : MUTED, 0.6f, 40);
        return tooltip;
    }

    /**
     * An empty id clears the slot. Nothing changes here; the badges and boxes follow whatever
     * Skills.loadout returns on later frames.
     */
    private void assign(int slot, @Nullable Skill skill) {
        ClientPlayNetworking.send(new Skills.AssignC2S(slot, skill == null ? "" : skill.id));
        click();
    }

    // === evolution forms ================================================

    private static final int FORM_X = GRID_X;

    /**
     * One row per tier, from formY, each formStep - 8 tall, with an 8-unit gap for the arrow to
     * the next form.
     */
    private void extractForms(GuiGraphicsExtractor g, float mx, float my) {
        if (current == null) return;
        int ep = Evolution.ep(minecraft.player);
        int last = Evolution.maxTier(current);
        // Rows under 44 tall use compact text spacing.
        int h = formStep() - 8;
        boolean compact = h < 44;
        // The icon shrinks to fit short rows.
        float icon = Math.min(1, (h - 6) / (float) ICON);
        // With four forms, h is 36, the icon scales to 30 / 32, and the text starts at 16 + 30 + 6
        // = 52.
        int textX = 16 + Math.round(ICON * icon) + 6;

        for (int t = 0; t <= last; t++) {
            int x = FORM_X;
            int y = formY(t);
            // Compares with currentTier, the tier when the screen opened.
            boolean reached = t <= currentTier;
            boolean now = t == currentTier;
            boolean chosen = t == selectedForm;
            boolean hover = inside(mx, my, x, y, FORM_W, h);

            g.fill(x, y, x + FORM_W, y + h,
                    now ? ARGB.color(90, current.color) : hover ? 0x60304A70 : reached ? SLOT : 0x90080C16);
            g.outline(x, y, FORM_W, h, chosen ? GOLD : reached ? ARGB.opaque(ARGB.scaleRGB(current.color, 0.8f)) : SLOT_EDGE);

            g.pose().pushMatrix();
            g.pose().translate(x + 6, y + (h - ICON * icon) / 2f);
            g.pose().scale(icon, icon);
            speciesIcon(g, current, 0, 0, reached ? 0xFFFFFFFF : 0xFF566076);
            g.pose().popMatrix();

            g.text(font, formName(current, t), textX, y + (compact ? 3 : 9),
                    reached ? ARGB.opaque(current.color) : MUTED, true);
            Component sub;
            int color;
            if (now) {
                sub = Component.translatable("evolution.pelvanor_tempest.form.current");
                color = GOLD;
            } else if (reached) {
                sub = Component.translatable("evolution.pelvanor_tempest.form.reached");
                color = PLUS;
            } else {
                sub = Component.translatable("evolution.pelvanor_tempest.form.needs",
                        EpScale.format(Evolution.epRequired(current, t)));
                // The requirement turns green once your EP already covers it.
                color = ep >= Evolution.epRequired(current, t) ? PLUS : MUTED;
            }
            wrapped(g, sub, textX, y + (compact ? 14 : 21), color, 0.75f, FORM_W - (textX - x) - 4);
            // The form number, when the row is tall enough.
            if (h >= 34) {
                wrapped(g, Component.translatable("evolution.pelvanor_tempest.form.number", t + 1),
                        textX, y + (compact ? 24 : 33), MUTED, 0.65f, FORM_W - (textX - x) - 4);
            }

            // An arrow down to the next form.
            if (t < last) g.centeredText(font, "▼", x + FORM_W / 2, y + h + 1,
                    reached && t + 1 <= currentTier ? GOLD : SLOT_EDGE);
        }
    }

    /** Row height: the forms share the column, at most 58 each. */
    private int formStep() {
        // With no species, the 58 default keeps formY well defined.
        return current == null ? 58 : Math.min(58, FORMS_SPACE / (Evolution.maxTier(current) + 1));
    }

    /**
     * Shared by drawing and mouseClicked, so the row boxes line up with their hits.
     */
    private int formY(int tier) { return GRID_Y + 2 + tier * formStep(); }

    /**
     * Builds first → second → … across every tier with the gendered form names.
     */
    private Component line(Species s) {
        MutableComponent out = Component.empty();
        for (int t = 0; t <= Evolution.maxTier(s); t++) {
            if (t > 0) out.append(" → ");
            out.append(formName(s, t));
        }
        return out;
    }

    /** Details of the selected form, then your EP toward the next one. */
    private void extractFormInfo(GuiGraphicsExtractor g) {
        if (current == null) return;
        // Shows whichever row is selected, which need not be the tier you have reached.
        int t = selectedForm;
        int x = INFO_X;
        int y = GRID_Y - 3;

        Evolution.Form form = Evolution.form(current, t);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(1.35f, 1.35f);
        g.text(font, Evolution.formName(form, gender), 0, 0, ARGB.opaque(current.color), true);
        g.pose().popMatrix();
        y += 14;
        y = wrapped(g, Component.translatable("evolution.pelvanor_tempest.form.of", t + 1,
                Evolution.maxTier(current) + 1), x, y, MUTED, 0.75f);
        y += 3;
        // The first form gets an intro line; later forms list their description and then their
        // bonuses over the form before, so bonuses is never asked for tier 0.
        if (t == 0) {
            y = wrapped(g, Component.translatable("evolution.pelvanor_tempest.form.first",
                    Evolution.formName(form, gender)), x, y, TEXT, 0.8f);
            // A form named apart from its line gets its own description.
            if (Evolution.namedApart(current, form)) {
                y += 3;
                y = wrapped(g, Component.translatable(form.descKey(gender)), x, y, TEXT, 0.75f);
            }
        } else {
            y = wrapped(g, Component.translatable(form.descKey(gender)), x, y, TEXT, 0.75f);
            y += 3;
            for (Component line : bonuses(current, t)) y = wrapped(g, line, x, y, TEXT, 0.75f);
        }

        int ep = Evolution.ep(minecraft.player);
        // The EP target is the next tier, or the last tier when it is already reached.
        int need = Evolution.epRequired(current, Math.min(Evolution.maxTier(current), currentTier + 1));
        int barY = 196;
        MutableComponent rank = EpScale.rank(ep).label();
        // The million suffix is appended when EpScale.million holds for the EP.
        if (EpScale.million(ep)) rank = rank.append(" · ")
                .append(Component.translatable("ep.pelvanor_tempest.million"));
        wrapped(g, rank, x, barY - 20, GOLD, 0.75f);
        if (currentTier < Evolution.maxTier(current)) {
            wrapped(g, Component.translatable("evolution.pelvanor_tempest.ep",
                    EpScale.format(ep), EpScale.format(need)), x, barY - 10, 0xFF9FE4FF, 0.75f);
            int bw = INFO_W - 4;
            // The progress is clamped to 0 to 1 before scaling the 148-wide bar.
            int filled = Math.round(bw * (float) Mth.clamp(EpScale.progress(current, currentTier, ep), 0.0, 1.0));
            g.fill(x, barY, x + bw, barY + 5, 0xFF18243A);
            // The gradient is skipped when nothing is filled.
            if (filled > 0) g.fillGradient(x, barY, x + filled, barY + 5, 0xFF8FF0FF, 0xFF7A5CFF);
            g.outline(x - 1, barY - 1, bw + 2, 7, 0xFF2C3E5C);
        } else {
            wrapped(g, Component.translatable("evolution.pelvanor_tempest.maxed", EpScale.format(ep)),
                    x, barY - 6, GOLD, 0.75f);
        }
    }

    /** The bonus lines of a form over the one before it. */
    private List<Component> bonuses(Species s, int t) {
        // Each trait maps its attribute to a bonus key and value, and traits with any other
        // attribute are skipped. Health is halved into hearts, and speed, mining and attack speed
        // are multiplied by 100, so 0.1 speed reads 10.
        List<Component> lines = new ArrayList<>();
        Evolution.Form form = Evolution.form(s, t);
        Evolution.Form before = Evolution.form(s, t - 1);
        for (Species.Trait trait : form.traits()) {
            double v = trait.amount();
            String key = null;
            String value = fmt(Math.abs(v));
            // Fall damage counts only at -1 or below, as fall immunity, and burning time picks its
            // key by sign.
            if (trait.attribute() == Attributes.MAX_HEALTH) { key = "health"; value = fmt(v / 2); }
            else if (trait.attribute() == Attributes.ATTACK_DAMAGE) key = "attack";
            else if (trait.attribute() == Attributes.ARMOR) key = "armor";
            else if (trait.attribute() == Attributes.ARMOR_TOUGHNESS) key = "toughness";
            else if (trait.attribute() == Attributes.MOVEMENT_SPEED) { key = "speed"; value = fmt(v * 100); }
            else if (trait.attribute() == Attributes.BLOCK_BREAK_SPEED) { key = "mining"; value = fmt(v * 100); }
            else if (trait.attribute() == Attributes.LUCK) key = "luck";
            else if (trait.attribute() == Attributes.ATTACK_KNOCKBACK) key = "knockback";
            else if (trait.attribute() == Attributes.BURNING_TIME)
                key = v < 0 ? "fire_less" : "fire_more";
            else if (trait.attribute() == Attributes.ATTACK_SPEED) { key = "attack_speed"; value = fmt(v * 100); }
            else if (trait.attribute() == Attributes.FALL_DAMAGE_MULTIPLIER && v <= -1) key = "fall_immune";
            else if (trait.attribute() == Attributes.SCALE) {
                // Scale compares this form's scale with the one before and shows the new value.
                key = form.scale() > before.scale() ? "bigger" : "smaller";
                value = fmt(form.scale());
            }
            if (key != null) lines.add(plus(Component.translatable(
                    "evolution.pelvanor_tempest.bonus." + key, value)));
        }
        // Flight is compared with the form before.
        float fly = Evolution.flySpeed(s, t);
        // Gaining flight adds the flight line, and flying faster than before adds the speed line;
        // neither is added otherwise.
        float flyBefore = Evolution.flySpeed(s, t - 1);
        boolean flies = Evolution.flies(s, t);
        boolean flewBefore = Evolution.flies(s, t - 1);
        if (flies && !flewBefore) lines.add(plus(Component.translatable(
                "evolution.pelvanor_tempest.bonus.flight")));
        else if (flies && fly > flyBefore) lines.add(plus(Component.translatable(
                "evolution.pelvanor_tempest.bonus.flight_speed")));
        // Perks gained; flight is covered above.
        for (Species.Perk perk : form.gains()) {
            // Flight perks are skipped because the flight comparison above already covers them.
            if (perk == Species.Perk.FLIGHT) continue;
            lines.add(plus(Component.translatable("evolution.pelvanor_tempest.bonus.gains",
                    perkName(perk))));
        }
        // Perks the form leaves behind.
        for (Species.Perk perk : form.loses()) {
            // Lost perks are listed as overcome, still under the plus mark.
            lines.add(plus(Component.translatable("evolution.pelvanor_tempest.bonus.overcomes",
                    perkName(perk))));
        }
        // Every later form ends with the magicules line.
        lines.add(plus(Component.translatable("evolution.pelvanor_tempest.bonus.magicules")));
        return lines;
    }

    private static Component perkName(Species.Perk perk) {
        // The key uses the perk's enum name in lower case.
        return Component.translatable("species.pelvanor_tempest.perk." + perk.name().toLowerCase());
    }

    private static MutableComponent plus(Component text) {
        // A green plus mark before text recoloured to a pale green.
        return Component.literal("+ ").withColor(0x86E89A)
                .append(text.copy().withColor(0xD8F5DE));
    }

    // === body preview ====================================================

    /** Renders the player as the previewed species and form, then resets the preview. */
    private void extractPreview(GuiGraphicsExtractor g, float a) {
        // Not drawn without a player or on the intro.
        LocalPlayer player = minecraft.player;
        if (player == null || step == Step.INTRO) return;
        Species species = previewSpecies();
        int tier = previewTier();
        // The preview settings apply only while the render state is built, and the finally clears
        // them even if createRenderState throws, so later renders of the player do not pick them
        // up.
        SpeciesClient.setPreview(species, tier, gender, look, type, hair);
        EntityRenderState state;
        try {
            state = minecraft.getEntityRenderDispatcher().getRenderer(player).createRenderState(player, a);
        } finally {
            SpeciesClient.setPreview(null, 0, null, 0, 0, 0);
        }
        // Strip what does not belong in a menu: the shadow, the outline, the name tag, and the
        // flinch of being hurt.
        state.shadowPieces.clear();
        // Outline, name tag and the hurt overlay below are cleared so only the body shows.
        state.outlineColor = 0;
        state.nameTag = null;
        if (state instanceof LivingEntityRenderState living) {
            // The body faces the viewer at 180 degrees, plus the drag, plus a sway of up to 28
            // degrees at 0.6 radians per second.
            living.bodyRot = 180f + drag + 28 * Mth.sin(seconds() * 0.6f);
            living.yRot = 0;
            living.xRot = 0;
            living.walkAnimationPos = 0;
            living.walkAnimationSpeed = 0;
            // ageInTicks follows the clock at 20 per second, so idle animations keep running.
            living.ageInTicks = seconds() * 20;
            living.deathTime = 0;
            living.hasRedOverlay = false;
            // Undo the entity's scale; the preview sizes the body itself.
            living.boundingBoxWidth /= living.scale;
            // Dividing the box by the old scale before setting scale to 1 keeps the two
            // consistent.
            living.boundingBoxHeight /= living.scale;
            living.scale = 1;
            if (living instanceof HumanoidRenderState humanoid) {
                humanoid.isCrouching = false;
                humanoid.isFallFlying = false;
                humanoid.isVisuallySwimming = false;
                humanoid.swimAmount = 0;
            }
            if (living instanceof AvatarRenderState avatar) {
                avatar.capeFlap = 0;
                avatar.capeLean = 0;
                avatar.capeLean2 = 0;
            }
            // Show the slime at rest.
            var data = (FabricRenderState) living;
            // Rebuilt only when the state carries slime data.
            SlimeClient.Info slime = data.getData(SlimeClient.INFO_KEY);
            if (slime != null) {
                // The rebuilt info keeps the slime, blink, tier and age fields, copies in the body
                // rotation and sets the other fields to fixed values.
                data.setData(SlimeClient.INFO_KEY, new SlimeClient.Info(slime.slime(), 1, 0, 1,
                        -1, slime.blink(), living.bodyRot, slime.tier(), 0, slime.age()));
            }
        }
        // The body is drawn 58 units per unit of previewScale, times ui for screen pixels.
        float size = 58 * previewScale(species, tier) * ui;
        // The area the body is drawn in.
        int x0 = left + Math.round(PREVIEW_X0 * ui);
        int x1 = left + Math.round(PREVIEW_X1 * ui);
        int y0 = top + Math.round(PREVIEW_Y0 * ui);
        int y1 = top + Math.round(PREVIEW_Y1 * ui);
        // Moves the feet down onto the floor circle.
        float centerY = 130f;
        // The point 130 in canvas units is moved to the floor at 200, a drop of 70 units, which is
        // converted into model units by dividing by size.
        Vector3f translation = new Vector3f(0, (FLOOR_Y - centerY) * ui / size, 0);
        // Upright, tilted slightly toward the viewer.
        Quaternionf tilt = new Quaternionf().rotateX(-8f * Mth.DEG_TO_RAD);
        // The rotation about Z by π flips the model upright for GUI drawing, and the 8-degree tilt
        // is applied after it.
        Quaternionf rotation = new Quaternionf().rotateZ(Mth.PI).mul(tilt);
        g.entity(state, size, translation, rotation, tilt, x0, y0, x1, y1);
    }

    /** How large each kind of body is drawn in the preview. */
    private static float previewScale(Species species, int tier) {
        // Humanoids run 0.62 + 0.38 × scale, capped at scale 1.7, so scale 1 gives 1.0 and scale 2
        // gives 1.266; wolves are 0.95 at scale 1; slimes ignore scale.
        float scale = Evolution.scale(species, tier);
        return switch (species.body) {
            case HUMANOID -> 0.62f + 0.38f * Math.min(scale, 1.7f);
            case WOLF -> 0.95f * (0.82f + 0.18f * scale);
            case SLIME -> 1.8f;
        };
    }

    // === input ============================================================

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts the click into canvas units, the same mapping as in extractRenderState.
        float mx = (float) ((event.x() - left) / ui);
        float my = (float) ((event.y() - top) / ui);
        // The intro has only its Continue button.
        if (step == Step.INTRO) return super.mouseClicked(event, doubleClick);
        if (step == Step.CONFIRM) {
            // The body turns here too.
            if (super.mouseClicked(event, doubleClick)) return true;
            // On the confirm step the buttons take the click first, and the only other action is a
            // drag on the preview.
            if (leftButton(event) && inside(mx, my, PREVIEW_X0, PREVIEW_Y0, PREVIEW_X1 - PREVIEW_X0, 160)) {
                dragging = true;
                return true;
            }
            return false;
        }
        // The swatches sit inside the preview strip, so they are asked before a click becomes a turn.
        if (leftButton(event) && clickGender(mx, my)) return true;
        // The gender, swatch and chip hits come before the tabs, the grid and the drag test,
        // because the choosers sit inside the preview strip.
        if (leftButton(event) && clickLook(mx, my)) return true;
        if (leftButton(event) && clickPicks(mx, my)) return true;
        // The tab hit boxes repeat the formula used in extractTabs.
        if (current != null && leftButton(event)) {
            Tab[] tabs = Tab.values();
            for (int i = 0; i < tabs.length; i++) {
                if (inside(mx, my, TAB_X0 + i * (TAB_W + 2), TAB_Y, TAB_W, TAB_H)) {
                    if (tabs[i] != tab) { setTab(tabs[i]); click(); }
                    return true;
                }
            }
        }
        // Tab content hits; a miss falls through to the drag test and then to super.
        switch (tab) {
            case RACE -> {
                if (leftButton(event)) {
                    Species[] all = Species.values();
                    for (int i = 0; i < all.length; i++) {
                        if (inside(mx, my, GRID_X + i % COLUMNS * CELL, GRID_Y + i / COLUMNS * CELL, CELL - 3, CELL - 3)) {
                            select(all[i]);
                            return true;
                        }
                    }
                }
            }
            case EVOLUTION -> {
                // The row boxes are formStep - 8 tall, the same as drawn.
                for (int t = 0; t <= Evolution.maxTier(current); t++) {
                    if (inside(mx, my, FORM_X, formY(t), FORM_W, formStep() - 8)) {
                        if (t != selectedForm) {
                            selectedForm = t;
                            drag = 0;
                            click();
                        }
                        return true;
                    }
                }
            }
            case SKILLS -> {
                List<Skill> all = skillList();
                // Grid hits repeat the draw loop's visible range and placement.
                for (int i = skillScroll * COLUMNS; i < Math.min(all.size(), (skillScroll + GRID_ROWS) * COLUMNS); i++) {
                    int row = i / COLUMNS - skillScroll;
                    if (inside(mx, my, GRID_X + i % COLUMNS * CELL, GRID_Y + row * CELL, CELL - 3, CELL - 3)) {
                        selectedSkill = all.get(i);
                        click();
                        return true;
                    }
                }
                List<Skill> passives = passiveList();
                // The same count as extractPassiveRow, so the +N cell can never be selected.
                int shownPassives = passives.size() > passiveSlots() ? passiveSlots() - 1 : passives.size();
                for (int i = 0; i < shownPassives; i++) {
                    if (inside(mx, my, GRID_X + 36 + i * 19, 217, 16, 16)) {
                        selectedSkill = passives.get(i);
                        click();
                        return true;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if (inside(mx, my, keyBoxX(i), keyBoxY(i), KEY_BOX, KEY_BOX)) {
                        // Right-click clears a slot; left-click assigns the selected skill only if
                        // it is known and slottable. A click on a box is consumed either way.
                        if (event.button() == 1) assign(i, null);
                        else if (leftButton(event) && selectedSkill != null
                                && knows(selectedSkill) && selectedSkill.slottable()) {
                            assign(i, selectedSkill);
                        }
                        return true;
                    }
                }
            }
        }
        // A drag on the preview turns the body.
        if (leftButton(event) && inside(mx, my, PREVIEW_X0, PREVIEW_Y0, PREVIEW_X1 - PREVIEW_X0, 160)) {
            // A drag started here turns the body until mouseReleased clears dragging.
            dragging = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls the skill grid.
        if (tab == Tab.SKILLS && scrollY != 0) {
            // Each notch moves one row, and scrolling up lowers the index; the result is clamped
            // to 0 to maxScroll.
            skillScroll = Mth.clamp(skillScroll - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // dx is in screen pixels; dividing by ui turns the body 2 degrees per canvas unit at any
        // window size.
        if (dragging) { drag += (float) dx * 2 / ui; return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on any release, whichever button it was.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Confirming moves on from the intro; Escape steps back from the confirmation.
        if (step == Step.INTRO && (event.isConfirmation() || event.key() == InputConstants.KEY_SPACE)) {
            // Enter, or Space, moves from the intro to the pick step.
            setStep(Step.PICK);
            return true;
        }
        // Escape on the confirm step goes back to picking instead of closing the screen.
        if (step == Step.CONFIRM && event.isEscape()) {
            setStep(Step.PICK);
            return true;
        }
        if (tab == Tab.RACE && step == Step.PICK) {
            int i = selected.ordinal();
            int count = Species.values().length;
            // Arrows move one ordinal, or four for a row; left from ordinal 4 reaches 3 at the end
            // of the previous row. Moves out of range are swallowed without a change.
            int next = event.isLeft() ? i - 1 : event.isRight() ? i + 1
                    : event.isUp() ? i - COLUMNS : event.isDown() ? i + COLUMNS : Integer.MIN_VALUE;
            if (next != Integer.MIN_VALUE) {
                if (next >= 0 && next < count) select(Species.values()[next]);
                return true;
            }
        }
        // The chosen skill can be slotted without reaching for the mouse.
        if (tab == Tab.SKILLS && selectedSkill != null && knows(selectedSkill)
                && selectedSkill.slottable()) {
            // The four skill keys fill the live bar: bar 1 with key 2 gives slot 1 * 4 + 2 = 6.
            for (int i = 0; i < 4; i++) {
                if (SkillClient.KEYS[i].matches(event)) {
                    assign(SkillClient.bar() * 4 + i, selectedSkill);
                    return true;
                }
            }
            // Eight keys in a row map straight to the eight slots.
            for (int i = 0; i < 8; i++) {
                // The number keys 1 to 8 map to slots 0 to 7 whichever bar is live.
                if (event.key() == InputConstants.KEY_1 + i) {
                    assign(i, selectedSkill);
                    return true;
                }
            }
        }
        // The menu key closes the screen again.
        if (current != null && SpeciesClient.MENU.matches(event)) {
            // The menu key closes the screen only when a species exists, so a player still
            // choosing cannot leave this way.
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
}
