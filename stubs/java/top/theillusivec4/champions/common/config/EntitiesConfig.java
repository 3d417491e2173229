// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): one [[entities]] table of champions-entities.toml.
package top.theillusivec4.champions.common.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;

import top.theillusivec4.champions.Champions;

public final class EntitiesConfig {

    private EntitiesConfig() {
    }

    public static class EntityConfig {

        public String entity;
        public Integer minTier;
        public Integer maxTier;
        public List<String> presetAffixes;
        public List<String> affixList;
        public String affixPermission;

        /** The entry of one table, or null (logged) when it names no entity. */
        static EntityConfig of(UnmodifiableConfig table) {
            EntityConfig entry = new EntityConfig();
            entry.entity = TableValues.string(table, "entity");
            if (entry.entity == null || entry.entity.isBlank()) {
                Champions.LOGGER.error("skipping an entity entry without an 'entity' id: {}", table);
                return null;
            }
            entry.minTier = TableValues.integer(table, "minTier");
            entry.maxTier = TableValues.integer(table, "maxTier");
            entry.presetAffixes = TableValues.strings(table, "presetAffixes");
            entry.affixList = TableValues.strings(table, "affixList");
            entry.affixPermission = TableValues.string(table, "affixPermission");
            return entry;
        }
    }
}
