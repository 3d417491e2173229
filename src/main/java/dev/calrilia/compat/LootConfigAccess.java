package dev.calrilia.compat;

import dev.calrilia.CalriLia;
import dev.calrilia.loot.LootDropCodec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;

import top.theillusivec4.champions.common.config.ChampionsConfig;

/**
 *  Reads and writes Champions' loot settings.
 *
 *  <p>The {@link #FIELD_DROPS field names} below are Champions' own names, spelt here once.</p>
 *
 *  <p>Every field is looked up through {@code getField}, so a field that has been renamed is reported as
 *  unavailable instead of breaking the other settings.</p>
 */
public final class LootConfigAccess {

    /**
     *  The names of the four loot config entries on Champions' server config.
     */
    public static final String FIELD_DROPS = "lootDrops";
    public static final String FIELD_SOURCE = "lootSource";
    public static final String FIELD_FAKE_LOOT = "fakeLoot";
    public static final String FIELD_LOOT_SCALING = "lootScaling";

    /**
     * Resolved by name at run time, so a host without this class costs only a caught
     * ClassNotFoundException in the preview methods.
     */
    private static final String CONFIG_LOOT_CLASS =
            "top.theillusivec4.champions.common.config.ConfigLoot";

    /**
     * The probe always covers tiers 0 to 9, even when the expected list is empty, so leftover loot
     * at low tiers is still reported as stale.
     */
    private static final int MAX_PROBE_TIER = 9;
    /**
     * Expected tiers above 255 are listed as unverified instead of being probed, which caps one
     * check at 256 preview calls.
     */
    private static final int MAX_PROBE_LIMIT = 255;

    private LootConfigAccess() {}

    /**
     *  What can be read from the host's config. Every field carries its own guard so that a rename of
     *  any one of them does not take the other three with it.
     */
    public record Snapshot(List<String> drops, String source, boolean fakeLoot,
                           boolean lootScaling, List<String> unavailable) {

        /**
         * True only when all four fields were found. A default read for a missing field makes the
         * snapshot incomplete.
         */
        public boolean isComplete() {
            return this.unavailable.isEmpty();
        }

        /**
         * Check this before trusting a value. An unavailable field still reads as an empty list,
         * an empty name or false.
         */
        public boolean has(final String field) {
            return !this.unavailable.contains(field);
        }

    }

    public static Snapshot read() {
        // Each failed lookup adds its field name here once, so one read never lists a field twice.
        final List<String> unavailable = new ArrayList<>();
        final Object server = ChampionsConfig.SERVER;

        final List<String> drops = readStringList(server, FIELD_DROPS, unavailable);
        final String source = readEnumName(server, FIELD_SOURCE, unavailable);
        final boolean fakeLoot = readBoolean(server, FIELD_FAKE_LOOT, unavailable);
        final boolean lootScaling = readBoolean(server, FIELD_LOOT_SCALING, unavailable);
        return new Snapshot(drops, source, fakeLoot, lootScaling, unavailable);
    }

    /**
     *  Write the given entries back in memory; {@link #save} persists them.
     *
     *  <p>Every value not given is left alone, so a caller that wants only the drop list cannot disturb
     *  the source. Returns the fields that could not be found or written, so a refusal is reported
     *  instead of looking like an acceptance.</p>
     */
    public static List<String> apply(final List<String> drops, final String source,
                                     final Boolean fakeLoot, final Boolean lootScaling) {
        final List<String> failed = new ArrayList<>();
        final Object server = ChampionsConfig.SERVER;

        // A null argument means leave as is. Only non-null values are looked up and written.
        if (drops != null) {
            final Object value = field(server, FIELD_DROPS, failed);
            if (value instanceof final ForgeConfigSpec.ConfigValue<?> cv) setRaw(cv, drops, failed, FIELD_DROPS);
        }
        if (source != null) {
            final Object value = field(server, FIELD_SOURCE, failed);
            // A null value was already recorded by field(). So the source name is added here only
            // when the lookup worked but the name did not resolve, and never twice.
            if (value != null && !setEnumByName(value, source)) {
                CalriLia.LOGGER.info("Champions has no loot source named '{}'; that edit was ignored", source);
                failed.add(FIELD_SOURCE);
            }
        }
        if (fakeLoot != null) {
            final Object value = field(server, FIELD_FAKE_LOOT, failed);
            if (value instanceof final ForgeConfigSpec.BooleanValue bv) bv.set(fakeLoot);
        }
        if (lootScaling != null) {
            final Object value = field(server, FIELD_LOOT_SCALING, failed);
            if (value instanceof final ForgeConfigSpec.BooleanValue bv) bv.set(lootScaling);
        }
        // Empty when every given value was written. Names appear in the order drops, source, fake
        // loot, scaling.
        return failed;
    }

    /**
     *  Persist. A failed save is logged and reported through the return value.
     */
    public static boolean save() {
        // Any Throwable from the spec's save, errors included, becomes a false return instead of
        // reaching the caller.
        try {
            ChampionsConfig.SERVER_SPEC.save();
            return true;
        } catch (final Throwable t) {
            CalriLia.LOGGER.error("could not save Champions' server config; the loot edit was not persisted", t);
            return false;
        }
    }

    /** The names the loot source may take, for a screen that must not offer one that would be refused. */
    public static List<String> sourceValues() {
        // A throwaway failure list, so a missing field here yields an empty answer and touches no
        // caller's report.
        final Object value = field(ChampionsConfig.SERVER, FIELD_SOURCE, new ArrayList<>());
        if (value instanceof final ForgeConfigSpec.EnumValue<?> ev) {
            final Object current = ev.get();
            // The constants come from the class of the current value, so a null current value also
            // gives an empty list.
            if (current instanceof final Enum<?> e) {
                final List<String> names = new ArrayList<>();
                // Declaration order, which is also the order in which setEnumByName tries the
                // names.
                for (final Object constant : e.getClass().getEnumConstants()) names.add(((Enum<?>) constant).name());
                return names;
            }
        }
        return List.of();
    }

    /**
     *  Ask Champions for the loot it would drop at a tier.
     *
     *  <p>Where the host has no such method, an empty list is returned and the addon's own simulation
     *  is used instead.</p>
     */
    public static List<ItemStack> previewDrops(final int tier) {
        try {
            final Class<?> type = Class.forName(CONFIG_LOOT_CLASS);
            final Method method = type.getMethod("getLootDrops", int.class);
            // The method is static, hence the null receiver. A result that is not a List falls
            // through to the empty list.
            final Object result = method.invoke(null, tier);
            if (result instanceof final List<?> list) return (List<ItemStack>) list;
        } catch (final ClassNotFoundException e) {
            CalriLia.LOGGER.debug("{} is absent; the loot preview will use the addon's own simulation",
                    CONFIG_LOOT_CLASS);
        } catch (final Throwable t) {
            CalriLia.LOGGER.warn("could not ask Champions for its loot preview", t);
        }
        return List.of();
    }

    /** Whether the host still answers {@link #previewDrops reflectively}; probed, never assumed. */
    public static boolean hasHostPreview() {
        // Any failure to find the class or the method, of whatever kind, counts as no host
        // preview.
        try {
            Class.forName(CONFIG_LOOT_CLASS).getMethod("getLootDrops", int.class);
            return true;
        } catch (final Throwable t) {
            return false;
        }
    }

    /**
     *  How the host's loot tiers compare with an expected drop list.
     *
     *  <p>{@code missing} are expected tiers the host has no loot for, {@code stale} are tiers the host
     *  still has loot for although none is expected, and {@code unverified} are expected tiers above the
     *  probe limit that were not checked.</p>
     */
    public record InPlay(boolean checkable, List<Integer> missing, List<Integer> stale,
                         List<Integer> unverified) {

        /**
         * Also true for an unverifiable result, whose lists are all empty. Read checkable first
         * when that matters.
         */
        public boolean ok() {
            return missing.isEmpty() && stale.isEmpty() && unverified.isEmpty();
        }

        /**
         * Parts are joined with "; " in a fixed order. For example, missing [3] and stale [5] give
         * "empty in the host: [3]; still present from before: [5]".
         */
        public String detail() {
            if (!checkable) return "unverifiable";
            if (ok()) return "ok";
            final StringBuilder sb = new StringBuilder();
            if (!missing.isEmpty()) sb.append("empty in the host: ").append(missing);
            if (!stale.isEmpty()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append("still present from before: ").append(stale);
            }
            if (!unverified.isEmpty()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append("above the tier ceiling, cannot be checked: ").append(unverified);
            }
            return sb.toString();
        }
    }

    /**
     *  Ask the host's loot preview for every tier from 0 up to the highest expected tier (at least
     *  {@link #MAX_PROBE_TIER}) and compare the answers with the expected drop list. Expected tiers above
     *  {@link #MAX_PROBE_LIMIT} are not probed and are reported as unverified.
     */
    public static InPlay inPlay(final List<String> expectedRaw) {
        // Without a host preview nothing is probed, and every list is empty.
        if (!hasHostPreview()) return new InPlay(false, List.of(), List.of(), List.of());

        final TreeSet<Integer> expected = new TreeSet<>();
        // The sorted set folds duplicate tiers together and keeps unverified in ascending order.
        for (final LootDropCodec.Drop d : LootDropCodec.parse(expectedRaw).drops()) expected.add(d.tier());

        // A scaling field that cannot be read counts as off, so an empty tier 0 is then reported
        // as missing.
        final boolean scaling = readBoolean(ChampionsConfig.SERVER, FIELD_LOOT_SCALING, new ArrayList<>());
        int highest = MAX_PROBE_TIER;
        final List<Integer> unverified = new ArrayList<>();
        for (final Integer tier : expected) {
            if (tier == null) continue;
            // Example: expected tiers {2, 12, 300} give highest 12 and unverified [300], so tiers
            // 0 to 12 are probed.
            if (tier <= MAX_PROBE_LIMIT) highest = Math.max(highest, tier);
            else unverified.add(tier);
        }

        final List<Integer> missing = new ArrayList<>();
        final List<Integer> stale = new ArrayList<>();
        // Negative expected tiers lie below this range and appear in none of the three lists.
        for (int tier = 0; tier <= highest; tier++) {
            // Every probe repeats the class and method lookup, so one check costs highest + 1
            // reflective calls.
            final boolean hostHas = !previewDrops(tier).isEmpty();
            if (expected.contains(tier)) {
                //  With loot scaling on, an empty tier 0 is not reported as missing.
                if (!hostHas && !(tier == 0 && scaling)) missing.add(tier);
            } else if (hostHas) {
                stale.add(tier);
            }
        }
        return new InPlay(true, missing, stale, unverified);
    }

    // ------------------------------------------------------------------
    // Reflective field access
    // ------------------------------------------------------------------

    private static Object field(final Object target, final String name, final List<String> failed) {
        // getField sees only public fields, inherited ones included. A missing, unreadable or null
        // field is added to failed once.
        try {
            final Field field = target.getClass().getField(name);
            final Object value = field.get(target);
            if (value == null) failed.add(name);
            return value;
        } catch (final NoSuchFieldException e) {
            CalriLia.LOGGER.info("Champions has no loot setting '{}' on this version; that control is hidden", name);
            failed.add(name);
            return null;
        } catch (final Throwable t) {
            CalriLia.LOGGER.warn("could not read Champions' loot setting '{}'", name, t);
            failed.add(name);
            return null;
        }
    }

    private static List<String> readStringList(final Object server, final String name, final List<String> unavailable) {
        final Object value = field(server, name, unavailable);
        if (value instanceof final ForgeConfigSpec.ConfigValue<?> cv) {
            final Object current = cv.get();
            if (current instanceof final List<?> list) {
                final List<String> out = new ArrayList<>(list.size());
                // Null elements are dropped and the rest turned into strings, so the result can be
                // shorter than the host's list.
                for (final Object element : list) if (element != null) out.add(String.valueOf(element));
                return out;
            }
        }
        // A fresh mutable list, also when the field exists but holds no list.
        return new ArrayList<>();
    }

    private static String readEnumName(final Object server, final String name, final List<String> unavailable) {
        final Object value = field(server, name, unavailable);
        if (value instanceof final ForgeConfigSpec.EnumValue<?> ev) {
            final Object current = ev.get();
            if (current instanceof final Enum<?> e) return e.name();
        }
        return "";
    }

    private static boolean readBoolean(final Object server, final String name, final List<String> unavailable) {
        final Object value = field(server, name, unavailable);
        // A null from get() reads as false.
        if (value instanceof final ForgeConfigSpec.BooleanValue bv) return Boolean.TRUE.equals(bv.get());
        return false;
    }

    /**
     *  Set a {@link ForgeConfigSpec.ConfigValue} through its raw type, since the value type of a field
     *  reached through {@link #field} is not known here. A value the entry rejects is recorded as failed.
     */
    private static void setRaw(final ForgeConfigSpec.ConfigValue value, final Object newValue,
                               final List<String> failed, final String name) {
        try {
            value.set(newValue);
        } catch (final Throwable t) {
            CalriLia.LOGGER.warn("could not set Champions' loot setting '{}'", name, t);
            failed.add(name);
        }
    }

    /**
     *  Set an enum-backed {@link ForgeConfigSpec.EnumValue} by its constant's name, ignoring case.
     *
     *  <p>A name that fails to resolve is refused rather than written, so the edit shows up as one that
     *  did not happen.</p>
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean setEnumByName(final Object enumValue, final String name) {
        // Only the current value's enum class is searched, so a null current value refuses every
        // name.
        if (!(enumValue instanceof final ForgeConfigSpec.EnumValue ev)) return false;
        final Object current = ev.get();
        if (!(current instanceof final Enum currentEnum)) return false;
        for (final Object constant : currentEnum.getClass().getEnumConstants()) {
            // Case is ignored. The first constant in declaration order that matches is written.
            if (((Enum<?>) constant).name().equalsIgnoreCase(name)) {
                ev.set(constant);
                return true;
            }
        }
        return false;
    }

}
