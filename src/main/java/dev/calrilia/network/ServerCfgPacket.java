package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.compat.ChampionReload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.champions.common.config.ChampionsConfig;

/**
 * Carries the server-side champions config values as text, keyed by {@link ServerCfgSchema}.
 *
 * <p>Two forms, told apart by {@link #request}:
 * <ul>
 *   <li><i>request</i>: a client asks for the host's current values</li>
 *   <li><i>values</i>: the settings themselves, either the host's answer or an edit to save</li>
 * </ul>
 *
 * <p>Saving is permission-checked, and only keys named by {@code ServerCfgSchema} are applied.
 */
public class ServerCfgPacket {

    /** The values being sent: an unordered map of wire key to raw text. */
    public final Map<String, String> values;

    /**
     * Whether this is a request for the host's current values rather than a set of values
     * ({@link #values} is then empty).
     */
    public final boolean request;

    /** The longest setting key this packet accepts (the longest wire key is far below it). */
    private static final int MAX_KEY_LENGTH = 64;

    /**
     * The longest setting value accepted for an ordinary scalar; list settings get
     * {@link ServerCfgSchema#MAX_LIST_VALUE_LENGTH} instead.
     */
    private static final int MAX_SCALAR_LENGTH = 256;

    /** The longest value accepted for a key, using the scalar cap for non-list settings. */
    static int maxValueLength(String key) {
        return maxValueLength(key, MAX_SCALAR_LENGTH);
    }

    /** @param scalarMax the longest value an ordinary setting may carry */
    static int maxValueLength(String key, int scalarMax) {
        return ServerCfgSchema.maxValueLength(key, scalarMax);
    }

    /** Every managed setting. */
    private static final List<ServerCfgSchema.Setting> SETTINGS = ServerCfgSchema.all();

    /** The rate limit on answering a sender's requests for the current values. */
    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    /** The names of the attribute-modifier operations, used when they cannot be read live. */
    static final List<String> OPERATION_FALLBACK = List.of("ADDITION", "MULTIPLY_BASE", "MULTIPLY_TOTAL");

    /**
     * The value under which the attribute-modifier operation names travel, alongside the settings.
     * The NUL makes it impossible to collide with a namespaced setting key.
     */
    public static final String OPERATIONS_KEY = "\0operations";

    /** @param values the settings being sent */
    public ServerCfgPacket(Map<String, String> values) {
        // A null map becomes an empty one, so enc, apply and the save path never need a null check
        // on values.
        this.values = values == null ? Map.of() : values;
        this.request = false;
    }

    private ServerCfgPacket(boolean request) {
        this.values = Map.of();
        this.request = request;
    }

    /** The client → server ask: send me your current values. */
    public static ServerCfgPacket request() {
        return new ServerCfgPacket(true);
    }

    /** Whether this is an ask rather than a save. */
    public boolean isRequest() {
        return request;
    }

    /** Writes the flag, then the settings (a request, no body). */
    public void enc(FriendlyByteBuf buf) {
        // The flag always goes first, because dec reads it first to tell the two forms apart.
        buf.writeBoolean(request);
        if (request) {
            return;
        }
        // The count comes first, then each key followed by its value; dec reads them back in
        // exactly this order.
        buf.m_130130_(values.size());
        for (Map.Entry<String, String> e : values.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130070_(e.getValue());
        }
    }

    /** Reads the flag, then the settings, with the count and both key and value lengths bounded. */
    public static ServerCfgPacket dec(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return request();
        }
        // The count is checked against a cap of 128 before it sizes the map. A full answer carries
        // at most 46 entries: the 45 schema settings plus the operation names.
        int count = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_SERVER_CFG_ENTRIES, "server config entries");
        Map<String, String> m = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            String key = buf.m_130277_();
            String value = buf.m_130277_();
            // This uses the same per-key limit as readAll, so the host never builds an answer that
            // its own decoder would reject. One oversized entry throws and loses the whole packet,
            // not just that entry.
            if (key.length() > MAX_KEY_LENGTH || value.length() > maxValueLength(key)) {
                throw new IllegalArgumentException("server config entry is too long: " + key);
            }
            m.put(key, value);
        }
        return new ServerCfgPacket(m);
    }

    /**
     * Writes the received values of one kind into the live server config.
     *
     * <p>Values that cannot be parsed, resolved or are refused by the config are <b>skipped</b> and
     * recorded in {@code skipped}; the rest are still applied.
     */
    private void apply(Object serverConfig, List<String> skipped, ServerCfgSchema.Kind kind) {
        // This walks the schema rather than the received map, so a key that is not in the schema,
        // including OPERATIONS_KEY, is never written.
        for (ServerCfgSchema.Setting setting : SETTINGS) {
            if (setting.kind() != kind) {
                continue;
            }
            String wireKey = setting.wireKey();
            String raw = values.get(wireKey);
            if (raw == null) {
                continue; // not part of an edit: leave it exactly as it is
            }
            // When resolve fails it has already recorded the key. The null it returns then fails
            // every instanceof below, so the key is listed only once.
            Object value = resolve(serverConfig, setting.field(), skipped, wireKey);
            switch (kind) {
                case DOUBLE -> applyDouble(value, raw, skipped, wireKey);
                case INT -> applyInt(value, raw, skipped, wireKey);
                case BOOL -> applyBool(value, raw, skipped, wireKey);
                case STRING -> applyString(value, raw, skipped, wireKey);
                case EFFECT -> applyEffect(value, raw, skipped, wireKey);
                case LIST -> applyListValue(value, raw, skipped, wireKey);
                case ENUM -> applyEnumValue(value, raw, skipped, wireKey);
            }
        }
    }

    /** A double value: parses the text, and a refusal names the setting instead of aborting. */
    private void applyDouble(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.DoubleValue dv)) {
            return;
        }
        OptionalDouble parsed = parseDouble(raw);
        if (parsed.isEmpty()) {
            skipped.add(wireKey);
            return;
        }
        try {
            // parseDouble has already turned away NaN and the infinities. The range check belongs
            // to the config value, and its refusal shows up here as a throwable.
            dv.set(parsed.getAsDouble());
        } catch (Throwable t) {
            refuse(wireKey, t, skipped);
        }
    }

    /** An int value: parses the text, and a refusal names the setting instead of aborting. */
    private void applyInt(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.IntValue iv)) {
            return;
        }
        // Integer text only, so "5.0" is skipped, and so is "2147483648" because it overflows int.
        OptionalInt parsed = parseInt(raw);
        if (parsed.isEmpty()) {
            skipped.add(wireKey);
            return;
        }
        try {
            iv.set(parsed.getAsInt());
        } catch (Throwable t) {
            refuse(wireKey, t, skipped);
        }
    }

    /** A boolean from text; anything that is neither true nor false is skipped, never coerced. */
    private void applyBool(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.BooleanValue bv)) {
            return;
        }
        String trimmed = raw.trim();
        // The match ignores case, so "TRUE" is accepted, while "1" or "yes" is skipped.
        if ("true".equalsIgnoreCase(trimmed)) {
            bv.set(true);
        } else if ("false".equalsIgnoreCase(trimmed)) {
            bv.set(false);
        } else {
            skipped.add(wireKey);
        }
    }

    /** A string setting: empty, or a well-formed resource id, or skipped. */
    private void applyString(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.ConfigValue<?> cv)) {
            return;
        }
        // an empty value is accepted as is; anything else must parse as a resource id
        if (!raw.isEmpty() && parseResourceId(raw).isEmpty()) {
            skipped.add(wireKey);
        } else {
            setConfigValue(cv, raw, skipped, wireKey);
        }
    }

    /** An effect setting: empty (none), or a sane effect line, or skipped. */
    private void applyEffect(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.ConfigValue<?> cv)) {
            return;
        }
        // an empty value is accepted as is; anything else must look like a possible effect line
        if (!raw.isEmpty() && (!ServerCfgSchema.isSaneEffect(raw) || !effectIdIsParseable(raw))) {
            skipped.add(wireKey);
        } else {
            setConfigValue(cv, raw, skipped, wireKey);
        }
    }

    /**
     * Whether the id part of a received effect line ({@code id[;amplifier[;duration]]}) is a
     * parseable resource id.
     */
    private static boolean effectIdIsParseable(String raw) {
        // For example, "minecraft:poison;1;200" yields the id "minecraft:poison".
        int cut = raw.indexOf(';');
        String id = cut < 0 ? raw : raw.substring(0, cut);
        return parseResourceId(id).isPresent();
    }

    /** A list setting: newline separated, entry-bounded, every refusal counted. */
    private void applyListValue(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.ConfigValue<?> cv)) {
            return;
        }
        List<String> parsed = parseList(raw);
        // A null result means the list broke a bound or held a bad entry, and the current list is
        // kept. Empty text parses to an empty list and so clears the setting.
        if (parsed == null) {
            skipped.add(wireKey); // out-of-bounds list payload: refuse, keep the current value
            return;
        }
        setConfigValue(cv, parsed, skipped, wireKey);
    }

    /**
     * An enum setting: the name must be one of the known operation names and a constant of the
     * value's enum type, otherwise the setting is skipped.
     */
    private void applyEnumValue(Object value, String raw, List<String> skipped, String wireKey) {
        if (!(value instanceof ForgeConfigSpec.EnumValue<?> ev)) {
            return;
        }
        String wanted = raw.trim();
        // Both checks must pass. The name must appear in operationNames(), whether live or
        // fallback, and Enum.valueOf must find it, which is case-sensitive. "addition" is
        // therefore skipped.
        if (!operationNames().contains(wanted) || !writeEnumByName(ev, wanted)) {
            skipped.add(wireKey);
        }
    }

    /** A refused numeric write: logs the cause and counts the setting as skipped. */
    private static void refuse(String wireKey, Throwable t, List<String> skipped) {
        CalriLia.LOGGER.info("Champions refused the value for server setting '{}': {}", wireKey, t.toString());
        skipped.add(wireKey);
    }

    /** Sets a config value, counting the setting as skipped when Champions refuses it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setConfigValue(ForgeConfigSpec.ConfigValue cv, Object value, List<String> skipped, String wireKey) {
        try {
            cv.set(value);
        } catch (Throwable t) {
            CalriLia.LOGGER.info("Champions refused the value for server setting '{}': {}", wireKey, t.toString());
            skipped.add(wireKey);
        }
    }

    /** Sets the enum value whose constant name matches, if there is one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean writeEnumByName(ForgeConfigSpec.EnumValue ev, String name) {
        try {
            Class<? extends Enum> type = (Class<? extends Enum>) enumClassOf(ev);
            if (type == null) {
                return false;
            }
            Object constant = Enum.valueOf(type, name); // throws on an unknown constant
            ev.set(constant);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The enum type a config value covers, read reflectively. */
    @SuppressWarnings("unchecked")
    private static Class<?> enumClassOf(ForgeConfigSpec.EnumValue ev) {
        try {
            // This reads the declared field "clazz" by reflection. It expects the enum class, and
            // any other shape yields null.
            Field f = ev.getClass().getDeclaredField("clazz");
            f.setAccessible(true);
            Object value = f.get(ev);
            return value instanceof Class<?> type ? type : null;
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not read the enum type of a config value", t);
            return null;
        }
    }

    /** The names of the attribute-modifier operations, read live, or the fallback names. */
    public static List<String> operationNames() {
        try {
            Object serverConfig = ChampionsConfig.SERVER;
            // All five operation settings are checked against the constants of this one field's
            // enum.
            Object field = readFieldQuietly(serverConfig, "maxHealthModifierOperation");
            if (field instanceof ForgeConfigSpec.EnumValue<?> ev) {
                Class<?> type = enumClassOf(ev);
                if (type != null && type.isEnum()) {
                    List<String> names = new ArrayList<>();
                    for (Object constant : type.getEnumConstants()) {
                        names.add(((Enum<?>) constant).name());
                    }
                    if (!names.isEmpty()) {
                        return names;
                    }
                }
            }
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not enumerate the attribute operations", t);
        }
        // This fallback is also returned when the live enum has no constants.
        return OPERATION_FALLBACK;
    }

    /** The trimmed text if it parses as a resource id, otherwise empty - never an exception. */
    private static Optional<String> parseResourceId(String raw) {
        // Only the trimmed text is tested.
        return ResourceLocation.m_135820_(raw.trim()) != null
                ? Optional.of(raw.trim())
                : Optional.empty();
    }

    /** Parses a received list value, or {@code null} when it has too many entries or an insane entry. */
    private static List<String> parseList(String raw) {
        return ServerCfgSchema.parseList(raw);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued rather than done inline, so all config access happens in the queued
        // task. The packet is marked handled right away.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            if (request) {
                // answering a request writes to the network, so answers are rate-limited per sender
                try {
                    // Requests are only rate-limited and get no permission check. Only a save
                    // needs EditPermission.
                    if (THROTTLE.allow(player)) {
                        CfgNet.sendServerCfgTo(player);
                    }
                } catch (Throwable t) {
                    CalriLia.LOGGER.error("could not answer a server-config request", t);
                }
                return;
            }

            if (!EditPermission.mayEdit(player)) { // re-checked here: never trust the client
                player.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                return;
            }
            List<String> skipped = new ArrayList<>();
            try {
                Object serverConfig = ChampionsConfig.SERVER;
                // Writes go in Kind declaration order, and within each kind in schema order.
                // Reordering Kind changes the order in which values reach the config.
                for (ServerCfgSchema.Kind kind : ServerCfgSchema.Kind.values()) {
                    apply(serverConfig, skipped, kind);
                }
                // The save runs even when every value was skipped, and it always comes before the
                // bake.
                ChampionsConfig.SERVER_SPEC.save();
                // bakes the saved config into the running game
                ChampionReload.BakeResult baked = ChampionReload.bakeServerConfig();
                // Each skipped key appears in the message once for every time a step records it.
                if (skipped.isEmpty()) {
                    player.m_213846_(Component.m_237115_("co.msg.server_saved"));
                } else {
                    player.m_213846_(Component.m_237110_("co.msg.server_saved_partial",
                            String.join(", ", skipped)));
                }
                // saved is not the same as in force: if the bake did not apply, say so
                if (baked != ChampionReload.BakeResult.APPLIED) {
                    player.m_213846_(Component.m_237115_("co.msg.saved_not_live"));
                }
                // every player receives the updated values, not only the editor
                CfgNet.broadcastServerCfgTo(server);
            } catch (Throwable e) {
                CalriLia.LOGGER.error("server config save failed", e);
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                player.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(e.getMessage())));
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * The host's current values as text, keyed by wire key, for the server-config answer.
     *
     * <p>{@code unavailable} receives the keys that could not be read or are too long to send; the
     * answer carries the rest.
     */
    public static Map<String, String> readAll(List<String> unavailable) {
        // Insertion order follows the schema, with OPERATIONS_KEY added last.
        Map<String, String> out = new LinkedHashMap<>();
        Object serverConfig;
        try {
            serverConfig = ChampionsConfig.SERVER;
        } catch (Throwable t) {
            // champions is absent or incompatible: the answer is empty
            CalriLia.LOGGER.warn("could not reach the Champions server config", t);
            return out;
        }
        if (serverConfig == null) {
            return out;
        }
        for (ServerCfgSchema.Setting setting : ServerCfgSchema.all()) {
            Object value = readFieldQuietly(serverConfig, setting.field());
            String text = readAsText(value, setting.kind());
            if (text == null) {
                unavailable.add(setting.wireKey());
                continue;
            }
            // OPERATIONS_KEY is not a list key, so the scalar cap of 256 applies to it as well.
            // The fallback text "ADDITION\nMULTIPLY_BASE\nMULTIPLY_TOTAL" is 37 characters.
            int limit = maxValueLength(setting.wireKey());
            if (text.length() > limit) {
                // an oversized value is reported, not sent: the decoder would reject the whole packet
                CalriLia.LOGGER.warn(
                        "the host's {} value is {} characters, over the {} this message can carry; it is not sent to editors",
                        setting.field(), text.length(), limit);
                unavailable.add(setting.wireKey());
                continue;
            }
            out.put(setting.wireKey(), text);
        }
        // the operation names travel with the values; operationNames() falls back when unreadable
        out.put(OPERATIONS_KEY, String.join("\n", operationNames()));
        return out;
    }

    /** A setting's value as text for its kind, or {@code null} when it cannot be read. */
    private static String readAsText(Object value, ServerCfgSchema.Kind kind) {
        return switch (kind) {
            case DOUBLE -> value instanceof ForgeConfigSpec.DoubleValue dv ? String.valueOf(dv.get()) : null;
            case INT -> value instanceof ForgeConfigSpec.IntValue iv ? String.valueOf(iv.get()) : null;
            case BOOL -> value instanceof ForgeConfigSpec.BooleanValue bv ? String.valueOf(bv.get()) : null;
            case STRING -> value instanceof ForgeConfigSpec.ConfigValue<?> cv ? String.valueOf(cv.get()) : null;
            case EFFECT -> value instanceof ForgeConfigSpec.ConfigValue<?> cv ? String.valueOf(cv.get()) : null;
            // joinList's newline text is the format that ServerCfgSchema.parseList reads back on a
            // save.
            case LIST -> value instanceof ForgeConfigSpec.ConfigValue<?> cv ? joinList(cv.get()) : null;
            case ENUM -> value instanceof ForgeConfigSpec.EnumValue<?> ev ? enumText(ev.get()) : null;
        };
    }

    /** The enum constant's name, or the value's text when it is not an enum. */
    private static String enumText(Object current) {
        return current instanceof Enum<?> e ? e.name() : String.valueOf(current);
    }

    /** The pseudo-keys {@link #readAll} sends outside the schema. */
    public static final Set<String> META_KEYS = Set.of(OPERATIONS_KEY);

    /** A list value as its newline-separated text. */
    private static String joinList(Object value) {
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder();
            for (Object item : list) {
                // Null items are dropped, and a value that is not a List is sent as "", which
                // reads as an empty list.
                if (item == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(item);
            }
            return sb.toString();
        }
        return "";
    }

    /** A field's current value, swallowing a missing field: the caller treats that as unreadable. */
    private static Object readFieldQuietly(Object serverConfig, String fieldName) {
        try {
            // getField finds public fields only, as in resolve.
            return serverConfig.getClass().getField(fieldName).get(serverConfig);
        } catch (Throwable t) {
            return null; // the caller treats an unresolved field as unreadable
        }
    }

    /** Looks the setting's field up on the live champions server config by name. Null = unresolvable. */
    private static Object resolve(Object serverConfig, String fieldName, List<String> skipped, String wireKey) {
        try {
            Field field = serverConfig.getClass().getField(fieldName);
            Object value = field.get(serverConfig);
            // The null value is still returned, so the caller's type check skips the write.
            if (value == null) {
                skipped.add(wireKey); // config value not created
            }
            return value;
        } catch (NoSuchFieldException e) {
            CalriLia.LOGGER.info("Champions has no server setting '{}'; ignoring that edit", fieldName);
            skipped.add(wireKey);
            return null;
        } catch (Throwable t) {
            CalriLia.LOGGER.warn("could not read the Champions server setting '{}'", fieldName, t);
            skipped.add(wireKey);
            return null;
        }
    }

    private static OptionalDouble parseDouble(String raw) {
        try {
            double value = Double.parseDouble(raw.trim());
            // Double.parseDouble accepts "NaN" and "Infinity", so the finiteness check is what
            // keeps them out.
            return Double.isFinite(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
        } catch (RuntimeException e) {
            return OptionalDouble.empty();
        }
    }

    private static OptionalInt parseInt(String raw) {
        try {
            // A leading sign is accepted: "+5" and "-5" both parse.
            return OptionalInt.of(Integer.parseInt(raw.trim()));
        } catch (RuntimeException e) {
            return OptionalInt.empty();
        }
    }
}
