// Stand-in for Minecraft's EntityType (1.20.1, SRG names): a kind of entity with its id, category, size and factory; a vanilla set.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {

    /** Makes a new entity of a type in a world; may return null for types that cannot be made so. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** PLAYER: players join, they are not made from the type, so create gives null as in the game. */
    public static final EntityType<Player> f_20532_ =
            register("player", (type, level) -> null, MobCategory.MISC, 0.6f, 1.8f);
    /** ARMOR_STAND */
    public static final EntityType<ArmorStand> f_20529_ =
            register("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f);

    static {
        // This stub registers only these types and the two above, far fewer than the game. Only
        // player and armor stand have constant fields; the rest can be found only by id in the
        // registry.
        register("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
        register("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6f, 1.99f);
        register("creeper", Creeper::new, MobCategory.MONSTER, 0.6f, 1.7f);
        register("spider", Spider::new, MobCategory.MONSTER, 1.4f, 0.9f);
        register("enderman", EnderMan::new, MobCategory.MONSTER, 0.6f, 2.9f);
        register("zombified_piglin", ZombifiedPiglin::new, MobCategory.MONSTER, 0.6f, 1.95f);
        register("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 1.9975f, 1.9975f);
        register("warden", Warden::new, MobCategory.MONSTER, 0.9f, 2.9f);
        register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9f, 3.5f);
        register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0f, 8.0f);
        register("wolf", Wolf::new, MobCategory.CREATURE, 0.6f, 0.85f);
        register("bee", Bee::new, MobCategory.CREATURE, 0.7f, 0.6f);
        register("polar_bear", PolarBear::new, MobCategory.CREATURE, 1.4f, 1.4f);
        register("cow", Cow::new, MobCategory.CREATURE, 0.9f, 1.4f);
        register("pig", Pig::new, MobCategory.CREATURE, 0.9f, 0.9f);
        register("sheep", Sheep::new, MobCategory.CREATURE, 0.9f, 1.3f);
        register("iron_golem", IronGolem::new, MobCategory.MISC, 1.4f, 2.7f);
        register("villager", Villager::new, MobCategory.MISC, 0.6f, 1.95f);
        register("painting", Painting::new, MobCategory.MISC, 0.5f, 0.5f);
        register("item_frame", ItemFrame::new, MobCategory.MISC, 0.5f, 0.5f);
        register("leash_knot", LeashFenceKnotEntity::new, MobCategory.MISC, 0.375f, 0.5f);
        register("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory,
                                                             MobCategory category, float width, float height) {
        return BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation(path),
                new EntityType<>(factory, category, width, height));
    }

    /** getKey: the registry id. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** is: membership in a tag as last loaded from the datapacks. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.getTag(tag).contains(this);
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    /** getDescriptionId: "entity.<namespace>.<path>". */
    public String m_20675_() {
        // Unlike the game, this keeps a '/' in the path instead of turning it into '.', so the two
        // differ only for nested paths; none of the ids registered here has one.
        return "entity." + m_20613_(this).toString().replace(':', '.');
    }

    /** getDescription: the translatable name. */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    /** create: a new entity of this type in the world, or null when this type cannot be made. */
    public T m_20615_(Level level) {
        // The factory runs without the game's check that the type is enabled by the world's
        // feature flags.
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return m_20675_();
    }
}
