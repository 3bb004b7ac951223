/** Stand-in for Minecraft's GameRuleCategory: only what this mod uses; not the real library. */
package net.minecraft.world.level.gamerules;

import net.minecraft.resources.Identifier;

/** A group game rules are listed under. */
public record GameRuleCategory(Identifier id) {
    public static final GameRuleCategory MISC = new GameRuleCategory(Identifier.withDefaultNamespace("misc"));
    public static final GameRuleCategory SPAWNING = new GameRuleCategory(Identifier.withDefaultNamespace("spawning"));
    public static final GameRuleCategory MOBS = new GameRuleCategory(Identifier.withDefaultNamespace("mobs"));
    public static final GameRuleCategory DROPS = new GameRuleCategory(Identifier.withDefaultNamespace("drops"));

    public static GameRuleCategory register(Identifier id) {
        return new GameRuleCategory(id);
    }
}
