/*
 * Holds the mod's settings in two Forge specs: a common one for gameplay and a client one for
 * editor previews. Every effective value is resolved from a server-synced copy, kept in nullable
 * volatile fields, or else from the local config; a null synced field means the local value
 * applies. applySyncedSettings fills the synced copy only when no server runs in this process, and
 * clearSyncedSettings empties it. bake() copies the effective scalar values into public volatile
 * fields that other code reads directly. The Events handler runs bake() and then refreshes BossSet
 * and MobSet whenever the common config loads or reloads.
 */
package dev.calrilia;

import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.DetectionSettings;
import dev.calrilia.detect.Mode;

import java.io.IOException;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.commons.lang3.tuple.Pair;

public class Config {

    /**
     * Spec registered as the common config, plus the Holder whose value handles read from it; both
     * come from one builder pair in the static block.
     */
    public static final ForgeConfigSpec SPEC;
    public static final Holder VALUES;
    /** Client-only experience settings. Not synced, not network-relevant. */
    public static final ForgeConfigSpec CLIENT_SPEC;
    /**
     * Client spec and its holder; these values are read on each call and never baked.
     */
    public static final ClientHolder CLIENT;

    static {
        // configure() runs the Holder constructor on the builder and then builds the spec, so the
        // left side holds the value handles and the right side the finished spec. A separate
        // builder keeps the client keys out of the common file.
        Pair<Holder, ForgeConfigSpec> p = new ForgeConfigSpec.Builder().configure(Holder::new);
        SPEC = p.getRight();
        VALUES = p.getLeft();

        Pair<ClientHolder, ForgeConfigSpec> c = new ForgeConfigSpec.Builder().configure(ClientHolder::new);
        CLIENT_SPEC = c.getRight();
        CLIENT = c.getLeft();
    }

    /**
     * Prefix for every translation key below; for example, PREFIX plus "bossCap" gives
     * gui.calrilia.config.bossCap.
     */
    static final String PREFIX = "gui.calrilia.config.";

    /** Runtime values baked from config (ModConfigEvent). */
    public static volatile boolean enabled = true;
    public static volatile boolean bossCapEnabled = true;
    public static volatile boolean deepScan = false;
    /**
     * These initialisers hold only until the first bake(). The default of 2 matches the spec
     * default, and any synced cap is clamped into 0..5 before it is written here.
     */
    public static volatile int bossCap = 2;
    public static volatile boolean useDenyTag = true;

    /**
     * Server-synced overrides. Each is null until a sync arrives and again after
     * clearSyncedSettings. Each accessor below returns the synced value when it is non-null and
     * the local config value otherwise.
     */
    private static volatile Mode syncedMode;
    private static volatile List<String> syncedMobExclude;
    private static volatile List<String> syncedMobInclude;
    private static volatile List<String> syncedNsExclude;
    private static volatile List<String> syncedNsInclude;
    private static volatile Boolean syncedEnabled;
    private static volatile Boolean syncedBossCapEnabled;
    private static volatile Boolean syncedDeepScan;
    private static volatile Boolean syncedUseDenyTag;
    private static volatile Integer syncedBossCap;
    private static volatile Boolean syncedUseFollowRangeSignal;
    private static volatile Boolean syncedAllMobs;
    private static volatile PersistMode syncedPersistMode;
    /**
     * Set only by applySyncedOpOnlyEditor, not by applySyncedSettings, so it can arrive separately
     * from the other synced values.
     */
    private static volatile Boolean syncedOpOnlyEditor;
    private static volatile Boolean syncedApplyGlobally;

    /**
     * Whether the model previews in the editor turn. On by default.
     *
     * <p>Client setting only: it never reaches the server and is not part of
     * {@link #bake()}.
     */
    public static boolean rotatePreviews() {
        // Read from the client spec on every call rather than from a baked field.
        return CLIENT.rotatePreviews.get();
    }

    /**
     * Whether the mob grid draws an entity model on every card. On by default.
     *
     * <p>A client setting: never synced and never part of {@link #bake()}.
     */
    public static boolean gridPreviews() {
        return CLIENT.gridPreviews.get();
    }

    /** Save both editor preview settings. */
    public static void writeEditorPrefs(boolean rotate, boolean grid)
        throws IOException
    {
        // Both values are set before a single save, so one write carries both changes.
        CLIENT.rotatePreviews.set(rotate);
        CLIENT.gridPreviews.set(grid);
        CLIENT_SPEC.save();
    }

    /**
     * Each field takes the synced value when one exists and the local config otherwise. For
     * example, with syncedBossCap = 3 and a local bossCap of 2, bossCap becomes 3. Because the
     * synced value wins, a local config reload on a connected client does not undo the server's
     * settings.
     */
    public static void bake() {
        enabled = syncedEnabled != null ? syncedEnabled : VALUES.enabled.get();
        bossCapEnabled = syncedBossCapEnabled != null ? syncedBossCapEnabled : VALUES.bossCapEnabled.get();
        deepScan = syncedDeepScan != null ? syncedDeepScan : VALUES.deepScan.get();
        bossCap = syncedBossCap != null ? syncedBossCap : VALUES.bossCap.get();
        useDenyTag = syncedUseDenyTag != null ? syncedUseDenyTag : VALUES.useDenyTag.get();
    }

    /** Apply settings received from the server. */
    public static void applySyncedSettings(
        boolean enabled, boolean bossCapEnabled, boolean deepScan,
        boolean honourDenyTag, Mode mode,
        List<String> mobExclude, List<String> mobInclude,
        List<String> nsExclude, List<String> nsInclude,
        boolean useFollowRangeSignal, boolean allMobs, String persistMode,
        boolean applyGlobally, int bossCap)
    {
        // A single-player client's own integrated server reads this same config; a copy would go stale.
        if (ServerLifecycleHooks.getCurrentServer() != null) return;
        // The baked fields are written directly so the change applies without waiting for bake().
        // The matching synced fields stored below stop a later bake() from reverting to local
        // values.
        Config.enabled = enabled;
        Config.bossCapEnabled = bossCapEnabled;
        Config.deepScan = deepScan;
        Config.useDenyTag = honourDenyTag;
        // Clamped to the spec range: 9 becomes 5, and -1 becomes 0.
        Config.bossCap = Math.max(0, Math.min(5, bossCap));
        syncedEnabled = enabled;
        syncedBossCapEnabled = bossCapEnabled;
        syncedDeepScan = deepScan;
        syncedUseDenyTag = honourDenyTag;
        // Stores the clamped value, so bake() and bossCap() agree with Config.bossCap.
        syncedBossCap = Config.bossCap;
        // A null list from the packet is stored as empty. A non-null list is copied into an
        // unmodifiable list, so later changes to the caller's list are not seen here. List.copyOf
        // throws NullPointerException on a null element.
        syncedMobExclude = mobExclude == null ? List.of() : List.copyOf(mobExclude);
        syncedMobInclude = mobInclude == null ? List.of() : List.copyOf(mobInclude);
        syncedNsExclude = nsExclude == null ? List.of() : List.copyOf(nsExclude);
        syncedNsInclude = nsInclude == null ? List.of() : List.copyOf(nsInclude);
        // snapshot() keys on syncedMode alone, so it is published after the lists it reads: if the
        // server sends a null mode, detection uses the local lists even though synced ones are
        // stored above.
        syncedMode = mode;
        syncedUseFollowRangeSignal = useFollowRangeSignal;
        syncedAllMobs = allMobs;
        // An unknown or missing name becomes TOML instead of failing the whole sync.
        syncedPersistMode = parsePersistModeLeniently(persistMode);
        syncedApplyGlobally = applyGlobally;
    }

    /**
     * Decode a synced {@link PersistMode}, falling back to {@link PersistMode#TOML}
     * on a missing or unknown name.
     */
    private static PersistMode parsePersistModeLeniently(String name) {
        if (name == null) return PersistMode.TOML;
        try {
            // Enum matching is exact and case-sensitive, so a name that differs from a constant
            // only in case counts as unknown. The IllegalArgumentException this throws is caught
            // as a RuntimeException.
            return PersistMode.valueOf(name);
        } catch (RuntimeException ignored) {
            return PersistMode.TOML;
        }
    }

    /**
     * Points every accessor and the next bake() back at local config values. It does not re-bake
     * itself, so the public baked fields keep the server's values until bake() next runs.
     * syncedMode is cleared first, so snapshot() falls back to the local branch straight away.
     */
    public static void clearSyncedSettings() {
        syncedMode = null;
        syncedMobExclude = null;
        syncedMobInclude = null;
        syncedNsExclude = null;
        syncedNsInclude = null;
        syncedUseFollowRangeSignal = null;
        syncedAllMobs = null;
        syncedPersistMode = null;
        syncedApplyGlobally = null;
        syncedOpOnlyEditor = null;
        syncedEnabled = null;
        syncedBossCapEnabled = null;
        syncedDeepScan = null;
        syncedUseDenyTag = null;
        syncedBossCap = null;
    }

    /** Apply the synced op-only-editor setting received from the server. */
    public static void applySyncedOpOnlyEditor(boolean v) {
        // Skipped while a server runs in this process, as in applySyncedSettings, so
        // opOnlyEditor() keeps reading the local config there.
        if (ServerLifecycleHooks.getCurrentServer() != null) return;
        syncedOpOnlyEditor = v;
    }

    /** Current detection configuration (synced from server, or local fallback). */
    public static DetectionSettings snapshot() {
        // Only the presence of syncedMode picks the branch. In the synced branch deepScan comes
        // from the baked field and the two flags come from their accessors. The local branch reads
        // every value straight from VALUES and ignores any synced flags.
        if (syncedMode != null) {
            return new Snapshot(
                syncedMode, syncedMobExclude, syncedMobInclude,
                syncedNsExclude, syncedNsInclude,
                deepScan, useFollowRangeSignal(), allMobs());
        }
        // Local lists are copied, so the returned settings stay fixed if the config is edited
        // later.
        return new Snapshot(
            VALUES.mode.get(),
            List.copyOf(VALUES.mobExclude.get()),
            List.copyOf(VALUES.mobInclude.get()),
            List.copyOf(VALUES.nsExclude.get()),
            List.copyOf(VALUES.nsInclude.get()),
            VALUES.deepScan.get(),
            VALUES.useFollowRangeSignal.get(),
            VALUES.allMobs.get());
    }

    /**
     * The field is read once into v, so a concurrent clear cannot null it between the check and
     * the return.
     */
    public static boolean useFollowRangeSignal() {
        Boolean v = syncedUseFollowRangeSignal;
        return v != null ? v : VALUES.useFollowRangeSignal.get();
    }

    public static boolean allMobs() {
        Boolean v = syncedAllMobs;
        return v != null ? v : VALUES.allMobs.get();
    }

    /** The detection mode, honouring any server sync. */
    public static Mode mode() {
        Mode v = syncedMode;
        return v != null ? v : VALUES.mode.get();
    }

    /** The boss champion cap, honouring any server sync. */
    public static int bossCap() {
        // Unlike the baked Config.bossCap, this reads the local config live when nothing is
        // synced. It can therefore differ from the baked field until the next bake().
        Integer v = syncedBossCap;
        return v != null ? v : VALUES.bossCap.get();
    }

    /** The persistence target, honouring any server sync. */
    public static PersistMode persistMode() {
        PersistMode v = syncedPersistMode;
        return v != null ? v : VALUES.persistMode.get();
    }

    /** The op-only-editor setting, honouring any server sync. */
    public static boolean opOnlyEditor() {
        Boolean v = syncedOpOnlyEditor;
        return v != null ? v : VALUES.opOnlyEditor.get();
    }

    /** The apply-globally setting, honouring any server sync. */
    public static boolean applyGlobally() {
        Boolean v = syncedApplyGlobally;
        return v != null ? v : VALUES.applyGlobally.get();
    }

    /**
     * Carries one read of the detection settings. Arguments must be passed in component order: the
     * exclude list comes before the include list, for entities and then for namespaces.
     */
    private record Snapshot(
        Mode mode,
        List<String> excludedEntities,
        List<String> includedEntities,
        List<String> excludedNamespaces,
        List<String> includedNamespaces,
        boolean deepScan,
        boolean useFollowRangeSignal,
        boolean allMobsAreChampions)
        implements DetectionSettings {}

    /** Client-side editor preferences, kept in their own config file. */
    public static class ClientHolder {
        public final ForgeConfigSpec.BooleanValue rotatePreviews;
        public final ForgeConfigSpec.BooleanValue gridPreviews;

        /**
         * Both keys sit under an editor section, so the client file holds editor.rotatePreviews
         * and editor.gridPreviews.
         */
        ClientHolder(ForgeConfigSpec.Builder b) {
            b.push("editor");
            this.rotatePreviews = b
                .comment("Turn the model previews in the editor.",
                         "On by default. The mob editor's portrait and every card in the mob grid",
                         "are live entity renders; turning this off freezes them at one angle, which",
                         "is easier on the eye and slightly cheaper.",
                         "",
                         "Client setting. Nothing about the world or the server changes.")
                .translation(PREFIX + "rotatePreviews")
                .define("rotatePreviews", true);
            this.gridPreviews = b
                .comment("Draw an entity model on every card in the mob grid.",
                         "On by default, and the first thing to turn off if the mob list feels",
                         "heavy: the grid draws one model per visible card, so a large window is",
                         "many entity renders a frame. With it off the cards keep their frames,",
                         "names and status capsules and show a plain panel where the portrait was.",
                         "",
                         "Client setting.")
                .translation(PREFIX + "gridPreviews")
                .define("gridPreviews", true);
            b.pop();
        }
    }

    /**
     * Value handles for the common spec. The constructor's push and pop pairs group the keys into
     * detection, persistence, boss and editor sections, and each define call fixes the key's
     * default and type.
     */
    public static class Holder {
        // ── detection ──
        public final ForgeConfigSpec.BooleanValue enabled;
        public final ForgeConfigSpec.EnumValue<Mode> mode;
        public final ForgeConfigSpec.BooleanValue deepScan;

        /**
         * Each list's validator accepts only String elements; both namespace lists default to
         * empty.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> nsInclude;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> nsExclude;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> mobExclude;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> mobInclude;

        /** Honour this addon's deny and force entity tags. */
        public final ForgeConfigSpec.BooleanValue useDenyTag;

        public final ForgeConfigSpec.BooleanValue useFollowRangeSignal;
        /** Escape hatch: treat every living entity as an eligible mob. */
        public final ForgeConfigSpec.BooleanValue allMobs;

        // ── persistence ──
        public final ForgeConfigSpec.EnumValue<PersistMode> persistMode;
        /** Mirror edits to a global location so future worlds inherit them. */
        public final ForgeConfigSpec.BooleanValue applyGlobally;

        // ── boss ──
        public final ForgeConfigSpec.BooleanValue bossCapEnabled;
        public final ForgeConfigSpec.IntValue bossCap;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> bossList;

        // ── editor ──
        public final ForgeConfigSpec.BooleanValue opOnlyEditor;

        /**
         * Each push must be matched by a pop before the next section is pushed. Otherwise later
         * keys would nest inside the earlier section's path.
         */
        Holder(ForgeConfigSpec.Builder b) {
            b.push("detection");
            this.enabled = b
                .comment("Master switch. Off = vanilla Champions behavior untouched.")
                .translation(PREFIX + "enabled")
                .define("enabled", true);

            // Defaults to BALANCED; defineEnum limits the value to the constants of Mode.
            this.mode = b
                .comment("STRICT: only MONSTER category.",
                         "BALANCED: MONSTER or has attack damage (default).",
                         "PERMISSIVE: balanced + deep class scan.")
                .translation(PREFIX + "mode")
                .defineEnum("mode", Mode.BALANCED);

            this.deepScan = b
                .comment("Let the observed class hierarchy admit a mob the other signals missed.",
                         "PERMISSIVE only. Off by default.",
                         "",
                         "The class hierarchy of an entity type is learned by watching real instances of",
                         "it (see entitySignalProbe's history in CHANGELOG: an earlier version built one",
                         "instead, and crashed). While this is on, a type whose class is an Enemy, a",
                         "Monster or a Mob may be admitted on that basis alone -- which is very broad,",
                         "so it stays behind PERMISSIVE and off by default.")
                .translation(PREFIX + "deepScan")
                .define("deepScan", false);

            this.nsInclude = b
                .comment("Force-include these namespaces. '*' = all (careful, includes passive).")
                .translation(PREFIX + "nsInclude")
                .defineList("nsInclude", List.of(), o -> o instanceof String);

            this.nsExclude = b
                .comment("Never touch these namespaces.")
                .translation(PREFIX + "nsExclude")
                .defineList("nsExclude", List.of(), o -> o instanceof String);

            // The default list is what a fresh config file receives. The list in the file replaces
            // it as a whole, so deleting an entry there removes that exclusion.
            this.mobExclude = b
                .comment("Never make these champion.",
                         "",
                         "The defaults are all things that declare MAX_HEALTH but are not mobs, so the",
                         "living-entity guard does not reject them by itself: an armour stand, a",
                         "painting, an item frame, a leash knot.",
                         "",
                         "minecraft:player is here for the same reason and a sharper one. A player is a",
                         "LivingEntity that also declares ATTACK_DAMAGE, so the attack-damage heuristic",
                         "admits it -- and that answer overrides Champions' own, after which the host",
                         "gives a player a rank, affixes and growth attribute modifiers when it joins a",
                         "world. The not-a-mob rule refuses that on the spawn path whether or not this",
                         "list names the player; naming it here is what keeps the registry scan, the",
                         "synced set and /calrilia why correct from the first tick, before",
                         "any player entity exists to be observed.",
                         "",
                         "Removing it re-opens the hole unless you also disable the attack-damage rule,",
                         "which is not separately switchable. Use mobInclude to force one back in.")
                .translation(PREFIX + "mobExclude")
                .defineList("mobExclude",
                            List.of(
                                "minecraft:armor_stand",
                                "minecraft:painting",
                                "minecraft:item_frame",
                                "minecraft:leash_knot",
                                "minecraft:player"
                            ), o -> o instanceof String);

            this.mobInclude = b
                .comment("Always make these champion, overriding detection.")
                .translation(PREFIX + "mobInclude")
                .defineList("mobInclude", List.of(), o -> o instanceof String);

            this.useDenyTag = b
                .comment("Honour this addon's entity tags: calrilia:deny_champions and calrilia:force_champions.",
                         "One switch for both directions of the tag tier -- the key keeps its old",
                         "name, but a pack that could deny and not force had no way to reach a",
                         "modded mob the heuristics cannot see. Off means neither tag is read.")
                .translation(PREFIX + "useDenyTag")
                .define("useDenyTag", true);

            this.useFollowRangeSignal = b
                .comment("Also treat FOLLOW_RANGE as a hostility signal. Default false.",
                         "FOLLOW_RANGE drives avoidance AI as well as targeting, so enabling it",
                         "also admits passive mobs: vanilla villagers declare FOLLOW_RANGE with no",
                         "ATTACK_DAMAGE. Turn it on only if you have a modded combat mob that",
                         "pursues the player but deals damage outside the ATTACK_DAMAGE attribute.",
                         "It is applied last, so it can only ever add eligibile mobs.")
                .translation(PREFIX + "useFollowRangeSignal")
                .define("useFollowRangeSignal", false);

            this.allMobs = b
                .comment("Make EVERY living entity a champion, whatever the rules below would say.",
                         "Off by default.",
                         "",
                         "This is the escape hatch: it admits passive mobs, modded mobs the heuristics",
                         "would have missed, and mobs an exclusion list names. It still refuses things",
                         "that are not mobs -- paintings, boats, and also armour stands and players,",
                         "which are LivingEntity and do declare MAX_HEALTH but are not Mob. That last",
                         "part is a class signal, so it is known once a mob's type has been observed;",
                         "until then this switch is as permissive as it can be.",
                         "",
                         "While it is on, the mode, the include/exclude lists and the deny tag have no",
                         "effect; /calrilia why reports 'all-mobs' as the reason.")
                .translation(PREFIX + "allMobs")
                .define("allMobs", false);
            b.pop();

            b.push("persistence");
            // Like mode, allMobs, applyGlobally and opOnlyEditor, this is not baked. Callers read
            // it through its accessor each time, which prefers the server's synced value.
            this.persistMode = b
                .comment("Where the in-game editor writes entity and rank configuration.",
                         "TOML     - rewrite serverconfig/champions-entities.toml and champions-ranks.toml,",
                         "           taking a timestamped backup first. Same files Champions reads.",
                         "DATAPACK - write a datapack under the world's datapacks/ folder and apply it on",
                         "           load. Diffable and portable, and composes with the TOML file.")
                .translation(PREFIX + "persistMode")
                .defineEnum("persistMode", PersistMode.TOML);

            this.applyGlobally = b
                .comment("Also record every edit in config/calrilia/ so that worlds created",
                         "LATER inherit it. On by default.",
                         "",
                         "Champions declares these two files as server configs, which Forge scopes to a",
                         "single world. Without this, an edit applied to the world it was made in and to",
                         "no other: a new world, or a new world on the same server, began again from",
                         "Champions' own defaults.",
                         "",
                         "This is not defaultconfigs/. That directory is not a Forge mechanism in 1.20.1 --",
                         "the name appears in no Forge class, and the only writer is Champions itself,",
                         "seeding a template out of its own jar. The propagation is done by this mod",
                         "instead, by merging the stored entries into a world's config when it starts.",
                         "",
                         "The merge is entry-level and never clears a file: a world keeps every entry it",
                         "already had, and stored entries are added or updated on top. Ranks are a whole",
                         "table, so the stored table replaces the world's.")
                .translation(PREFIX + "applyGlobally")
                .define("applyGlobally", true);
            b.pop();

            b.push("boss");
            this.bossCapEnabled = b
                .comment("Cap boss tier so they don't roll 5 affixes.")
                .translation(PREFIX + "bossCapEnabled")
                .define("bossCapEnabled", true);

            // defineInRange keeps the value within 0..5 with a default of 2. applySyncedSettings
            // clamps synced values to the same range.
            this.bossCap = b
                .translation(PREFIX + "bossCap")
                .defineInRange("bossCap", 2, 0, 5);

            // BossSet.refresh() parses these entries on each common config load and skips any
            // entry that fails to parse. The validator here only checks that each element is a
            // string, so a malformed id passes this step.
            this.bossList = b
                .comment("Boss entity ids. Also reads calrilia:bosses tag.",
                         "e.g. [\"cataclysm:ender_golem\", \"mowziesmobs:frostmaw\"]")
                .translation(PREFIX + "bossList")
                .defineList("bossList", List.of(
                    "minecraft:ender_dragon",
                    "minecraft:wither",
                    "minecraft:elder_guardian",
                    "minecraft:warden"
                ), o -> o instanceof String);
            b.pop();

            b.push("editor");
            this.opOnlyEditor = b
                .comment("Restrict the in-game editor to operators (permission level 2). On by default.",
                         "",
                         "While on, a player without that permission cannot open the editor screen at",
                         "all, and every edit packet they send is refused by the server with a message.",
                         "While off, the owner of a single-player world may also edit it -- which is what",
                         "a world created without cheats would otherwise lose, because vanilla derives",
                         "the owner's permission level from the op list and never adds them to it.",
                         "",
                         "This gates the in-game editor only. The config file, the commands and a",
                         "datapack remain available to whoever administers the instance, so this cannot",
                         "lock anyone out of their own configuration -- it decides who is offered the",
                         "GUI.")
                .translation(PREFIX + "opOnlyEditor")
                .define("opOnlyEditor", true);
            b.pop();
        }
    }

    /**
     * Listens on the mod bus, where Forge posts config load and reload events for every mod's
     * configs.
     */
    @Mod.EventBusSubscriber(modid = CalriLia.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Events {
        @SubscribeEvent
        public static void on(ModConfigEvent e) {
            // Events for other mods' configs also reach this handler, hence the mod id check.
            if (!e.getConfig().getModId().equals(CalriLia.MODID)) return;
            if (e.getConfig().getType() == ModConfig.Type.CLIENT) return;
            if (e.getConfig().getType() == ModConfig.Type.COMMON) {
                try {
                    // bake() runs first so the baked flags are current before the boss set and mob
                    // set are rebuilt. Any throwable is logged rather than propagated, and the
                    // steps after the failing one are skipped on that reload.
                    bake();
                    BossSet.refresh();
                    MobSet.rebuild();
                } catch (Throwable t) {
                    CalriLia.LOGGER.warn("config reload failed", t);
                }
            }
        }
    }
}
