package dev.calrilia.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The closed set of Champions <b>server</b> settings that cross the wire, with their field names,
 * wire keys and kinds, plus the bounds and sanity checks applied to received values.
 */
public final class ServerCfgSchema {

    private ServerCfgSchema() {}

    /** How a setting's value crosses the wire; each kind is read and written by its own codec. */
    public enum Kind { DOUBLE, INT, BOOL, STRING, EFFECT, LIST, ENUM }

    /**
     * One managed setting. {@code field} is the name of the public config field Champions gives it;
     * {@code wireKey} is the key the protocol sends it under.
     */
    public record Setting(String field, String wireKey, Kind kind) {}

    /** The settings the editor manages. */
    private static final List<Setting> SETTINGS = List.of(
        // growth (doubles)
        new Setting("healthGrowth", "healthGrowth", Kind.DOUBLE),
        new Setting("attackGrowth", "attackGrowth", Kind.DOUBLE),
        new Setting("armorGrowth", "armorGrowth", Kind.DOUBLE),
        new Setting("toughnessGrowth", "toughnessGrowth", Kind.DOUBLE),
        new Setting("knockbackResistanceGrowth", "knockbackResistanceGrowth", Kind.DOUBLE),
        // growth (ints)
        new Setting("experienceGrowth", "experienceGrowth", Kind.INT),
        new Setting("explosionGrowth", "explosionGrowth", Kind.INT),
        // attribute operations
        new Setting("maxHealthModifierOperation", "maxHealthOp", Kind.ENUM),
        new Setting("attackModifierOperation", "attackOp", Kind.ENUM),
        new Setting("armorModifierOperation", "armorOp", Kind.ENUM),
        new Setting("armorToughnessModifierOperation", "armorToughnessOp", Kind.ENUM),
        new Setting("knockbackResistanceModifierOperation", "knockbackResistanceOp", Kind.ENUM),
        // affix parameters (doubles)
        new Setting("affixTargetRange", "affixTargetRange", Kind.DOUBLE),
        new Setting("adaptableDamageReductionIncrement", "adaptableDmgInc", Kind.DOUBLE),
        new Setting("adaptableMaxDamageReduction", "adaptableMaxDmg", Kind.DOUBLE),
        new Setting("dampenedDamageReduction", "dampenedDmgRed", Kind.DOUBLE),
        new Setting("paralyzingChance", "paralyzingChance", Kind.DOUBLE),
        new Setting("knockingMultiplier", "knockingMult", Kind.DOUBLE),
        new Setting("woundingChance", "woundingChance", Kind.DOUBLE),
        new Setting("shieldingChance", "shieldingChance", Kind.DOUBLE),
        new Setting("magneticStrength", "magneticStrength", Kind.DOUBLE),
        // reflective is doubles + int + bool
        new Setting("reflectiveMinPercent", "reflectiveMinPct", Kind.DOUBLE),
        new Setting("reflectiveMaxPercent", "reflectiveMaxPct", Kind.DOUBLE),
        new Setting("reflectiveMax", "reflectiveMax", Kind.INT),
        new Setting("reflectiveLethal", "reflectiveLethal", Kind.BOOL),
        new Setting("livelyHealAmount", "livelyHeal", Kind.DOUBLE),
        new Setting("livelyPassiveMultiplier", "livelyPassive", Kind.DOUBLE),
        new Setting("livelyCooldown", "livelyCooldown", Kind.INT),
        new Setting("hastyMovementBonus", "hastyMove", Kind.DOUBLE),
        new Setting("infestedPerHealth", "infestedPerHp", Kind.DOUBLE),
        // infested parasites are resource ids (e.g. minecraft:silverfish)
        new Setting("infestedParasite", "infestedParasite", Kind.STRING),
        new Setting("infestedEnderParasite", "infestedEnderParasite", Kind.STRING),
        new Setting("infestedAmount", "infestedAmount", Kind.INT),
        new Setting("infestedInterval", "infestedInterval", Kind.INT),
        new Setting("infestedTotal", "infestedTotal", Kind.INT),
        // a whole effect line (id;amplifier;duration) is kept verbatim
        new Setting("plaguedEffect", "plaguedEffect", Kind.EFFECT),
        new Setting("plaguedRange", "plaguedRange", Kind.INT),
        // champion attack intervals (ints)
        new Setting("arcticAttackInterval", "arcticAttackInterval", Kind.INT),
        new Setting("enkindlingAttackInterval", "enkindlingAttackInterval", Kind.INT),
        // desecrating cloud
        new Setting("desecratingCloudRadius", "desecratingRadius", Kind.DOUBLE),
        new Setting("desecratingCloudDuration", "desecratingDuration", Kind.INT),
        new Setting("desecratingCloudInterval", "desecratingInterval", Kind.INT),
        new Setting("desecratingCloudActivationTime", "desecratingActivation", Kind.INT),
        // misc
        new Setting("moltenWaterResistance", "moltenWaterResistance", Kind.BOOL),
        // the spawn modifier list is newline separated on the wire
        new Setting("scalingHealthSpawnModifiers", "scalingHealthSpawnModifiers", Kind.LIST)
    );

    /** Every managed setting. */
    public static List<Setting> all() {
        // The list is immutable, because List.of built it.
        return SETTINGS;
    }

    /** The settings of one kind. */
    public static List<Setting> of(Kind kind) {
        // This is built fresh on every call from the stream, and toList makes it unmodifiable.
        return SETTINGS.stream().filter(s -> s.kind() == kind).toList();
    }

    /** The wire keys carrying a <b>list</b> value, the one kind of value allowed to be large. */
    private static final Set<String> LIST_WIRE_KEYS = SETTINGS.stream()
            .filter(s -> s.kind() == Kind.LIST)
            .map(Setting::wireKey)
            .collect(Collectors.toUnmodifiableSet());

    /** Entries a list may hold. */
    public static final int MAX_LIST_ENTRIES = 2048;

    /** Length of one list entry. */
    public static final int MAX_LIST_ENTRY_LENGTH = 512;

    /** Length of a whole list value, across its newline-separated entries. */
    public static final int MAX_LIST_VALUE_LENGTH = 32767;

    /** Length of one effect line ({@code id[;amp[;dur]]}). */
    public static final int MAX_EFFECT_LENGTH = 256;

    /** Whether a wire key carries a list value (and so a list's bounds). */
    public static boolean isListKey(String wireKey) {
        return LIST_WIRE_KEYS.contains(wireKey);
    }

    /**
     * The longest value a message will carry for one key: list keys get the list budget, everything
     * else its tighter {@code scalarMax}. Used both to build the answer and to read a packet.
     */
    public static int maxValueLength(String wireKey, int scalarMax) {
        // A key that is not in the schema, such as OPERATIONS_KEY, always gets scalarMax.
        return isListKey(wireKey) ? MAX_LIST_VALUE_LENGTH : scalarMax;
    }

    /** Whether the payload is non-null and at most 32767 characters long. */
    public static boolean fitsOnTheWire(String payload) {
        return payload != null && payload.length() <= 32767;
    }

    /** How many managed settings each kind has. */
    public static Map<Kind, Integer> countsByKind() {
        Map<Kind, Integer> out = new LinkedHashMap<>();
        // Every Kind gets an entry, in declaration order.
        for (Kind kind : Kind.values()) {
            out.put(kind, of(kind).size());
        }
        return out;
    }

    /**
     * Parses a <b>list</b> setting from its wire text: entries are joined with newlines, each entry
     * is trimmed, and blank lines are skipped.
     *
     * <p>Returns {@code null} for {@code null} text, more lines than {@link #MAX_LIST_ENTRIES}, or
     * an entry that is not {@link #isSaneEntry sane}.
     */
    public static List<String> parseList(String raw) {
        if (raw == null) {
            return null;
        }
        // Empty text is a valid empty list, unlike null text.
        if (raw.isEmpty()) {
            return List.of();
        }
        // The -1 limit keeps trailing empty lines, so blank lines count toward MAX_LIST_ENTRIES
        // even though they are dropped below. For example, "a\n\nb" is 3 lines but yields 2
        // entries.
        String[] lines = raw.split("\n", -1);
        if (lines.length > MAX_LIST_ENTRIES) {
            return null;
        }
        List<String> out = new ArrayList<>(lines.length);
        for (String line : lines) {
            // trim strips every character up to ' ', so a CRLF line such as "a\r" becomes "a" and
            // passes. Only an interior '\r' reaches the check in isSaneEntry.
            String entry = line.trim();
            if (!entry.isEmpty()) {
                if (!isSaneEntry(entry)) {
                    return null;
                }
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Whether one list entry is bounded and printable: no control characters other than tab, no
     * carriage return, no NUL. Whether the entry means anything stays Champions' business.
     */
    public static boolean isSaneEntry(String entry) {
        if (entry == null || entry.length() > MAX_LIST_ENTRY_LENGTH) {
            return false;
        }
        for (int i = 0; i < entry.length(); i++) {
            char c = entry.charAt(i);
            // DEL and all non-ASCII characters pass, because only characters below 0x20 are
            // refused.
            if (c == '\r' || c == '\0' || (c < 0x20 && c != '\t')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether one effect <b>line</b> is sane: {@code id[;amplifier[;duration]]} - at most three
     * separator-delimited parts, every part non-empty and {@link #isSaneEntry sane}, and the parts
     * after the id integers. Whether the id names a real effect stays Champions' business.
     */
    public static boolean isSaneEffect(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > MAX_EFFECT_LENGTH) {
            return false;
        }
        // The -1 limit keeps a trailing empty part, so "id;" fails the non-empty check below.
        String[] parts = raw.split(";", -1);
        if (parts.length > 3) {
            return false; // id;amplifier;duration is the whole shape
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // every part must be non-empty, printable and bounded
            if (part.isEmpty() || !isSaneEntry(part)) {
                return false;
            }
            // Parts are not trimmed, so " 1" fails, while a negative "-1" passes. For example,
            // "minecraft:poison;1;200" is sane and "x;;200" is not.
            if (i > 0) {
                try {
                    Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return false; // amplifier and duration are integers
                }
            }
        }
        return true;
    }
}
