// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): per-entity-type champion settings built from the entity file.
package top.theillusivec4.champions.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.Champions;
import top.theillusivec4.champions.api.AffixRegistry;
import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.config.EntitiesConfig;

public final class EntityManager {

    private static volatile Map<EntityType<?>, EntitySettings> settings = Map.of();

    private EntityManager() {
    }

    /** The settings of an entity type, empty when the entity file has no entry for it. */
    public static Optional<EntitySettings> getSettings(EntityType<?> type) {
        return Optional.ofNullable(settings.get(type));
    }

    /**
     * Rebuilds the settings from {@link ChampionsConfig#entities}. Entries naming an unknown entity
     * type are logged and left out; a later entry for the same type replaces an earlier one.
     */
    public static void buildEntitySettings() {
        Map<EntityType<?>, EntitySettings> out = new HashMap<>();
        for (EntitiesConfig.EntityConfig config : ChampionsConfig.entities) {
            ResourceLocation id = ResourceLocation.m_135820_(config.entity);
            if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                Champions.LOGGER.error("skipping entity entry '{}': no such entity type", config.entity);
                continue;
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            out.put(type, new EntitySettings(type, config.minTier, config.maxTier, config.presetAffixes,
                    config.affixList, config.affixPermission));
        }
        settings = Map.copyOf(out);
    }

    public static class EntitySettings {

        public final Integer minTier;
        public final Integer maxTier;
        public final List<IAffix> presetAffixes;
        public final List<IAffix> affixList;
        public final ConfigEnums.Permission affixPermission;

        /** Unknown affix ids are logged and left out; a permission other than WHITELIST reads as BLACKLIST. */
        public EntitySettings(EntityType<?> type, Integer minTier, Integer maxTier, List<String> presetAffixes,
                              List<String> affixList, String affixPermission) {
            this.minTier = minTier;
            this.maxTier = maxTier;
            this.presetAffixes = AffixRegistry.getRegistry().lookUp(presetAffixes, EntityType.m_20613_(type));
            this.affixList = AffixRegistry.getRegistry().lookUp(affixList, EntityType.m_20613_(type));
            this.affixPermission = "WHITELIST".equalsIgnoreCase(affixPermission)
                    ? ConfigEnums.Permission.WHITELIST : ConfigEnums.Permission.BLACKLIST;
        }
    }
}
