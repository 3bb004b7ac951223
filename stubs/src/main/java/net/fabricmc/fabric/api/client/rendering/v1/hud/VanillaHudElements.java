/** Stand-in for Fabric API's VanillaHudElements: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import net.minecraft.resources.Identifier;

/** The ids of the game's own HUD elements, in drawing order ({@link #ALL}). */
public final class VanillaHudElements {
    private VanillaHudElements() {
    }

    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier ARMOR_BAR = id("armor_bar");
    public static final Identifier HEALTH_BAR = id("health_bar");
    public static final Identifier FOOD_BAR = id("food_bar");
    public static final Identifier AIR_BAR = id("air_bar");
    public static final Identifier MOUNT_HEALTH = id("mount_health");
    public static final Identifier INFO_BAR = id("info_bar");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier HELD_ITEM_TOOLTIP = id("held_item_tooltip");
    public static final Identifier MOB_EFFECTS = id("mob_effects");
    public static final Identifier BOSS_BAR = id("boss_bar");
    public static final Identifier SCOREBOARD = id("scoreboard");
    public static final Identifier OVERLAY_MESSAGE = id("overlay_message");
    public static final Identifier TITLE_AND_SUBTITLE = id("title_and_subtitle");
    public static final Identifier CHAT = id("chat");
    public static final Identifier PLAYER_LIST = id("player_list");

    static final List<Identifier> ALL = List.of(CROSSHAIR, HOTBAR, ARMOR_BAR, HEALTH_BAR, FOOD_BAR, AIR_BAR, MOUNT_HEALTH,
            INFO_BAR, EXPERIENCE_LEVEL, HELD_ITEM_TOOLTIP, MOB_EFFECTS, BOSS_BAR, SCOREBOARD, OVERLAY_MESSAGE,
            TITLE_AND_SUBTITLE, CHAT, PLAYER_LIST);

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
