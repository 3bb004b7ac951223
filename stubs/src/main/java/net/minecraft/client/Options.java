/** Stand-in for Minecraft's Options: only what this mod uses; not the real library. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client's options: the key mappings (GLFW numbering, mouse 0 = left, 1 = right) and the option values the mod reads. */
public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger(Options.class);
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("inventory"));
    private static final KeyMapping.Category MISC = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("misc"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, MOVEMENT);
    public final KeyMapping keyShift = new ToggleKeyMapping("key.sneak", 340, MOVEMENT, () -> false);
    public final KeyMapping keySprint = new ToggleKeyMapping("key.sprint", 341, MOVEMENT, () -> false);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, MISC);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, MISC);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, MISC);
    public final KeyMapping keySaveHotbarActivator = new KeyMapping("key.saveToolbarActivator", 67, MISC);
    public final KeyMapping keyLoadHotbarActivator = new KeyMapping("key.loadToolbarActivator", 88, MISC);
    public final KeyMapping keyQuickActions = new KeyMapping("key.quickActions", 71, MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping: the game's, then those the mods register. */
    public KeyMapping[] keyMappings;

    public boolean skipMultiplayerWarning;
    public boolean pauseOnLostFocus = true;
    public String languageCode = "en_us";

    private final OptionInstance<Boolean> hideSplashTexts = new OptionInstance<>("options.hideSplashTexts", false);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>("options.darknessEffectScale", 1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("options.hideLightningFlashes", false);
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>("options.improvedTransparency", false);
    private final OptionInstance<GraphicsPreset> graphicsPreset = new OptionInstance<>("options.graphics", GraphicsPreset.FANCY);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    /**
     * Unlike Minecraft, whose Options constructor loads options.txt itself, this stub only sets
     * the file path and gathers the key mappings, so bindings keep their default keys until load()
     * is called.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, INVENTORY);
        this.optionsFile = new File(gameDirectory, "options.txt");
        refreshKeyMappings();
    }

    /** Takes in the key mappings created since (the mods' registered ones). */
    public void refreshKeyMappings() {
        List<KeyMapping> all = KeyMapping.all();
        this.keyMappings = all.toArray(new KeyMapping[0]);
    }

    public OptionInstance<Boolean> hideSplashTexts() { return hideSplashTexts; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<GraphicsPreset> graphicsPreset() { return graphicsPreset; }
    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }
    public OptionInstance<Integer> fov() { return fov; }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    public void setSoundCategoryVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    /** Writes {@code options.txt} in the game folder: each key binding as a {@code key_<mapping>:<key>} line. */
    public void save() {
        // Unlike Minecraft, which also writes a version line and every option value, this stub
        // writes only the key bindings, so volumes, camera type and the OptionInstance values set
        // here are never saved.
        StringBuilder out = new StringBuilder();
        for (KeyMapping key : keyMappings) out.append("key_").append(key.getName()).append(':').append(key.saveString()).append('\n');
        try {
            Files.writeString(optionsFile.toPath(), out);
        } catch (IOException e) {
            LOGGER.error("Failed to save options: {}", e.toString());
        }
    }

    /**
     * Reads {@code options.txt} ({@code name:value} lines, brought up to date by {@link #dataFix}) into the key
     * bindings it names; with no file, every binding stays as it is.
     */
    public void load() {
        if (!optionsFile.isFile()) return;
        try {
            CompoundTag options = new CompoundTag();
            for (String line : Files.readAllLines(optionsFile.toPath())) {
                int colon = line.indexOf(':');
                if (colon > 0) options.putString(line.substring(0, colon), line.substring(colon + 1));
            }
            options = dataFix(options);
            // Only key bindings are applied; other lines from the file are parsed into the tag but
            // ignored, whereas Minecraft also reads its other option values back from them.
            for (KeyMapping key : keyMappings) {
                options.getString("key_" + key.getName()).ifPresent(name -> key.setKey(savedKey(name)));
            }
            KeyMapping.resetMapping();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load options: {}", e.toString());
        }
    }

    /** A key by its saved name: {@code key.mouse.<button>}, else {@code key.keyboard.<code>}. */
    private static InputConstants.Key savedKey(String name) {
        InputConstants.Type type = name.startsWith("key.mouse.") ? InputConstants.Type.MOUSE : InputConstants.Type.KEYSYM;
        return type.getOrCreate(Integer.parseInt(name.substring(name.lastIndexOf('.') + 1)));
    }

    public File getFile() { return optionsFile; }

    /** Brings an older options tag up to date; this stand-in has no older format. */
    public CompoundTag dataFix(CompoundTag options) {
        return options;
    }
}
