/*
 * Decides whether an entity type gets the boss cap. cap() returns the configured cap when capping
 * is on and the type passes the TAG check or its registry id is in the configured boss list, and
 * -1 otherwise. refresh() builds a new id set and swaps it in whole, so cap() never sees a
 * half-filled set.
 */
package dev.calrilia;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** Tracks boss entity types. Checks tag + config list. */
public class BossSet {

    public static final TagKey<EntityType<?>> TAG = TagKey.m_203882_(Registries.f_256939_,
        new ResourceLocation(CalriLia.MODID, "bosses"));

    private static volatile Set<ResourceLocation> ids = new HashSet<>();

    private BossSet() {}

    public static void refresh() {
        Set<ResourceLocation> s = new HashSet<>();
        for (String r : Config.VALUES.bossList.get()) {
            ResourceLocation rl = ResourceLocation.m_135820_(r);
            // Entries whose parse gives null are dropped.
            if (rl != null) s.add(rl);
        }
        ids = s;
    }

    /** -1 = no cap, else the configured boss cap. */
    public static int cap(EntityType<?> type) {
        if (!Config.bossCapEnabled) return -1;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return -1;
        if (type.m_204039_(TAG) || ids.contains(key)) return Config.bossCap;
        return -1;
    }
}
