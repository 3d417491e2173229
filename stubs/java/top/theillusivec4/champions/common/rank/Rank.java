// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): one champion rank (tier) as built from champions-ranks.toml.
package top.theillusivec4.champions.common.rank;

import java.util.List;

import net.minecraft.world.effect.MobEffect;

import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.util.Tuple;

public class Rank {

    private final int tier;
    private final int numAffixes;
    private final int growthFactor;
    private final int weight;
    private final int defaultColor;
    private final List<Tuple<MobEffect, Integer>> effects;
    private final List<IAffix> presetAffixes;

    public Rank(int tier, int numAffixes, int growthFactor, int weight, int defaultColor,
                List<Tuple<MobEffect, Integer>> effects, List<IAffix> presetAffixes) {
        this.tier = tier;
        this.numAffixes = numAffixes;
        this.growthFactor = growthFactor;
        this.weight = weight;
        this.defaultColor = defaultColor;
        this.effects = List.copyOf(effects);
        this.presetAffixes = List.copyOf(presetAffixes);
    }

    public int getTier() {
        return tier;
    }

    public int getNumAffixes() {
        return numAffixes;
    }

    public int getGrowthFactor() {
        return growthFactor;
    }

    public int getWeight() {
        return weight;
    }

    /** The colour as 0xRRGGBB. */
    public int getDefaultColor() {
        return defaultColor;
    }

    /** (effect, amplifier) pairs a champion of this rank carries. */
    public List<Tuple<MobEffect, Integer>> getEffects() {
        return effects;
    }

    public List<IAffix> getPresetAffixes() {
        return presetAffixes;
    }
}
