package com.pelvanor.tempest;

import com.pelvanor.tempest.skill.Partner;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jspecify.annotations.Nullable;

/**
 * Migrates persisted entity data saved under the old "disintegration" ids
 * (attachments, entity tags, attribute modifiers) to the current ones.
 */
public final class LegacyIds {
	public static final String OLD_NAMESPACE = "disintegration";

	private static final Map<String, String> RENAMED_PATHS = Map.of(
			"disintegration_staff", "moonlight",
			"albert", "death_paladin",
			"archdragon", "archdragon_fire",
			"archdragon_spawn_egg", "archdragon_fire_spawn_egg");
	/**
	 * Only tags with this prefix whose remainder starts with a RENAMED_TAGS entry are renamed.
	 * Example: "disintegration_summon" becomes "tempest_summon".
	 */
	private static final String OLD_TAG = "disintegration_";
	private static final String NEW_TAG = "tempest_";
	private static final List<String> RENAMED_TAGS = List.of("partner", "ore_sense", "summon", "owner:");

	/** An attachment under its old identifier and its current type. */
	private record Moved<A>(AttachmentType<A> old, AttachmentType<A> current) {
		void migrate(Entity entity) {
			A value = entity.removeAttached(old);
			// The old value is always removed. If the current attachment already exists, it wins
			// and the old value is dropped.
			if (value != null && !entity.hasAttached(current)) entity.setAttached(current, value);
		}
	}

	/** Filled in {@link #register()}. */
	private static List<Moved<?>> attachments = List.of();

	private static List<Moved<?>> legacyAttachments() {
		return List.of(moved(Reincarnation.ATTACHMENT), moved(Reincarnation.GENDER), moved(Evolution.TIER),
				moved(Evolution.EP), moved(Evolution.LINES), moved(Skills.LOADOUT), moved(Skills.MAGICULES),
				moved(SlimeForm.ATTACHMENT), moved(Partner.ATTACHMENT));
	}

	private LegacyIds() {}

	/** Registers the old-namespace twin of an attachment, persisted with the current type's codec. */
	private static <A> Moved<A> moved(AttachmentType<A> current) {
		// The old id keeps the current path, and the codec is shared, so saved old data decodes as
		// the current type.
		Identifier old = Identifier.fromNamespaceAndPath(OLD_NAMESPACE, current.identifier().getPath());
		return new Moved<>(AttachmentRegistry.create(old, builder -> builder.persistent(current.persistenceCodec())), current);
	}

	/** The current id for an old-named one; {@code null} when the id needs no renaming. */
	public static @Nullable Identifier current(@Nullable Identifier id) {
		// In the old namespace every path moves to pelvanor_tempest, renamed if listed:
		// disintegration:albert becomes pelvanor_tempest:death_paladin. In pelvanor_tempest only
		// listed paths change, and any other namespace gives null.
		if (id == null) return null;
		String namespace = id.getNamespace();
		if (namespace.equals(OLD_NAMESPACE)) {
			return Identifier.fromNamespaceAndPath("pelvanor_tempest",
					RENAMED_PATHS.getOrDefault(id.getPath(), id.getPath()));
		}
		if (!namespace.equals("pelvanor_tempest")) return null;
		String renamed = RENAMED_PATHS.get(id.getPath());
		return renamed == null ? null : Identifier.fromNamespaceAndPath("pelvanor_tempest", renamed);
	}

	public static <T> ResourceKey<T> current(ResourceKey<T> key) {
		Identifier id = current(key.identifier());
		// Returns the same key when nothing needs renaming.
		return id == null ? key : ResourceKey.create(key.registryKey(), id);
	}

	/** Migrates entities as they load. */
	public static void register() {
		attachments = legacyAttachments();
		// Runs on every load. Once migrated, nothing old remains, so a repeat pass changes
		// nothing.
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> migrate(entity));
	}

	public static void migrate(Entity entity) {
		for (Moved<?> moved : attachments) moved.migrate(entity);
		// Iterates over a copy because tags are removed and added inside the loop.
		for (String tag : List.copyOf(entity.entityTags())) {
			if (!tag.startsWith(OLD_TAG)) continue;
			String rest = tag.substring(OLD_TAG.length());
			if (RENAMED_TAGS.stream().noneMatch(rest::startsWith)) continue;
			entity.removeTag(tag);
			entity.addTag(NEW_TAG + rest);
		}
		if (!(entity instanceof LivingEntity living)) return;
		// Every registered attribute is checked. Attributes the entity lacks return null and are
		// skipped.
		BuiltInRegistries.ATTRIBUTE.listElements().forEach (attribute -> {
			AttributeInstance instance = living.getAttribute(attribute);
			if (instance == null) return;
			for (AttributeModifier modifier : List.copyOf(instance.getModifiers())) {
				Identifier id = current(modifier.id());
				if (id == null) continue;
				// The old modifier is removed even when one with the new id already exists. In
				// that case the existing one is kept. Otherwise amount and operation carry over as
				// a permanent modifier.
				instance.removeModifier(modifier.id());
				if (!instance.hasModifier(id)) instance.addPermanentModifier(new AttributeModifier(id, modifier.amount(), modifier.operation()));
			}
		});
	}
}
