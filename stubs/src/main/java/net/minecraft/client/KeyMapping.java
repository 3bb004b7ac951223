/** Stand-in for Minecraft's KeyMapping: only what this mod uses; not the real library. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding: its key, whether it is held, and the clicks not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    /** The mapping registered under a name, or null. */
    public static KeyMapping get(String name) {
        synchronized (ALL) { return ALL.get(name); }
    }

    /** Every mapping created so far, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) { return new ArrayList<>(ALL.values()); }
    }

    /** A press of a key: one click on every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : bound(key)) m.clickCount++;
    }

    /** A key going down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setKeyDown(key.getValue(), down);
        for (KeyMapping m : bound(key)) m.setDown(down);
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) { return new ArrayList<>(MAP.getOrDefault(key, List.of())); }
    }

    public static void releaseAll() {
        for (KeyMapping m : all()) m.release();
    }

    /** Rebuilds the key-to-mapping lookup after keys were changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }

    /** One click plus held, as a key press does; used by the start's {@code key} input. */
    public void press() {
        clickCount++;
        isDown = true;
    }

    public void release() {
        isDown = false;
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDefault() { return key.equals(defaultKey); }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public String saveString() { return key.getName(); }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        public static Category register(Identifier id) {
            Category c = new Category(id);
            synchronized (CATEGORIES) { CATEGORIES.add(c); }
            return c;
        }
    }
}
