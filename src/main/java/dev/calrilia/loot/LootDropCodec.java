package dev.calrilia.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/**
 *  Reads and writes the lines of Champions' {@code lootDrops} setting.
 *
 *  <p>A line is {@code <tier>;<item id>;<amount>;<enchant>;<weight>}, for example
 *  {@code 2;minecraft:diamond;1;false;5}. Tier and item are required; amount defaults to 1, enchant to
 *  false and weight to 1. A line Champions could not read is kept aside in {@link Parsed#rejected()}
 *  instead of being dropped silently.</p>
 */
public final class LootDropCodec {

    private static final String SEPARATOR = ";";

    private LootDropCodec() {}

    /** One drop: {@code count} of {@code itemId} at a tier, enchanted or not, weighted within its tier. */
    public record Drop(int tier, String itemId, int count, boolean enchant, int weight) {}

    /** The drops that could be read, in line order, and the lines that could not, unchanged. */
    public record Parsed(List<Drop> drops, List<String> rejected) {}

    /**
     *  Read every line. A line is rejected when it has fewer than two parts, when its tier, amount
     *  or weight is not an integer, or when its item is not a valid resource id. Parts after the
     *  fifth are ignored, and an enchant part other than {@code true} reads as false.
     */
    public static Parsed parse(final List<String> lines) {
        final List<Drop> drops = new ArrayList<>();
        final List<String> rejected = new ArrayList<>();
        if (lines == null) return new Parsed(List.of(), List.of());
        for (final String raw : lines) {
            // A null line is read as an empty one, the way LootCfgPacket sends it.
            final String line = raw == null ? "" : raw;
            final Drop drop = parseLine(line);
            if (drop == null) rejected.add(line);
            else drops.add(drop);
        }
        return new Parsed(List.copyOf(drops), List.copyOf(rejected));
    }

    /** The drops back in line form, every field written, in order; {@link #parse} reads them back equal. */
    public static List<String> encodeAll(final List<Drop> drops) {
        final List<String> lines = new ArrayList<>(drops.size());
        for (final Drop d : drops) {
            lines.add(d.tier() + SEPARATOR + d.itemId() + SEPARATOR + d.count() + SEPARATOR
                    + d.enchant() + SEPARATOR + d.weight());
        }
        return lines;
    }

    /**
     *  Why the weights of these lines cannot be used, or {@code null} when they can. A drop competes
     *  only with the drops of its own tier, so each tier is checked alone: no weight may be negative,
     *  and a tier's weights may not add up to more than {@link Integer#MAX_VALUE}. Unreadable lines
     *  are left to {@link #parse}.
     */
    public static String weightTotalReason(final List<String> lines) {
        final Map<Integer, Long> totals = new TreeMap<>();
        for (final Drop d : parse(lines).drops()) {
            if (d.weight() < 0) return "tier " + d.tier() + " has a negative weight (" + d.weight() + ")";
            // Summed as long, so the total itself cannot overflow before it is checked.
            totals.merge(d.tier(), (long) d.weight(), Long::sum);
        }
        for (final Map.Entry<Integer, Long> e : totals.entrySet()) {
            if (e.getValue() > Integer.MAX_VALUE) {
                return "the weights of tier " + e.getKey() + " add up to " + e.getValue()
                        + ", more than " + Integer.MAX_VALUE;
            }
        }
        return null;
    }

    /**
     *  How many times a rank's loot is rolled. With loot scaling a rank rolls once per tier, so tier 0
     *  (and below) never drops anything; without it every rank rolls once. 0 means never.
     */
    public static int rollsFor(final int tier, final boolean lootScaling) {
        return lootScaling ? Math.max(0, tier) : 1;
    }

    private static Drop parseLine(final String line) {
        final String[] parts = line.split(SEPARATOR);
        if (parts.length < 2) return null;
        final Integer tier = integer(parts[0]);
        if (tier == null) return null;
        if (ResourceLocation.m_135820_(parts[1]) == null) return null;
        // Integer.valueOf keeps the conditional boxed, so a null from integer() is not unboxed.
        final Integer count = parts.length > 2 ? integer(parts[2]) : Integer.valueOf(1);
        if (count == null) return null;
        final boolean enchant = parts.length > 3 && Boolean.parseBoolean(parts[3]);
        final Integer weight = parts.length > 4 ? integer(parts[4]) : Integer.valueOf(1);
        if (weight == null) return null;
        return new Drop(tier, parts[1], count, enchant, weight);
    }

    /** The part as an integer, or {@code null} when it is not one. */
    private static Integer integer(final String part) {
        try {
            return Integer.parseInt(part);
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
