// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): champion loot from the server config's lootDrops lines, rolled per tier.
package top.theillusivec4.champions.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.Champions;

public final class ConfigLoot {

    private static final Random RANDOM = new Random();

    private static volatile Map<Integer, List<Drop>> drops = Map.of();
    private static volatile boolean lootScaling;

    private ConfigLoot() {
    }

    private record Drop(Item item, int amount, int weight) {
    }

    /**
     * Parses {@code <tier>;<item id>;<amount>;<enchant>;<weight>} lines (tier and item required, amount
     * 1 and weight 1 by default; the enchant flag is not modelled). Unreadable lines are logged and left out.
     */
    static void build(List<String> lines, boolean scaling) {
        Map<Integer, List<Drop>> out = new HashMap<>();
        for (String line : lines) {
            String[] parts = line.split(";", -1);
            try {
                if (parts.length < 2) {
                    throw new IllegalArgumentException("needs at least a tier and an item");
                }
                int tier = Integer.parseInt(parts[0].trim());
                ResourceLocation id = ResourceLocation.m_135820_(parts[1].trim());
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null) {
                    throw new IllegalArgumentException("no item " + parts[1]);
                }
                int amount = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1;
                int weight = parts.length > 4 ? Integer.parseInt(parts[4].trim()) : 1;
                if (amount < 1 || weight < 0) {
                    throw new IllegalArgumentException("amount must be at least 1 and weight at least 0");
                }
                out.computeIfAbsent(tier, t -> new ArrayList<>()).add(new Drop(item, amount, weight));
            } catch (RuntimeException e) {
                Champions.LOGGER.error("skipping loot entry '{}': {}", line, e.getMessage());
            }
        }
        drops = Map.copyOf(out);
        lootScaling = scaling;
    }

    /**
     * One roll of a tier's loot: a weighted pick among that tier's entries, rolled once, or once per
     * tier with loot scaling on. Empty when the tier has no entries.
     */
    public static List<ItemStack> getLootDrops(int tier) {
        List<Drop> pool = drops.getOrDefault(tier, List.of());
        int total = 0;
        for (Drop drop : pool) {
            total += drop.weight();
        }
        List<ItemStack> out = new ArrayList<>();
        if (total <= 0) {
            return out;
        }
        int rolls = lootScaling ? tier : 1;
        for (int i = 0; i < rolls; i++) {
            int pick = RANDOM.nextInt(total);
            for (Drop drop : pool) {
                pick -= drop.weight();
                if (pick < 0) {
                    out.add(new ItemStack(drop.item(), drop.amount()));
                    break;
                }
            }
        }
        return out;
    }
}
