/*
 * Carries the host's Champions stage-list settings as text keyed by field name, with a flag that
 * tells a request apart from a packet of values. Decoding caps the entry count and the key and
 * value lengths before anything is stored. On the server thread, a request is answered through a
 * per-class throttle. An edit from a permitted player, with GameStages loaded, has each list
 * parsed and written into the matching public field of ChampionsConfig.STAGE, then the spec is
 * saved, a live bake is tried, the player is told the outcome and the result is broadcast. readAll
 * builds the answer map from the same field table.
 */
package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.compat.ChampionReload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
 * The host's Champions stage config: the stage lists for entities and tiers.
 * Same contract as {@link HostCommonCfgPacket}.
 *
 * <p>The values are only sent and saved when GameStages is loaded on the host;
 * otherwise every field is reported as unavailable and edits are refused.
 */
public class HostStageCfgPacket {

    /**
     * Empty and unmodifiable on request packets; otherwise the map handed to the constructor,
     * stored as given.
     */
    public final Map<String, String> values; // field name -> value text
    public final boolean request; // true = "send me the values", false = "here are the values"

    /**
     * Passed to checkCount when decoding; FIELDS has two entries, so a full answer stays well
     * under it.
     */
    private static final int MAX_ENTRIES = 8;
    private static final int MAX_KEY_LENGTH = 64;
    /**
     * Since both known fields are lists, this limit only applies to values under keys this class
     * does not know.
     */
    private static final int MAX_SCALAR_LENGTH = 256;

    public HostStageCfgPacket(Map<String, String> values) {
        this.values = values == null ? Map.of() : values;
        this.request = false;
    }

    private HostStageCfgPacket(boolean request) {
        this.values = Map.of();
        this.request = request;
    }

    public static HostStageCfgPacket request() {
        return new HostStageCfgPacket(true);
    }

    public boolean isRequest() {
        return request;
    }

    /**
     * A request is just the flag; otherwise the entry count follows, then each key and value as
     * strings, in the map's iteration order.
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

    /**
     * One over-long entry throws and rejects the whole packet; a repeated key keeps the last value
     * read.
     */
    public static HostStageCfgPacket dec(FriendlyByteBuf b) {
        if (b.readBoolean()) {
            return request();
        }

        // The count goes through checkCount before it sizes the HashMap.
        int count = ChampionConfigLimits.checkCount(b.m_130242_(), MAX_ENTRIES, "stage config entries");
        var m = new HashMap<String, String>(count);
        for (int i = 0; i < count; i++) {
            String key = b.m_130277_();
            String value = b.m_130277_();
            // For example, a 300-character value under "entityStages" is accepted up to
            // MAX_LIST_VALUE_LENGTH, while the same value under an unknown key exceeds the 256
            // limit and throws.
            if (key.length() > MAX_KEY_LENGTH || value.length() > maxValueLength(key, MAX_SCALAR_LENGTH)) {
                throw new IllegalArgumentException("stage config entry is too long: " + key);
            }
            m.put(key, value);
        }
        return new HostStageCfgPacket(m);
    }

    /**
     * Shared by every instance and consulted only for requests, not for edits.
     */
    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    /** Every stage setting, keyed by its field name, which is also its wire key. */
    private static final Map<String, Kind> FIELDS;

    /**
     * A single kind still lets STAGE_LIST_KEYS be derived from FIELDS the same way as in the
     * common packet.
     */
    private enum Kind {
        LIST
    }

    private static final Set<String> STAGE_LIST_KEYS;

    static {
        Map<String, Kind> fields = new LinkedHashMap<>();
        fields.put("entityStages", Kind.LIST);
        fields.put("tierStages", Kind.LIST);
        FIELDS = Collections.unmodifiableMap(fields);
        STAGE_LIST_KEYS = FIELDS.entrySet().stream()
            .filter(e -> e.getValue() == Kind.LIST)
            .map(Map.Entry::getKey)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * List keys get the shared list limit; any other key gets the caller's scalar limit.
     */
    static int maxValueLength(String key, int scalarMax) {
        return STAGE_LIST_KEYS.contains(key) ? ServerCfgSchema.MAX_LIST_VALUE_LENGTH : scalarMax;
    }

    public static int fieldCount() {
        return FIELDS.size();
    }

    public static List<String> wireKeys() {
        return new ArrayList<>(FIELDS.keySet());
    }

    /**
     * The work runs later on the server thread through enqueueWork; the packet is marked handled
     * at once, before that work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            // A null sender means no player sent this, as for a packet received on the client.
            if (player == null) return;
            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            // Requests skip the edit-permission check, so any player may ask, limited only by the
            // throttle.
            if (request) {
                try {
                    if (THROTTLE.allow(player)) {
                        CfgNet.sendHostStageCfgTo(player);
                    }
                } catch (Throwable t) {
                    CalriLia.LOGGER.error("could not answer a stage-config request", t);
                }
                return;
            }

            // Permission is checked before GameStages, so a player who may not edit never learns
            // whether it is loaded.
            if (!EditPermission.mayEdit(player)) {
                player.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                return;
            }

            // Stage settings are only edited when GameStages is loaded on the host.
            if (!gameStagesLoaded()) {
                player.m_213846_(Component.m_237115_("co.hs.no_game_stages"));
                return;
            }

            // Collects keys that were not written; the remaining edits are still saved.
            var skipped = new ArrayList<String>();
            try {
                var stage = ChampionsConfig.STAGE;
                applyLists(stage, skipped);

                // Saving follows applyLists so that the values just set are the ones written;
                // baking follows the save.
                ChampionsConfig.STAGE_SPEC.save();
                ChampionReload.BakeResult baked = ChampionReload.bakeStageConfig();

                if (skipped.isEmpty()) {
                    player.m_213846_(Component.m_237115_("co.msg.host_stage_saved"));
                } else {
                    player.m_213846_(Component.m_237110_(
                        "co.msg.host_stage_saved_partial", String.join(", ", skipped)));
                }
                // Sent in addition to the saved message whenever the bake result is anything other
                // than APPLIED.
                if (baked != ChampionReload.BakeResult.APPLIED) {
                    player.m_213846_(Component.m_237115_("co.msg.saved_not_live"));
                }

                CfgNet.broadcastHostStageCfgTo(server);
            } catch (Throwable t) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing again here.
                CalriLia.LOGGER.error("host stage config save failed", t);
                player.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(t.getMessage())));
            }
        });
        c.setPacketHandled(true);
    }

    /**
     * Only keys in FIELDS are looked at, so unknown keys in values are ignored, and a key that was
     * not sent leaves its setting untouched. A non-null field that is not a ConfigValue is passed
     * over without being listed as skipped.
     */
    private void applyLists(Object stage, List<String> skipped) {
        for (var entry : FIELDS.entrySet()) {
            String field = entry.getKey();
            String raw = values.get(field);
            if (raw == null) continue;
            List<String> parsed = parseList(raw);
            if (parsed == null) { skipped.add(field); continue; }
            Object value = resolve(stage, field, skipped, field);
            if (!(value instanceof ForgeConfigSpec.ConfigValue<?> cv)) continue;
            try {
                setConfigValue(cv, parsed);
            } catch (Throwable t) {
                CalriLia.LOGGER.info(
                    "Champions refused the value for stage setting '{}': {}", field, t.toString());
                skipped.add(field);
            }
        }
    }

    // ---------------------------------------------------------------- answer

    public static Map<String, String> readAll(List<String> unavailable) {
        // LinkedHashMap keeps FIELDS order, so entityStages comes before tierStages.
        Map<String, String> out = new LinkedHashMap<>();
        // Without GameStages both keys are listed as unavailable and the map is empty.
        if (!gameStagesLoaded()) {
            // Without GameStages there are no stage settings to send.
            unavailable.addAll(FIELDS.keySet());
            return out;
        }
        Object stage;
        try {
            stage = ChampionsConfig.STAGE;
        } catch (Throwable t) {
            CalriLia.LOGGER.warn("could not reach the Champions stage config", t);
            // Here the map comes back empty without marking any field unavailable.
            return out;
        }
        if (stage == null) return out;

        for (String field : FIELDS.keySet()) {
            Object value = readFieldQuietly(stage, field);
            if (value instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                String joined;
                try {
                    joined = joinList(cv.get());
                } catch (Throwable t) {
                    // A list that cannot be read is reported as unavailable.
                    CalriLia.LOGGER.warn(
                        "the host's {} setting could not be read ({}); it is not sent to editors",
                        field, t.getMessage());
                    unavailable.add(field);
                    continue;
                }
                // An oversized list is left out and reported rather than cut short.
                if (ServerCfgSchema.fitsOnTheWire(joined)) {
                    out.put(field, joined);
                } else {
                    CalriLia.LOGGER.warn(
                        "the host's {} list is {} characters, longer than a message can carry ({}); it is not sent to editors",
                        field, joined.length(), ServerCfgSchema.MAX_LIST_VALUE_LENGTH);
                    unavailable.add(field);
                }
            } else {
                unavailable.add(field);
            }
        }
        return out;
    }

    /** Whether Champions reports GameStages as loaded on this host. */
    public static boolean gameStagesLoaded() {
        try {
            // Asked by reflection, so a missing class or method, or any non-Boolean result, yields
            // false.
            Class<?> utils = Class.forName("top.theillusivec4.champions.common.util.Utils");
            Object result = utils.getMethod("isGameStagesLoaded").invoke(null);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not ask Champions whether GameStages is loaded", t);
            return false;
        }
    }

    // ---------------------------------------------------------------- shared

    private static Object readFieldQuietly(Object holder, String fieldName) {
        // Null for a null holder or any lookup failure; readAll treats that as unavailable.
        if (holder == null) return null;
        try {
            return holder.getClass().getField(fieldName).get(holder);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Adds the key to skipped whenever it returns null: a null field value, a missing field or any
     * other failure.
     */
    private static Object resolve(Object holder, String fieldName, List<String> skipped, String wireKey) {
        try {
            Field field = holder.getClass().getField(fieldName);
            Object value = field.get(holder);
            if (value == null) { skipped.add(wireKey); }
            return value;
        } catch (NoSuchFieldException e) {
            CalriLia.LOGGER.info(
                "Champions has no stage setting '{}'; ignoring that edit", fieldName);
            skipped.add(wireKey);
            return null;
        } catch (Throwable t) {
            CalriLia.LOGGER.warn(
                "could not read the Champions stage setting '{}'", fieldName, t);
            skipped.add(wireKey);
            return null;
        }
    }

    /**
     * The raw type lets a List<String> be passed to any ConfigValue; a type that does not match
     * surfaces as an exception that applyLists catches.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setConfigValue(ForgeConfigSpec.ConfigValue cv, Object value) {
        cv.set(value);
    }

    /**
     * Null items are dropped and anything that is not a List gives "". For example, ["a", null,
     * "b"] becomes "a\nb".
     */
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

    /**
     * A null result means the text could not be parsed, and applyLists then marks the key as
     * skipped.
     */
    private static List<String> parseList(String raw) {
        return ServerCfgSchema.parseList(raw);
    }
}
