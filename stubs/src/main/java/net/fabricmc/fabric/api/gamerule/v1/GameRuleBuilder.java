/** Stand-in for Fabric API's GameRuleBuilder: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.gamerule.v1;

public class GameRuleBuilder {
}
