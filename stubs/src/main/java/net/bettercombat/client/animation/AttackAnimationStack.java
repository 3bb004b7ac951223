/** Stand-in for Better Combat's AttackAnimationStack: only what this mod uses; not the real library. */
package net.bettercombat.client.animation;

public class AttackAnimationStack {
}
