// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): one [[ranks]] table of champions-ranks.toml (weight and "#RRGGBB" colour schema).
package top.theillusivec4.champions.common.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;

import top.theillusivec4.champions.Champions;

public final class RanksConfig {

    private RanksConfig() {
    }

    public static class RankConfig {

        public Integer tier;
        public Integer numAffixes;
        public Integer growthFactor;
        public Integer weight;
        public String defaultColor;
        public List<String> effects;
        public List<String> presetAffixes;

        /** The entry of one table, or null (logged) when a required integer is missing. */
        static RankConfig of(UnmodifiableConfig table) {
            RankConfig entry = new RankConfig();
            entry.tier = TableValues.integer(table, "tier");
            entry.numAffixes = TableValues.integer(table, "numAffixes");
            entry.growthFactor = TableValues.integer(table, "growthFactor");
            entry.weight = TableValues.integer(table, "weight");
            if (entry.tier == null || entry.numAffixes == null || entry.growthFactor == null || entry.weight == null) {
                Champions.LOGGER.error("skipping a rank entry without integer tier, numAffixes, growthFactor and weight: {}",
                        table);
                return null;
            }
            entry.defaultColor = TableValues.string(table, "defaultColor");
            entry.effects = TableValues.strings(table, "effects");
            entry.presetAffixes = TableValues.strings(table, "presetAffixes");
            return entry;
        }
    }
}
