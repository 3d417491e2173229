/*
 * Builds EntityFacts from game registries and live entities for the detection rules. Category- and
 * attribute-based facts are computed once per entity type into PLAIN_CACHE. When honoursTags is
 * set, the tag flags are laid over those cached facts on every call. Instance-based signals are
 * recorded in OBSERVED the first time factsOfEntity sees an entity of a type, and factsOf overlays
 * them from then on. Until then factsOf leaves them unknown, except for two types with fixed
 * answers. Both caches are static and shared by all instances.
 */
package dev.calrilia.detect;

import dev.calrilia.CalriLia;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.registries.ForgeRegistries;

public final class MinecraftFactSource implements FactSource {

    /**
     * When true, each result carries the deny and force tag flags; when false, they stay false.
     */
    private final boolean honoursTags;

    public MinecraftFactSource(boolean honoursTags) {
        this.honoursTags = honoursTags;
    }

    private record Observed(boolean enemy, boolean tamable, boolean mob,
                            boolean neutral, boolean classHostile) {
    }

    /**
     * All signals are false; passed through overlay, it also marks the class hierarchy as probed.
     */
    private static final Observed NON_MOB = new Observed(false, false, false, false, false);

    // Types whose signals are known without waiting for an instance to spawn.
    private static Observed knownWithoutObserving(EntityType<?> type) {
        // Only these two types have fixed signals; every other type gets null and stays unknown
        // until observed.
        return (type == EntityType.f_20532_ || type == EntityType.f_20529_) ? NON_MOB : null;
    }

    /**
     * Holds the first observation per type; only putIfAbsent writes here, so later instances do
     * not replace it.
     */
    private static final ConcurrentHashMap<EntityType<?>, Observed> OBSERVED = new ConcurrentHashMap<>();

    @Override
    public EntityFacts factsOf(Object entityType) {
        if (entityType instanceof EntityType<?> type) {
            Observed observed = OBSERVED.get(type);
            // A recorded observation takes precedence over the fixed answers of
            // knownWithoutObserving.
            return overlay(plainTypeFacts(type), observed != null ? observed : knownWithoutObserving(type));
        }
        // Anything other than an EntityType, including null, is rejected; HostileDetector.detect
        // turns this into an excluded verdict.
        throw new IllegalArgumentException("not an EntityType: "
                + (entityType == null ? "null" : entityType.getClass().getName()));
    }

    @Override
    public EntityFacts factsOfEntity(Object entity) {
        if (entity instanceof Entity mcEntity) {
            EntityType<?> type = mcEntity.m_6095_();
            boolean enemy = mcEntity instanceof Enemy;
            boolean tamable = mcEntity instanceof TamableAnimal;
            boolean mob = mcEntity instanceof Mob;
            boolean neutral = mcEntity instanceof NeutralMob;
            boolean classHostile = enemy || mcEntity instanceof Monster || mob;
            // The containsKey check skips building an Observed once the type is known, and
            // putIfAbsent keeps the first writer if two threads race.
            if (!OBSERVED.containsKey(type)) {
                OBSERVED.putIfAbsent(type, new Observed(enemy, tamable, mob, neutral, classHostile));
            }
            // These facts always reflect this instance, even when OBSERVED already holds an entry
            // for its type.
            return plainTypeFacts(type)
                    .withEntitySignals(enemy, tamable, mob, neutral)
                    .withClassHierarchy(classHostile);
        }
        throw new IllegalArgumentException("not an Entity: "
                + (entity == null ? "null" : entity.getClass().getName()));
    }

    private static EntityFacts overlay(EntityFacts plain, Observed observed) {
        // Without an observation, the Boolean signals stay null and probedClassHierarchy stays
        // false.
        if (observed == null) {
            return plain;
        }
        return plain
                .withEntitySignals(observed.enemy(), observed.tamable(), observed.mob(), observed.neutral())
                .withClassHierarchy(observed.classHostile());
    }

    public static boolean isObserved(EntityType<?> type) {
        return type != null && (OBSERVED.containsKey(type) || knownWithoutObserving(type) != null);
    }

    public static int observationCount() {
        return OBSERVED.size();
    }

    /**
     * Returns null once signals are known for the type; otherwise returns a note that factsOf's
     * answer may change after the first spawn.
     */
    public static String unknownSignalsNote(EntityType<?> type) {
        if (isObserved(type)) {
            return null;
        }
        return "not observed yet (no instance of this type has spawned); "
                + "the spawn-time answer may differ";
    }

    private static final ConcurrentHashMap<EntityType<?>, EntityFacts> PLAIN_CACHE =
            new ConcurrentHashMap<>();

    private EntityFacts plainTypeFacts(EntityType<?> type) {
        // The cache holds tag-free facts, and tag flags are applied per call, so sources with and
        // without honoursTags can share it.
        EntityFacts plain = PLAIN_CACHE.computeIfAbsent(type, MinecraftFactSource::buildPlainTypeFacts);
        return honoursTags
                ? plain.withTags(type.m_204039_(HostilityTags.DENY_CHAMPIONS),
                type.m_204039_(HostilityTags.FORCE_CHAMPIONS))
                : plain;
    }

    private static EntityFacts buildPlainTypeFacts(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null) {
            // Thrown inside computeIfAbsent, so nothing is cached for the type and a later call
            // tries again.
            throw new IllegalArgumentException("unregistered entity type: " + type);
        }

        AttributeSupplier attributes = attributeSupplier(type);
        // The category name also sets monsterCategory through the Builder.
        return EntityFacts.builder(id.toString())
                .category(categoryName(type))
                .hasMaxHealth(attributes.m_22258_(Attributes.f_22276_))
                .hasAttackDamage(attributes.m_22258_(Attributes.f_22281_))
                .hasFollowRange(attributes.m_22258_(Attributes.f_22277_))
                .build();
    }

    public static int cachedTypeCount() {
        return PLAIN_CACHE.size();
    }

    private static String categoryName(EntityType<?> type) {
        MobCategory category = type.m_20674_();
        // A null category is reported as "MISC", the same default the Builder uses.
        return category == null ? "MISC" : category.name();
    }

    private static AttributeSupplier attributeSupplier(EntityType<?> type) {
        try {
            // The cast below is only reached when m_22301_ returns true for the type; otherwise
            // the same fallback as the catch block is returned.
            if (!DefaultAttributes.m_22301_(type)) {
                return AttributeSupplier.m_22244_().m_22265_();
            }
            return DefaultAttributes.m_22297_((EntityType<? extends LivingEntity>) type);
        } catch (Throwable t) {
            CalriLia.LOGGER.debug(
                    "could not read the attribute supplier for {}: {}", type, t.toString());
            return AttributeSupplier.m_22244_().m_22265_();
        }
    }
}
