package com.pelvanor.tempest.entity.beast.dragon;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.entity.flight.Flyer;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/**
 * <b>Wyvern mount content</b> — the tamed wyvern entity, its sounds,
 * its items (saddle, call horn, egg) and the rider flight packet.
 */
public final class WyvernMounts {
    private WyvernMounts() {}

    // --- entity ---

    public static final EntityType<TamedWyvern> TAMED_WYVERN = entity("tamed_wyvern",
            EntityType.Builder.of(TamedWyvern::new, MobCategory.CREATURE)
                    .sized(2.6f, 2.4f)
                    .eyeHeight(2.1f)
                    .clientTrackingRange(12)
                    .updateInterval(1));

    // --- sounds ---

    /** Wing beat. */
    public static final SoundEvent BEAT = sound("wyvern_mount.beat");

    /** Wind while flying. */
    public static final SoundEvent WIND = sound("wyvern_mount.wind");

    /** Flare before landing. */
    public static final SoundEvent FLARE = sound("wyvern_mount.flare");

    /** Mount cry. */
    public static final SoundEvent CRY = sound("wyvern_mount.cry");

    /** Taming chime. */
    public static final SoundEvent TAMED = sound("wyvern_mount.tame");

    /** Played when a wild wyvern is subdued. */
    public static final SoundEvent SUBDUED = sound("wyvern_mount.subdued");

    /** Played when a wyvern is bound with a saddle. */
    public static final SoundEvent SADDLE_ON = sound("wyvern_mount.saddle");

    /** Call horn blow — plays at the caller. */
    public static final SoundEvent CALL_HORN = sound("wyvern_mount.call_horn");

    // --- items ---

    public static final Item SADDLE = item("wyvern_saddle", p -> new Item(p.stacksTo(1)));

    /**
     * Named CALL_HORN_ITEM because CALL_HORN is already the horn's sound.
     */
    public static final Item CALL_HORN_ITEM = item("wyvern_call_horn", p -> new WyvernCallHornItem(p.stacksTo(1)));

    /** Wyvern Egg — hatches a baby tamed wyvern where it is used. */
    public static final Item EGG = item("wyvern_egg", p -> new WyvernEggItem(p.stacksTo(16)));

    // --- registration ---

    private static <T extends Entity> EntityType<T> entity(
            String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The id is set on the properties before the item is built, and registered under that same
        // key.
        return Registry.register(BuiltInRegistries.ITEM, key,
                make.apply(new Item.Properties().setId(key)));
    }

    private static SoundEvent sound(String name) {
        // The registry id and the sound's own location are the same id.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    /**
     * Calling this initialises the class. That runs every static field above in declaration order,
     * registering the entity, sounds and items.
     */
    static void register() {
        FabricDefaultAttributeRegistry.register(TAMED_WYVERN, TamedWyvern.attributes());

        // Rider flight input: forwarded to the addressed entity if it is a Flyer.
        PayloadTypeRegistry.serverboundPlay().register(TamedWyvern.FlightC2S.TYPE,
                TamedWyvern.FlightC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TamedWyvern.FlightC2S.TYPE, (payload, ctx) -> {
            // The entity id is looked up in the sender's own level. An unknown id gives null and
            // the packet is ignored.
            Entity e = ctx.player().level().getEntity(payload.entity());
            // Any Flyer accepts the input, not only a TamedWyvern.
            if (e instanceof Flyer f)
                f.riderFlight(ctx.player(), payload.mode(), payload.bank());
        });

        // Add the wyvern items to the mod's item tab.
        ResourceKey<CreativeModeTab> items =
                ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                        PelvanorTempest.id("pelvanor_items"));
        // Appends to the tab with id "pelvanor_items" in this order: saddle, horn, egg.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(SADDLE);
            out.accept(CALL_HORN_ITEM);
            out.accept(EGG);
        });
    }
}
