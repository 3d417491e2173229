package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.compat.ChampionReload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.champions.common.config.ChampionsConfig;

/**
 * The host's Champions common config. A request packet asks the server for the
 * current values; a value packet carries edits back, which the server applies
 * only for players allowed to edit, then saves and broadcasts.
 *
 * <p>Every setting travels as a string keyed by the name of its field in
 * {@code ChampionsConfig.COMMON}, and is parsed according to its {@link Kind}
 * on the server.
 */
public class HostCommonCfgPacket {

    public final Map<String, String> values; // field name -> value text
    public final boolean request; // true = "send me the values", false = "here are the values"

    private static final int MAX_KEY_LENGTH = 64;
    private static final int MAX_SCALAR_LENGTH = 256;
    private static final int MAX_LIST_LENGTH = 32_767;

    public HostCommonCfgPacket(Map<String, String> values) {
        this.values = values == null ? Map.of() : values;
        this.request = false;
    }

    private HostCommonCfgPacket(boolean request) {
        this.values = Map.of();
        this.request = request;
    }

    /** "Give me the host's common config." */
    public static HostCommonCfgPacket request() {
        return new HostCommonCfgPacket(true);
    }

    /** True when this packet only asks for the values. */
    public boolean isRequest() {
        return request;
    }

    /**
     * The write order must mirror dec: the flag, then the count, then key and value for each
     * entry. A request carries only the flag, matching dec's early return.
     */
    public void enc(FriendlyByteBuf b) {
        b.writeBoolean(request);
        if (request) {
            return;
        }
        b.m_130130_(values.size());
        for (var e : values.entrySet()) {
            b.m_130070_(e.getKey());
            b.m_130070_(e.getValue());
        }
    }

    public static HostCommonCfgPacket dec(FriendlyByteBuf b) {
        if (b.readBoolean()) {
            return request();
        }

        // The count is bounded, at most 128, before it sizes the map, so a large declared count is
        // refused before anything is allocated.
        int count = ChampionConfigLimits.checkCount(b.m_130242_(), 128, "common config entries");
        var m = new HashMap<String, String>(count);
        for (int i = 0; i < count; i++) {
            String key = b.m_130277_();
            String value = b.m_130277_();
            // A key outside HOST_LIST_KEYS, unknown keys included, gets the scalar limit. One
            // entry over its limit rejects the whole packet, not just that entry.
            if (key.length() > MAX_KEY_LENGTH || value.length() > maxValueLength(key, MAX_SCALAR_LENGTH)) {
                throw new IllegalArgumentException("common config entry is too long: " + key);
            }
            // With a repeated key, the later value wins.
            m.put(key, value);
        }
        return new HostCommonCfgPacket(m);
    }

    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    /** How a setting's text is parsed and written. */
    private enum Kind {
        INT, BOOL, LIST, ENUM
    }

    /** Every common setting, keyed by its field name, which is also its wire key. */
    private static final Map<String, Kind> FIELDS;
    private static final Set<String> HOST_LIST_KEYS;

    static {
        // Insertion order fixes the order of readAll's answer and of wireKeys, and the order in
        // which settings of one kind are applied.
        Map<String, Kind> fields = new LinkedHashMap<>();
        fields.put("beaconProtectionRange", Kind.INT);
        fields.put("championSpawners", Kind.BOOL);
        fields.put("deathMessageTier", Kind.INT);
        fields.put("dimensionList", Kind.LIST);
        fields.put("dimensionPermission", Kind.ENUM);
        fields.put("entitiesList", Kind.LIST);
        fields.put("entitiesPermission", Kind.ENUM);
        fields.put("showHud", Kind.BOOL);
        fields.put("showParticles", Kind.BOOL);
        fields.put("enableTOPIntegration", Kind.BOOL);
        fields.put("bossBarBlackList", Kind.LIST);
        fields.put("enableDebug", Kind.BOOL);
        fields.put("allowChampionsList", Kind.BOOL);
        fields.put("allowChampionsPermission", Kind.ENUM);
        FIELDS = Collections.unmodifiableMap(fields);
        // This is derived from FIELDS, so marking a field as LIST is enough to give it the long
        // value limit in dec.
        HOST_LIST_KEYS = FIELDS.entrySet().stream()
            .filter(e -> e.getValue() == Kind.LIST)
            .map(Map.Entry::getKey)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * For example, maxValueLength("dimensionList", 256) returns 32767, while
     * maxValueLength("showHud", 256) returns 256, as does any unknown key.
     */
    static int maxValueLength(String key, int scalarMax) {
        return HOST_LIST_KEYS.contains(key) ? MAX_LIST_LENGTH : scalarMax;
    }

    static boolean isListKey(String wireKey) {
        return HOST_LIST_KEYS.contains(wireKey);
    }

    /** How many settings a full answer carries. */
    public static int fieldCount() {
        return FIELDS.size();
    }

    /** The keys we know how to apply. */
    public static List<String> wireKeys() {
        // This is a fresh copy, so callers may change it without touching FIELDS.
        return new ArrayList<>(FIELDS.keySet());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The work runs later; setPacketHandled below is called right after queueing, not after
        // this work finishes.
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            if (player == null) return;
            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            // Requests skip the edit-permission check and are limited only by the throttle. A
            // failure is logged and nothing is sent back.
            if (request) {
                try {
                    if (THROTTLE.allow(player)) {
                        CfgNet.sendHostCommonCfgTo(player);
                    }
                } catch (Throwable t) {
                    CalriLia.LOGGER.error("could not answer a common-config request", t);
                }
                return;
            }

            // Edits are refused before any value is parsed or written.
            if (!EditPermission.mayEdit(player)) {
                player.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                return;
            }

            // Whatever cannot be written down is named out loud, and the rest is
            // saved rather than thrown away along with it.
            var skipped = new ArrayList<String>();
            try {
                // Each step sets values in memory and records the keys it could not set, so one
                // bad key does not stop the others.
                var common = ChampionsConfig.COMMON;
                applyInts(common, skipped);
                applyBooleans(common, skipped);
                applyLists(common, skipped);
                applyEnums(common, skipped);

                // The file is saved only after all four kinds are applied. If this or any later
                // step throws, the catch reports the failure and nothing is broadcast.
                ChampionsConfig.COMMON_SPEC.save();

                // Try to apply the saved values live; the player is told when
                // that did not happen.
                ChampionReload.BakeResult baked = ChampionReload.bakeCommonConfig();

                if (skipped.isEmpty()) {
                    player.m_213846_(Component.m_237115_("co.msg.host_common_saved"));
                } else {
                    player.m_213846_(Component.m_237110_(
                        "co.msg.host_common_saved_partial", String.join(", ", skipped)));
                }
                // Saving and going live are reported apart, so a partial-save message and
                // saved_not_live can both be sent.
                if (baked != ChampionReload.BakeResult.APPLIED) {
                    player.m_213846_(Component.m_237115_("co.msg.saved_not_live"));
                }

                // Every player gets the new values, not only the one who saved.
                CfgNet.broadcastHostCommonCfgTo(server);
                CfgNet.broadcastMobsTo(server);
            } catch (Throwable t) {
                CalriLia.LOGGER.error("common host config save failed", t);
                player.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(t.getMessage())));
            }
        });
        c.setPacketHandled(true);
    }

    // ---------------------------------------------------------------- apply

    private void applyInts(Object common, List<String> skipped) {
        forEachField(Kind.INT, (field, wireKey) -> {
            String raw = values.get(wireKey);
            if (raw == null) return;
            // Whitespace is trimmed, so " 42 " gives 42. "4.5" or "3000000000", which is beyond
            // int range, is skipped.
            OptionalInt parsed = parseInt(raw);
            // The text is parsed before resolve, so a malformed value never touches the config.
            if (parsed.isEmpty()) { skipped.add(wireKey); return; }
            Object value = resolve(common, field, skipped, wireKey);
            // resolve has already recorded a missing or null field, so this only returns.
            if (!(value instanceof ForgeConfigSpec.IntValue iv)) return;
            try {
                // A value that set refuses is logged and skipped, and the remaining settings are
                // still applied.
                iv.set(parsed.getAsInt());
            } catch (Throwable t) {
                logRefused(wireKey, t);
                skipped.add(wireKey);
            }
        });
    }

    private void applyBooleans(Object common, List<String> skipped) {
        // A boolean has only two spellings; anything else is skipped rather than
        // guessed at.
        forEachField(Kind.BOOL, (field, wireKey) -> {
            String raw = values.get(wireKey);
            if (raw == null) return;
            String trimmed = raw.trim();
            // " TRUE " gives true; "yes" or "1" is skipped.
            Boolean wanted = "true".equalsIgnoreCase(trimmed) ? Boolean.TRUE
                : "false".equalsIgnoreCase(trimmed) ? Boolean.FALSE : null;
            if (wanted == null) { skipped.add(wireKey); return; }
            Object value = resolve(common, field, skipped, wireKey);
            if (!(value instanceof ForgeConfigSpec.BooleanValue bv)) return;
            try {
                bv.set(wanted);
            } catch (Throwable t) {
                logRefused(wireKey, t);
                skipped.add(wireKey);
            }
        });
    }

    private void applyLists(Object common, List<String> skipped) {
        forEachField(Kind.LIST, (field, wireKey) -> {
            String raw = values.get(wireKey);
            if (raw == null) return;
            // parseList returns null for text it rejects, and that key is then skipped without
            // touching the config.
            List<String> parsed = parseList(raw);
            if (parsed == null) { skipped.add(wireKey); return; }
            Object value = resolve(common, field, skipped, wireKey);
            if (!(value instanceof ForgeConfigSpec.ConfigValue<?> cv)) return;
            try {
                setConfigValue(cv, parsed);
            } catch (Throwable t) {
                logRefused(wireKey, t);
                skipped.add(wireKey);
            }
        });
    }

    private void applyEnums(Object common, List<String> skipped) {
        forEachField(Kind.ENUM, (field, wireKey) -> {
            String raw = values.get(wireKey);
            if (raw == null) return;
            // " whitelist " becomes "WHITELIST". Locale.ROOT keeps the upper-casing independent of
            // the default locale.
            String wanted = raw.trim().toUpperCase(Locale.ROOT);
            // All three ENUM fields are first checked against the names from dimensionPermission's
            // type, or the fallback.
            if (!permissionNames().contains(wanted)) { skipped.add(wireKey); return; }
            Object value = resolve(common, field, skipped, wireKey);
            if (!(value instanceof ForgeConfigSpec.EnumValue<?> ev)) return;
            // The name is matched against the value's own enum type before it is written.
            if (!writeEnumByName(ev, wanted)) {
                skipped.add(wireKey);
            }
        });
    }

    private void forEachField(Kind kind, FieldVisitor visitor) {
        for (var entry : FIELDS.entrySet()) {
            if (entry.getValue() == kind) {
                // The field name and the wire key are the same string, so it is passed twice.
                visitor.visit(entry.getKey(), entry.getKey());
            }
        }
    }

    /** Called with a setting's field name and its wire key. */
    @FunctionalInterface
    private interface FieldVisitor {
        void visit(String field, String wireKey);
    }

    // ---------------------------------------------------------- answer side

    /** The host's current common config as wire strings. Settings that cannot
     * be read, or are too long to send, are left out and added to
     * {@code unavailable} instead. */
    public static Map<String, String> readAll(List<String> unavailable) {
        Map<String, String> out = new LinkedHashMap<>();
        Object common;
        try {
            common = ChampionsConfig.COMMON;
        } catch (Throwable t) {
            CalriLia.LOGGER.warn("could not reach the Champions common config", t);
            return out;
        }
        if (common == null) return out;

        for (var entry : FIELDS.entrySet()) {
            String field = entry.getKey();

            Object value = readFieldQuietly(common, field);
            // A missing or null field is reported as unavailable, not sent.
            if (value == null) { unavailable.add(field); continue; }

            switch (entry.getValue()) {
                case INT -> {
                    if (value instanceof ForgeConfigSpec.IntValue iv) {
                        out.put(field, String.valueOf(iv.get()));
                    } else { unavailable.add(field); }
                }
                case BOOL -> {
                    if (value instanceof ForgeConfigSpec.BooleanValue bv) {
                        out.put(field, String.valueOf(bv.get()));
                    } else { unavailable.add(field); }
                }
                case LIST -> {
                    if (value instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                        // Null items are dropped and the rest are joined with '\n'; [a, null, b]
                        // becomes "a\nb".
                        String joined = joinList(cv.get());
                        // A list that is too long is left out whole, not cut short.
                        if (ServerCfgSchema.fitsOnTheWire(joined)) {
                            out.put(field, joined);
                        } else {
                            CalriLia.LOGGER.warn(
                                "the host's {} list is {} characters, longer than a message can carry ({}); it is not sent to editors",
                                field, joined.length(), MAX_LIST_LENGTH);
                            unavailable.add(field);
                        }
                    } else { unavailable.add(field); }
                }
                case ENUM -> {
                    if (value instanceof ForgeConfigSpec.EnumValue<?> ev) {
                        Object current = ev.get();
                        // A value that is not an Enum is sent in its string form.
                        out.put(field, current instanceof Enum<?> e ? e.name() : String.valueOf(current));
                    } else { unavailable.add(field); }
                }
            }
        }
        // The permission names the editor may choose from travel as one extra
        // '\n'-joined entry.
        out.put(PERMISSIONS_KEY, String.join("\n", permissionNames()));
        return out;
    }

    /** Key of the extra entry listing the permission names; the leading nul
     * keeps it apart from any field name. */
    public static final String PERMISSIONS_KEY = "\0permissions";

    /** The values Champions allows for {@code dimensionPermission}, read from
     * its enum type. Falls back to {@link #PERMISSION_FALLBACK} when that type
     * cannot be read. */
    public static List<String> permissionNames() {
        try {
            Object common = ChampionsConfig.COMMON;
            // The names come from dimensionPermission alone and serve all ENUM fields.
            Object field = readFieldQuietly(common, "dimensionPermission");
            if (field instanceof ForgeConfigSpec.EnumValue<?> ev) {
                Class<?> type = enumClassOf(ev);
                if (type != null && type.isEnum()) {
                    var names = new ArrayList<String>();
                    for (Object constant : type.getEnumConstants()) {
                        names.add(((Enum<?>) constant).name());
                    }
                    // An enum type with no constants also falls back.
                    if (!names.isEmpty()) return names;
                }
            }
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not enumerate the permission values", t);
        }
        return PERMISSION_FALLBACK;
    }

    static final List<String> PERMISSION_FALLBACK = List.of("BLACKLIST", "WHITELIST");

    private static Object readFieldQuietly(Object holder, String fieldName) {
        if (holder == null) return null;
        try {
            // getField sees only public fields, inherited ones included. Any failure gives null,
            // with no log line.
            return holder.getClass().getField(fieldName).get(holder);
        } catch (Throwable t) {
            return null;
        }
    }

    // -------------------------------------------------------------- helpers

    /** A field that Champions does not have, or that cannot be read, is marked
     * as skipped rather than failing the whole save. */
    private static Object resolve(Object holder, String fieldName, List<String> skipped, String wireKey) {
        try {
            Field field = holder.getClass().getField(fieldName);
            Object value = field.get(holder);
            // A null setting is recorded as skipped without a log line.
            if (value == null) { skipped.add(wireKey); }
            return value;
        } catch (NoSuchFieldException e) {
            CalriLia.LOGGER.info(
                "Champions has no common setting '{}'; ignoring that edit", fieldName);
            skipped.add(wireKey);
            return null;
        } catch (Throwable t) {
            CalriLia.LOGGER.warn(
                "could not read the Champions common setting '{}'", fieldName, t);
            skipped.add(wireKey);
            return null;
        }
    }

    private static void logRefused(String wireKey, Throwable t) {
        CalriLia.LOGGER.info(
            "Champions refused the value for common setting '{}': {}", wireKey, t.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setConfigValue(ForgeConfigSpec.ConfigValue cv, Object value) {
        cv.set(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean writeEnumByName(ForgeConfigSpec.EnumValue ev, String name) {
        try {
            Class<? extends Enum> type = (Class<? extends Enum>) enumClassOf(ev);
            if (type == null) return false;
            // Enum.valueOf throws for a name the type lacks. That and any other failure return
            // false, so the key is skipped.
            ev.set(Enum.valueOf(type, name));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("rawtypes")
    private static Class<?> enumClassOf(ForgeConfigSpec.EnumValue ev) {
        try {
            // This reads the private "clazz" field of the EnumValue, which holds the enum class.
            // Anything else gives null.
            Field clazz = ev.getClass().getDeclaredField("clazz");
            clazz.setAccessible(true);
            Object value = clazz.get(ev);
            return value instanceof Class<?> type ? type : null;
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not read the enum type of a common value", t);
            return null;
        }
    }

    private static String joinList(Object value) {
        if (value instanceof List<?> list) {
            var sb = new StringBuilder();
            for (Object item : list) {
                if (item == null) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(item);
            }
            return sb.toString();
        }
        return "";
    }

    private static List<String> parseList(String raw) {
        return ServerCfgSchema.parseList(raw);
    }

    private static OptionalInt parseInt(String raw) {
        try {
            // A RuntimeException from parsing, such as a NumberFormatException, becomes an empty
            // result instead of escaping.
            return OptionalInt.of(Integer.parseInt(raw.trim()));
        } catch (RuntimeException e) {
            return OptionalInt.empty();
        }
    }
}
