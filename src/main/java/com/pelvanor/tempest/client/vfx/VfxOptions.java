/*
 * Holds the client's option values as public static fields with their defaults and keeps them in a
 * pretty-printed JSON file in the Fabric config directory. register loads that file, then
 * registers a key whose presses, checked at the end of every client tick, open a cloth-config
 * screen. Each screen entry starts from the current value of a field here or in TitleScene,
 * ColourFades or Minimap, writes it back through its save consumer, and the saving runnable then
 * calls save to write everything out. load only overwrites a value whose key is present, so a
 * missing key leaves that option at its default.
 */
package com.pelvanor.tempest.client.vfx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.map.Minimap;
import com.pelvanor.tempest.client.skill.EpSightHud;
import com.pelvanor.tempest.client.title.scene.TitleScene;
import com.pelvanor.tempest.client.world.ColourFades;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The client options: a {@link KeyMapping} that opens a cloth-config screen over
 * them, and their loading from and saving to the client config file.
 */
public final class VfxOptions {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads; load and save both use this same path.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("pelvanor_tempest-client.json");

    /** whether skill close-ups are shown */
    public static boolean closeUps = true;

    /** whether the bar key toggles the second bar rather than being held */
    public static boolean barToggle = false;

    /** whether the EP HUD is shown */
    public static boolean epHud = false;

    /** whether Creature Info's sight is drawn */
    public static boolean epSight = true;

    /** the Creature Info sight's own parts, each switchable on its own */
    public static boolean epName = true;
    public static boolean epThreat = true;
    public static boolean epRank = true;
    public static boolean epPanel = true;

    /** how far the sight reaches, in blocks, from 4 to 16 */
    public static int epRange = 16;

    /** Creature Info's aim-only part; off by default */
    public static boolean epAimOnly = false;

    /**
     * Off by default; it is shown on the Creature Info page and stored under the key hold_aura.
     */
    public static boolean holdAura = false;

    /**
     * Bound to the unknown key code, so the key does nothing until the player assigns it in the
     * game's controls.
     */
    public static final KeyMapping KEY = new KeyMapping("key.pelvanor_tempest.options",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SlimeClient.CATEGORY);

    private VfxOptions() {
    }

    static void register() {
        // Loading comes before the key is registered, so values are already read from disk before
        // any screen built by the tick handler can show them.
        load();
        KeyMappingHelper.registerKeyMapping(KEY);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The while loop drains every click queued since the last tick; when a screen is
            // already open, the clicks are still consumed, so they are dropped rather than opening
            // the options later.
            while (KEY.consumeClick())
                if (mc.gui.screen() == null) mc.gui.setScreen(screen(null));
        });
    }

    /** the options screen, built rather than opened, returning to {@code parent} */
    public static Screen screen(@Nullable Screen parent) {
        // A null parent means closing the options returns to no screen at all.
        return screen(parent, false);
    }

    /** the same screen, optionally brought up on the Controls page first */
    public static Screen screen(@Nullable Screen parent, boolean onControls) {
        // Maps the flag onto the page id, for example true becomes "controls" and false becomes no
        // first page.
        return screen(parent, onControls ? "controls" : null);
    }

    /** the same screen, brought up on the Creature Info page first */
    public static Screen creatureInfoScreen(@Nullable Screen parent) {
        return screen(parent, "creature_info");
    }

    /** the screen, or just one of its pages, brought up first */
    private static Screen screen(@Nullable Screen parent, @Nullable String firstTab) {
        ConfigBuilder builder = ConfigBuilder.create().setParentScreen(parent)
                .setTitle(Component.translatable("options.pelvanor_tempest.title"));
        // Creating the named category before the others puts that page first; the later
        // getOrCreateCategory call with the same key then fills that category rather than adding a
        // second one, so "creature_info" puts Creature Info ahead of Visuals and World.
        if (firstTab != null) builder.getOrCreateCategory(Component.translatable(
                "options.pelvanor_tempest." + firstTab));
        ConfigCategory visuals = builder.getOrCreateCategory(
                Component.translatable("options.pelvanor_tempest.visuals"));
        ConfigEntryBuilder entries = builder.entryBuilder();
        // Each entry starts from the field's current value, offers the listed default for reset,
        // and changes the field only through its save consumer.
        visuals.addEntry(entries.startBooleanToggle(
                        Component.translatable("options.pelvanor_tempest.close_ups"), closeUps)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("options.pelvanor_tempest.close_ups.tooltip"))
                .setSaveConsumer(v -> closeUps = v)
                .build());
        // Enum names are lowercased with Locale.ROOT so the translation key is the same in every
        // locale; AUTO becomes "options.pelvanor_tempest.title_scene.auto".
        visuals.addEntry(entries.startEnumSelector(
                        Component.translatable("options.pelvanor_tempest.title_scene"),
                        TitleScene.Mode.class, TitleScene.mode)
                .setDefaultValue(TitleScene.Mode.AUTO)
                .setEnumNameProvider(e -> Component.translatable(
                        "options.pelvanor_tempest.title_scene." + e.name().toLowerCase(Locale.ROOT)))
                .setTooltip(Component.translatable("options.pelvanor_tempest.title_scene.tooltip"))
                .setSaveConsumer(v -> TitleScene.mode = v)
                .build());
        visuals.addEntry(entries.startBooleanToggle(
                        Component.translatable("options.pelvanor_tempest.ep_hud"), epHud)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("options.pelvanor_tempest.ep_hud.tooltip"))
                .setSaveConsumer(v -> epHud = v)
                .build());

        ConfigCategory world = builder.getOrCreateCategory(
                Component.translatable("options.pelvanor_tempest.world"));
        // Saves through ColourFades.setRadius, whereas load assigns ColourFades.radius directly.
        world.addEntry(entries.startEnumSelector(
                        Component.translatable("options.pelvanor_tempest.colour_fade"),
                        ColourFades.Radius.class, ColourFades.radius)
                .setDefaultValue(ColourFades.Radius.NORMAL)
                .setEnumNameProvider(e -> Component.translatable(
                        "options.pelvanor_tempest.colour_fade." + e.name().toLowerCase(Locale.ROOT)))
                .setTooltip(Component.translatable("options.pelvanor_tempest.colour_fade.tooltip"))
                .setSaveConsumer(ColourFades::setRadius)
                .build());
        world.addEntry(entries.startBooleanToggle(
                        Component.translatable("options.pelvanor_tempest.minimap"), Minimap.enabled)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("options.pelvanor_tempest.minimap.tooltip"))
                .setSaveConsumer(v -> Minimap.enabled = v)
                .build());

        ConfigCategory info = builder.getOrCreateCategory(
                Component.translatable("options.pelvanor_tempest.creature_info"));
        info.addEntry(entries.startBooleanToggle(
                        Component.translatable("options.pelvanor_tempest.ep_sight"), epSight)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("options.pelvanor_tempest.ep_sight.tooltip"))
                .setSaveConsumer(v -> epSight = v)
                .build());
        // These four parts and ep_aim_only below share one builder, which picks their defaults
        // from the id.
        info.addEntry(part(entries, "ep_name", epName, v -> epName = v));
        info.addEntry(part(entries, "ep_threat", epThreat, v -> epThreat = v));
        info.addEntry(part(entries, "ep_rank", epRank, v -> epRank = v));
        info.addEntry(part(entries, "ep_panel", epPanel, v -> epPanel = v));
        // The slider's 4 to 16 bounds match the clamp that load applies; the text getter passes
        // the value into the translation, so 12 is shown through "ep_range.blocks" with 12 as its
        // argument.
        info.addEntry(entries.startIntSlider(
                        Component.translatable("options.pelvanor_tempest.ep_range"), epRange, 4, 16)
                .setDefaultValue(16)
                .setTextGetter(v -> Component.translatable(
                        "options.pelvanor_tempest.ep_range.blocks", v))
                .setTooltip(Component.translatable("options.pelvanor_tempest.ep_range.tooltip"))
                .setSaveConsumer(v -> epRange = v)
                .build());
        info.addEntry(part(entries, "ep_aim_only", epAimOnly, v -> epAimOnly = v));
        info.addEntry(entries.startBooleanToggle(
                        Component.translatable("options.pelvanor_tempest.hold_aura"), holdAura)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("options.pelvanor_tempest.hold_aura.tooltip"))
                .setSaveConsumer(v -> holdAura = v)
                .build());

        ConfigCategory controls = builder.getOrCreateCategory(
                Component.translatable("options.pelvanor_tempest.controls"));
        // The yes/no labels are replaced by toggle and hold texts, since true here means the bar
        // key toggles.
        controls.addEntry(entries.startBooleanToggle(
                        Component.translatable("options.pelvanor_tempest.bar_toggle"), barToggle)
                .setDefaultValue(false)
                .setYesNoTextSupplier(on -> Component.translatable(on
                        ? "options.pelvanor_tempest.bar_toggle.toggle"
                        : "options.pelvanor_tempest.bar_toggle.hold"))
                .setTooltip(Component.translatable("options.pelvanor_tempest.bar_toggle.tooltip"))
                .setSaveConsumer(v -> barToggle = v)
                .build());
        // Once the screen is saved, every option is written to the file through save.
        builder.setSavingRunnable(VfxOptions::save);
        return builder.build();
    }

    /** one switchable part of Creature Info */
    private static AbstractConfigListEntry<Boolean> part(ConfigEntryBuilder entries, String id,
                                                         boolean value, Consumer<Boolean> save) {
        return entries.startBooleanToggle(Component.translatable("options.pelvanor_tempest." + id), value)
                .setDefaultValue(!id.equals("ep_aim_only"))
                .setTooltip(Component.translatable("options.pelvanor_tempest." + id + ".tooltip"))
                .setSaveConsumer(save)
                .build();
    }

    static void load() {
        // Without a file every option keeps its default; nothing is written until save runs.
        if (!Files.isRegularFile(FILE)) return;
        try (Reader r = Files.newBufferedReader(FILE)) {
            // Gson returns null for an empty file, which is why every check below also tests o for
            // null.
            JsonObject o = GSON.fromJson(r, JsonObject.class);
            if (o != null && o.has("skill_close_ups"))
                closeUps = o.get("skill_close_ups").getAsBoolean();
            if (o != null && o.has("minimap"))
                Minimap.enabled = o.get("minimap").getAsBoolean();
            if (o != null && o.has("second_bar_toggle"))
                barToggle = o.get("second_bar_toggle").getAsBoolean();
            if (o != null && o.has("ep_hud"))
                epHud = o.get("ep_hud").getAsBoolean();
            if (o != null && o.has("ep_sight"))
                epSight = o.get("ep_sight").getAsBoolean();
            if (o != null && o.has("hold_aura"))
                holdAura = o.get("hold_aura").getAsBoolean();
            if (o != null && o.has("ep_name"))
                epName = o.get("ep_name").getAsBoolean();
            if (o != null && o.has("ep_threat"))
                epThreat = o.get("ep_threat").getAsBoolean();
            if (o != null && o.has("ep_rank"))
                epRank = o.get("ep_rank").getAsBoolean();
            if (o != null && o.has("ep_panel"))
                epPanel = o.get("ep_panel").getAsBoolean();
            if (o != null && o.has("ep_aim_only"))
                epAimOnly = o.get("ep_aim_only").getAsBoolean();
            // Out-of-range values are pulled back into the slider's range, so 30 becomes 16 and 0
            // becomes 4.
            if (o != null && o.has("ep_range"))
                epRange = Math.clamp(o.get("ep_range").getAsInt(), 4, 16);
            // Matched without regard to case, so "auto" and "AUTO" both select AUTO; a name that
            // matches no constant leaves the mode unchanged.
            if (o != null && o.has("title_scene"))
                for (TitleScene.Mode m : TitleScene.Mode.values())
                    if (m.name().equalsIgnoreCase(o.get("title_scene").getAsString()))
                        TitleScene.mode = m;
            if (o != null && o.has("colour_fade"))
                for (ColourFades.Radius fade : ColourFades.Radius.values())
                    if (fade.name().equalsIgnoreCase(o.get("colour_fade").getAsString()))
                        ColourFades.radius = fade;
        } catch (Exception e) {
            // A malformed file or a value of the wrong type stops reading at that key: options
            // read before it keep their new values and later ones keep their defaults, and only a
            // warning is logged.
            LOGGER.warn("Couldn't read {}: {}", FILE, e.toString());
        }
    }

    public static void save() {
        // Builds the whole object from the current values on every call, so the file always holds
        // the full set of keys that load reads.
        JsonObject o = new JsonObject();
        o.addProperty("skill_close_ups", closeUps);
        o.addProperty("second_bar_toggle", barToggle);
        o.addProperty("ep_hud", epHud);
        o.addProperty("ep_sight", epSight);
        o.addProperty("hold_aura", holdAura);
        o.addProperty("ep_name", epName);
        o.addProperty("ep_threat", epThreat);
        o.addProperty("ep_rank", epRank);
        o.addProperty("ep_panel", epPanel);
        o.addProperty("ep_range", epRange);
        o.addProperty("ep_aim_only", epAimOnly);
        // Called while the object is being built, before any write, so it runs even when writing
        // the file fails.
        EpSightHud.sendAura();
        o.addProperty("minimap", Minimap.enabled);
        // Stored lowercased; load reads enum names back without regard to case.
        o.addProperty("colour_fade", ColourFades.radius.name().toLowerCase(Locale.ROOT));
        o.addProperty("title_scene", TitleScene.mode.name().toLowerCase(Locale.ROOT));
        // Opening the writer replaces any existing file content; a failure is only logged, and the
        // in-memory values stay as they are.
        try (Writer w = Files.newBufferedWriter(FILE)) {
            GSON.toJson(o, w);
        } catch (Exception e) {
            LOGGER.warn("Couldn't write {}: {}", FILE, e.toString());
        }
    }
}
