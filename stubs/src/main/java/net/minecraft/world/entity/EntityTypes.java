/** Stand-in for Minecraft's EntityTypes: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;

/** The game's own entity types, registered in the entity-type registry. The kinds this stand-in has no class
 *  for make nothing (their factory gives null, as the game's does for a kind that cannot be summoned). */
public final class EntityTypes {
    private EntityTypes() {
    }

    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave().noSummon());
    /**
     * The tracking range and update interval stay at the builder's defaults of 5 and 3 here,
     * whereas the game sets them for items to 6 and 20.
     */
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Snowball> SNOWBALL = register("snowball",
            EntityType.Builder.<Snowball>of(Snowball::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl",
            EntityType.Builder.<ThrownEnderpearl>of(ThrownEnderpearl::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ShulkerBullet> SHULKER_BULLET = register("shulker_bullet",
            EntityType.Builder.<ShulkerBullet>of(ShulkerBullet::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame",
            EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            EntityType.Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Wolf> WOLF = register("wolf",
            EntityType.Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Parrot> PARROT = register("parrot",
            EntityType.Builder.<Parrot>of(Parrot::new, MobCategory.CREATURE).sized(0.5F, 0.9F));
    public static final EntityType<Axolotl> AXOLOTL = register("axolotl",
            EntityType.Builder.<Axolotl>of(Axolotl::new, MobCategory.AXOLOTLS).sized(0.75F, 0.42F));
    public static final EntityType<Dolphin> DOLPHIN = register("dolphin",
            EntityType.Builder.<Dolphin>of(Dolphin::new, MobCategory.WATER_CREATURE).sized(0.9F, 0.6F));
    public static final EntityType<Allay> ALLAY = register("allay",
            EntityType.Builder.<Allay>of(Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<Creeper> CREEPER = register("creeper",
            EntityType.Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Warden> WARDEN = register("warden",
            EntityType.Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F));
    public static final EntityType<WitherBoss> WITHER = register("wither",
            EntityType.Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F).fireImmune());
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon",
            EntityType.Builder.<EnderDragon>of(EnderDragon::new, MobCategory.MONSTER).sized(16.0F, 8.0F).fireImmune());
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian",
            EntityType.Builder.<ElderGuardian>of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975F, 1.9975F));
    /**
     * Every kind from here down shares the same fixed size of 0.9 by 1.4 rather than the game's
     * own size for each kind; the game's zombie, for example, is 0.6 by 1.95.
     */
    public static final EntityType<Mob> ZOMBIE = register("zombie",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> HUSK = register("husk",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> DROWNED = register("drowned",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> ZOMBIE_VILLAGER = register("zombie_villager",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SKELETON = register("skeleton",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> STRAY = register("stray",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> BOGGED = register("bogged",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SPIDER = register("spider",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> CAVE_SPIDER = register("cave_spider",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> RABBIT = register("rabbit",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> PIG = register("pig",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SHEEP = register("sheep",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> HORSE = register("horse",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> DONKEY = register("donkey",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> MULE = register("mule",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> LLAMA = register("llama",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> TRADER_LLAMA = register("trader_llama",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> CAMEL = register("camel",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> COD = register("cod",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.WATER_AMBIENT).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SALMON = register("salmon",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.WATER_AMBIENT).sized(0.9F, 1.4F));
    public static final EntityType<Mob> TROPICAL_FISH = register("tropical_fish",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.WATER_AMBIENT).sized(0.9F, 1.4F));
    public static final EntityType<Mob> PUFFERFISH = register("pufferfish",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.WATER_AMBIENT).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SQUID = register("squid",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.WATER_CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> GLOW_SQUID = register("glow_squid",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.UNDERGROUND_WATER_CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> BAT = register("bat",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.AMBIENT).sized(0.9F, 1.4F));
    public static final EntityType<Mob> CAT = register("cat",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> OCELOT = register("ocelot",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> FOX = register("fox",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> GOAT = register("goat",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> POLAR_BEAR = register("polar_bear",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> PANDA = register("panda",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> ARMADILLO = register("armadillo",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SNIFFER = register("sniffer",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> NAUTILUS = register("nautilus",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.WATER_CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> CHICKEN = register("chicken",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> BEE = register("bee",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> TURTLE = register("turtle",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> FROG = register("frog",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> TADPOLE = register("tadpole",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> COW = register("cow",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> MOOSHROOM = register("mooshroom",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Mob> ENDERMAN = register("enderman",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> ENDERMITE = register("endermite",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> MAGMA_CUBE = register("magma_cube",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> HOGLIN = register("hoglin",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> PIGLIN_BRUTE = register("piglin_brute",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> ZOGLIN = register("zoglin",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> SHULKER = register("shulker",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).sized(0.9F, 1.4F));
    public static final EntityType<Mob> IRON_GOLEM = register("iron_golem",
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MISC).sized(0.9F, 1.4F));

    static {
        // Only three kinds get default attributes here, whereas the game registers them for every
        // living kind, so kinds such as the creeper or the warden have no entry in this stub.
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(PLAYER, Player.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(WOLF, Wolf.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(ARMOR_STAND, LivingEntity.createLivingAttributes().build());
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
