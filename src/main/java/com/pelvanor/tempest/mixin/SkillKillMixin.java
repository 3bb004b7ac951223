package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.SkillDamageSource;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Skill kills fade away instead of showing the usual death effect. In
 *  {@code tickDeath} the entity event 60 is broadcast; when the last damage
 *  came from a skill or from a summoned entity, a soul-fade VFX is sent in
 *  its place, while ordinary deaths keep the stock event. */
@Mixin(LivingEntity.class)
public class SkillKillMixin {
    @Redirect(method = "tickDeath", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;broadcastEntityEvent(Lnet/minecraft/world/entity/Entity;B)V"))
    private void tempest$fade(Level level, Entity entity, byte event) {
        LivingEntity self = (LivingEntity) (Object) this;
        DamageSource last = self.getLastDamageSource();
        // A kill by a summoned entity counts through the entity credited with the damage; a null
        // source or null entity counts as ordinary.
        boolean ours = last != null && (last instanceof SkillDamageSource
                || (last.getEntity() != null && Summons.isSummoned(last.getEntity())));
        // Only event 60 is swapped; any other event from tickDeath is broadcast as usual, and the
        // fade is sent only from a server level.
        if (event == 60 && ours && level instanceof ServerLevel server)
            Vfx.at(server, Vfx.Kind.SOUL_FADE, self.position().add(0, self.getBbHeight() / 2, 0))
                    .size(self.getBbHeight()).life(24).send();
        else level.broadcastEntityEvent(entity, event);
    }
}
