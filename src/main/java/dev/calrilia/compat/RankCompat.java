package dev.calrilia.compat;

import dev.calrilia.CalriLia;
import dev.calrilia.config.RankSchema;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads Champions' rank table and live champion data for display. Every read is reflective and guarded, so a
 * member that stops existing hides a panel rather than taking a tooltip or a screen with it.
 *
 * <p>Where a rank has a chance instead of a weight, the chance is scaled to a weight at 4-decimal precision.
 * Colours are normalised to {@code #RRGGBB} through {@link RankSchema#normaliseColor}.
 */
public final class RankCompat {

    private RankCompat() {}

    // One rank tier as it stands on this host. Weight is the rank's weight, or its chance scaled to 0..10000.
    public record RankView(int tier, int numAffixes, int growthFactor, int weight, String defaultColor, List<String> effects, List<String> presetAffixes) {}

    // A live champion's tier and its rank's default colour.
    public record ChampionInfo(int tier, String color) {}

    /**
     * The live champion behind this entity: its tier and its rank's default colour, or null for a plain mob
     * or when the host cannot be read.
     */
    public static ChampionInfo champion(Object entity) {
        // A null entity is treated as a plain mob, not as an error.
        if (entity == null) { return null; }
        try {
            Object client = RankCompat.clientOf(entity);
            if (client == null) { return null; }
            Object rank = RankCompat.method(client.getClass(), "getRank").invoke(client);
            // An empty Optional means the entity's champion data carries no rank, and it is
            // treated as a plain mob.
            if (!(rank instanceof Optional<?> opt) || opt.isEmpty()) { return null; }
            Object tierRecord = opt.get();
            Object tier = RankCompat.method(tierRecord.getClass(), "getTier").invoke(tierRecord);
            if (!(tier instanceof Integer tierValue)) { return null; }
            // readColor never throws, so an unreadable colour still yields the tier, paired with
            // white.
            return new ChampionInfo(tierValue, RankCompat.readColor(tierRecord.getClass(), tierRecord));
        } catch (final ClassNotFoundException e) {
            CalriLia.LOGGER.debug("this Champions build has no champion capability; the health bar is not drawn");
            return null;
        } catch (final Throwable t) {
            CalriLia.LOGGER.debug("could not read a champion's rank: {}", t.toString());
            return null;
        }
    }

    // The shared lookup behind every champion read: the client-side data of an entity's champion capability,
    // or null.
    private static Object clientOf(Object entity) throws Exception {
        Class<?> championCapability = RankCompat.type("top.theillusivec4.champions.common.capability.ChampionCapability");
        // getCapability is static, hence the null receiver.
        Object optional = RankCompat.method(championCapability, "getCapability", Entity.class).invoke(null, entity);
        if (optional == null) { return null; }
        // orElse is looked up with an Object parameter, the erased form of a generic parameter.
        // The null is cast so it is passed as one argument, not as a null varargs array.
        Object champion = RankCompat.method(optional.getClass(), "orElse", Object.class).invoke(optional, (Object)null);
        if (champion == null) { return null; }
        return RankCompat.method(champion.getClass(), "getClient").invoke(champion);
    }

    // Resolved `Class` and `Method` objects are cached and reused.
    //
    // The key includes the parameter types so overloads cannot collide, and a method is keyed by its owner
    // rather than its name alone.
    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private static Class<?> type(String binaryName) throws ClassNotFoundException {
        // Check, then put: two threads may both resolve the same name, and the later put replaces
        // an equal result. A name that fails to resolve is never cached and is tried again on
        // every call.
        Class<?> found = RankCompat.CLASSES.get(binaryName);
        if (found != null) { return found; }
        Class<?> resolved = Class.forName(binaryName);
        RankCompat.CLASSES.put(binaryName, resolved);
        return resolved;
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Owners are runtime classes, so each concrete class gets its own entries. Example:
        // "...ChampionCapability#getCapability;net.minecraft.world.entity.Entity". A no-argument
        // method has no ';' part.
        StringBuilder key = new StringBuilder(owner.getName()).append('#').append(name);
        for (Class<?> parameter : parameterTypes) { key.append(';').append(parameter.getName()); }
        String k = key.toString();
        Method found = RankCompat.METHODS.get(k);
        if (found != null) { return found; }
        // getMethod finds public methods only, inherited ones included. A missing method is not
        // cached and throws again on the next call.
        Method resolved = owner.getMethod(name, parameterTypes);
        RankCompat.METHODS.put(k, resolved);
        return resolved;
    }

    /**
     * The live champion's tier, or null for a plain mob and for a host that cannot say.
     */
    public static Integer championTier(Object entity) {
        ChampionInfo champion = RankCompat.champion(entity);
        return champion == null ? null : champion.tier();
    }

    // The translation keys of a champion's affixes, read from its client-side data through
    // `toLanguageKey()`; empty when there is no champion or it cannot be read.
    public static List<String> affixLanguageKeys(Object entity) {
        List<String> keys = new ArrayList<>();
        if (entity == null) { return keys; }
        try {
            Object client = RankCompat.clientOf(entity);
            if (client == null) { return keys; }
            Object affixes = RankCompat.method(client.getClass(), "getAffixes").invoke(client);
            if (!(affixes instanceof Iterable<?> iterable)) { return keys; }
            for (Object affix : iterable) {
                if (affix == null) { continue; }
                Object key = RankCompat.method(affix.getClass(), "toLanguageKey").invoke(affix);
                // Null affixes and empty keys are skipped, so the list may be shorter than the
                // champion's affixes.
                if (key instanceof String name && !name.isEmpty()) { keys.add(name); }
            }
        } catch (final ClassNotFoundException e) {
            CalriLia.LOGGER.debug("this Champions build has no champion capability; affixes are not listed");
        } catch (final Throwable t) {
            CalriLia.LOGGER.debug("could not read a champion's affixes: {}", t.toString());
        }
        return keys;
    }

    // The rank's default colour as an RGB int, or white.
    public static int rankColor(int tier) {
        // Reads the whole rank table on every call, so use rankColors() for several tiers. The
        // first rank with this tier decides, even when its colour is malformed.
        for (RankView rv : RankCompat.readRanks()) {
            if (rv.tier() != tier) { continue; }
            String c = rv.defaultColor();
            if (c != null && c.startsWith("#") && c.length() == 7) {
                try {
                    // The mask keeps the result within 0..0xFFFFFF even for a signed string such
                    // as "#-00001", which gives 0xFFFFFF.
                    return Integer.parseInt(c.substring(1), 16) & 0xFFFFFF;
                } catch (final NumberFormatException ignored) {
                    return 0xFFFFFF;
                }
            }
            return 0xFFFFFF;
        }
        return 0xFFFFFF;
    }

    /**
     * Every rank's default colour in one rank-table read, white where a colour cannot be parsed.
     */
    public static Map<Integer, Integer> rankColors() {
        // Insertion order follows the rank table. A repeated tier keeps its first position but
        // takes the later colour.
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (RankView rv : RankCompat.readRanks()) {
            String c = rv.defaultColor();
            if (c != null && c.startsWith("#") && c.length() == 7) {
                try {
                    out.put(rv.tier(), Integer.parseInt(c.substring(1), 16) & 0xFFFFFF);
                    continue;
                } catch (final NumberFormatException ignored) {
                    // fall through to white
                }
            }
            out.put(rv.tier(), 0xFFFFFF);
        }
        return out;
    }

    /**
     * Read Champions' whole rank table into {@link RankView}s, live on every call. A rank whose tier, affix
     * count or growth factor cannot be read is skipped; the other fields degrade to neutral defaults.
     */
    public static List<RankView> readRanks() {
        List<RankView> out = new ArrayList<>();
        try {
            Class<?> rankManager = Class.forName("top.theillusivec4.champions.common.rank.RankManager");
            Object ranksObj = rankManager.getMethod("getRanks").invoke(null);
            // Only the map's values are read, in the host map's order. A result that is not a map
            // gives an empty list.
            if (!(ranksObj instanceof Map<?, ?> ranks)) { return out; }
            for (Object rankTier : ranks.values()) {
                RankView rv = RankCompat.readRank(rankTier);
                if (rv != null) { out.add(rv); }
            }
        } catch (final Throwable t) {
            CalriLia.LOGGER.warn("could not read the Champions rank table", t);
        }
        return out;
    }

    private static RankView readRank(Object rank) {
        try {
            Class<?> t = rank.getClass();
            // The casts unbox an Integer, so a null or another type throws and the whole rank is
            // skipped.
            int tier = (int) RankCompat.invoke(t, rank, "getTier");
            int numAffixes = (int) RankCompat.invoke(t, rank, "getNumAffixes");
            int growthFactor = (int) RankCompat.invoke(t, rank, "getGrowthFactor");
            int weight = RankCompat.readWeight(t, rank);
            String color = RankCompat.readColor(t, rank);
            List<String> effects = RankCompat.readEffects(t, rank);
            List<String> presetAffixes = RankCompat.readAffixIds(RankCompat.invoke(t, rank, "getPresetAffixes"));
            return new RankView(tier, numAffixes, growthFactor, weight, color, effects, presetAffixes);
        } catch (final Throwable t) {
            CalriLia.LOGGER.warn("skipping a Champions rank that could not be read: {}", t.toString());
            return null;
        }
    }

    // Relative table weight: getWeight() where present, otherwise getChance() scaled to 0..10000; 0 when
    // neither can be read.
    private static int readWeight(Class<?> t, Object rank) {
        try {
            Object w = RankCompat.invoke(t, rank, "getWeight");
            // A getWeight that returns no Number also falls through to the chance.
            if (w instanceof Number n) { return n.intValue(); }
        } catch (final NoSuchMethodException expected) {
            // method absent on this build; fall through to the chance read
        } catch (final Throwable e) {
            CalriLia.LOGGER.debug("could not read a rank weight", e);
        }
        try {
            Object chance = RankCompat.invoke(t, rank, "getChance");
            if (!(chance instanceof Number n)) { return 0; }
            // Example: chance 0.25 gives 2500, and 0.00005 rounds up to 1. A negative chance
            // clamps to 0, and NaN rounds to 0.
            long scaled = Math.round(n.doubleValue() * 10000.0D);
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, scaled));
        } catch (final Throwable e) {
            CalriLia.LOGGER.debug("could not read a rank chance", e);
            return 0;
        }
    }

    // The rank's default colour as #RRGGBB: from a bare number, from the holder's serialize() result, or from
    // the holder itself; white when none of these can be read. Never throws.
    private static String readColor(Class<?> t, Object rank) {
        Object holder;
        try { holder = RankCompat.invoke(t, rank, "getDefaultColor"); } catch (final Throwable e) {
            CalriLia.LOGGER.debug("could not read a rank colour", e);
            return "#FFFFFF";
        }
        if (holder == null) { return "#FFFFFF"; }
        if (holder instanceof Number n) { return RankSchema.normaliseColor(n.intValue()); }
        try {
            Method serialize = holder.getClass().getMethod("serialize");
            Object serialized = serialize.invoke(holder);
            if (serialized != null) {
                // A null from normaliseColor means the serialized form did not parse, and the
                // holder itself is tried next.
                String fromSerialized = RankSchema.normaliseColor(serialized);
                if (fromSerialized != null) { return fromSerialized; }
            }
        } catch (final Throwable ignored) {
            // no usable serialize(); fall through to parsing the holder itself
        }
        String normalised = RankSchema.normaliseColor(holder);
        return normalised != null ? normalised : "#FFFFFF";
    }

    // Effects are tuples read through getA()/getB(), as "effect-id;amplifier"; unreadable entries are dropped.
    private static List<String> readEffects(Class<?> t, Object rank) {
        List<String> out = new ArrayList<>();
        Object effects;
        try { effects = RankCompat.invoke(t, rank, "getEffects"); } catch (final Throwable e) {
            CalriLia.LOGGER.debug("could not read rank effects", e);
            return out;
        }
        if (!(effects instanceof Iterable<?> iterable)) { return out; }
        for (Object entry : iterable) {
            try {
                // Looked up on each entry's own class. A null entry, or one without getA/getB, is
                // skipped.
                Object effect = entry.getClass().getMethod("getA").invoke(entry);
                Object amplifier = entry.getClass().getMethod("getB").invoke(entry);
                String id = RankCompat.effectId(effect);
                // An amplifier that is not a Number is written as 0, as in "<id>;0".
                if (id != null) { out.add(id + ";" + (amplifier instanceof Number n ? n.intValue() : 0)); }
            } catch (final Throwable t0) {
                CalriLia.LOGGER.debug("skipping an unreadable rank effect", t0);
            }
        }
        return out;
    }

    // Unwrap a value() holder when present, then resolve through the MobEffect registry. Null drops the entry.
    private static String effectId(Object effect) {
        if (effect == null) { return null; }
        Object resolved = effect;
        try {
            // A holder whose value() returns null is resolved as itself.
            Object v = effect.getClass().getMethod("value").invoke(effect);
            if (v != null) { resolved = v; }
        } catch (final Throwable ignored) {
            // no value() holder; resolve directly
        }
        try {
            // An object that is not a MobEffect throws here, and the entry is dropped.
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey((MobEffect) resolved);
            return key == null ? null : key.toString();
        } catch (final Throwable t) {
            CalriLia.LOGGER.debug("could not resolve an effect id", t);
            return null;
        }
    }

    // Preset affix identifiers; an entry without a readable getIdentifier() contributes nothing.
    private static List<String> readAffixIds(Object presetAffixes) {
        List<String> out = new ArrayList<>();
        if (!(presetAffixes instanceof Iterable<?> iterable)) { return out; }
        for (Object entry : iterable) {
            try {
                Object identifier = entry.getClass().getMethod("getIdentifier").invoke(entry);
                // Uses the identifier's toString as given. A null identifier adds nothing.
                if (identifier != null) { out.add(identifier.toString()); }
            } catch (final Throwable t) {
                // no readable identifier: skip this entry
            }
        }
        return out;
    }

    // Invoke a no-argument method through the method cache.
    private static Object invoke(Class<?> t, Object o, String name) throws Exception {
        // For no-argument methods only. The lookup goes through the same cache as method().
        return RankCompat.method(t, name).invoke(o);
    }
}
