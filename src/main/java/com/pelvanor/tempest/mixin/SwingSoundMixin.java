/*
 * Hooks the return of LivingEntity.swing so the server plays the katana slash sound for non-player
 * swingers.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes katana slashes audible: when a non-player entity swings a katana,
 * the server plays the slash sound at its position.
 */
@Mixin(LivingEntity.class)
public class SwingSoundMixin {

	@Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/component/SwingAnimation;Z)Z",
			at = @At("RETURN"))
	private void tempest$slashSound(InteractionHand hand, SwingAnimation anim, boolean sync,
			CallbackInfoReturnable<Boolean> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Failed swings, players and the client side all return early, so the server plays the
		// sound once for everyone nearby.
		if (!cir.getReturnValue() || self instanceof Player || self.level().isClientSide()) return;
		if (!KatanaSwing.isKatana(self.getItemInHand(hand))) return;
		// Pitch is uniform in [0.9, 1.15); for example, nextFloat 0.4 gives 0.9 + 0.1 = 1.0.
		float pitch = 0.9F + self.getRandom().nextFloat() * 0.25F;
		// A null player argument means no nearby listener is excluded from hearing the sound.
		self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
				PelvanorTempest.SOUND_SLASH, SoundSource.PLAYERS, 1.0F, pitch);
	}
}
