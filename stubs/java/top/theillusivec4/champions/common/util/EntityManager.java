// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): per-entity-type champion settings built from the entity file.
package top.theillusivec4.champions.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
            EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type == null) {
                Champions.LOGGER.error("skipping entity entry '{}': no such entity type", config.entity);
                continue;
            }
            out.put(type, new EntitySettings(type, config.minTier, config.maxTier, config.presetAffixes,
                    config.affixList, config.affixPermission));
        }
        settings = Map.copyOf(out);
        Champions.LOGGER.info("built champion settings for {} entity types", out.size());
    }

    public static class EntitySettings {

        public final EntityType<?> type;
        public final Integer minTier;
        public final Integer maxTier;
        public final List<IAffix> presetAffixes;
        public final List<IAffix> affixList;
        public final ConfigEnums.Permission affixPermission;

        /** Unknown affix ids are logged and left out; an unknown or null permission reads as BLACKLIST. */
        public EntitySettings(EntityType<?> type, Integer minTier, Integer maxTier, List<String> presetAffixes,
                              List<String> affixList, String affixPermission) {
            this.type = type;
            this.minTier = minTier;
            this.maxTier = maxTier;
            this.presetAffixes = affixes(type, presetAffixes);
            this.affixList = affixes(type, affixList);
            this.affixPermission = permission(type, affixPermission);
        }

        private static List<IAffix> affixes(EntityType<?> type, List<String> ids) {
            List<IAffix> out = new ArrayList<>();
            if (ids != null) {
                for (String id : ids) {
                    IAffix affix = AffixRegistry.getRegistry().getValue(id);
                    if (affix == null) {
                        Champions.LOGGER.error("{}: skipping unknown affix '{}'", EntityType.m_20613_(type), id);
                    } else {
                        out.add(affix);
                    }
                }
            }
            return List.copyOf(out);
        }

        private static ConfigEnums.Permission permission(EntityType<?> type, String name) {
            if (name == null) {
                return ConfigEnums.Permission.BLACKLIST;
            }
            try {
                return ConfigEnums.Permission.valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                Champions.LOGGER.error("{}: unknown affixPermission '{}', using BLACKLIST", EntityType.m_20613_(type),
                        name);
                return ConfigEnums.Permission.BLACKLIST;
            }
        }
    }
}
