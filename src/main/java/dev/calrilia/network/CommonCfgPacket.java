/*
 * Carries the common config toggles and settings from a client to the server. The fields are
 * written by enc and read back by dec in the same fixed order; dec also caps bossCap and maps
 * unknown enum names to defaults. handle runs on the server thread: it checks edit permission,
 * writes every value, saves and bakes the config, and rebuilds the boss and mob sets. It then
 * broadcasts fresh mob and access snapshots to every connected player, and reports any failure to
 * the sender.
 */
package dev.calrilia.network;

import dev.calrilia.BossSet;
import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.MobSet;
import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.Mode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: drives the common (synced) config: the master toggle,
 * deep scan, deny tag, boss cap, eligibility mode and persistence mode. The
 * server re-saves, re-bakes and broadcasts the mob + access snapshots so every
 * player sees it live.
 */
public class CommonCfgPacket {

    public final boolean enabled;
    public final boolean deepScan;
    public final boolean useDenyTag;
    public final boolean bossCapEnabled;
    public final int bossCap;
    /**
     * Mode and persistence mode travel as enum names, so the constructor turns a null enum into
     * BALANCED or TOML before storing it.
     */
    public final String mode;
    public final String persistMode;
    /** When true only ops may edit. */
    public final boolean opOnlyEditor;
    public final boolean allMobs;
    public final boolean applyGlobally;

    private static final int BOSS_CAP_MIN = 0;
    private static final int BOSS_CAP_MAX = 5;

    public CommonCfgPacket(boolean enabled, boolean deepScan, boolean useDenyTag,
                           boolean bossCapEnabled, int bossCap,
                           Mode mode, PersistMode persistMode,
                           boolean opOnlyEditor, boolean allMobs, boolean applyGlobally) {
        this.enabled = enabled;
        this.deepScan = deepScan;
        this.useDenyTag = useDenyTag;
        this.bossCapEnabled = bossCapEnabled;
        this.bossCap = bossCap;
        this.mode = (mode == null ? Mode.BALANCED : mode).name();
        this.persistMode = (persistMode == null ? PersistMode.TOML : persistMode).name();
        this.opOnlyEditor = opOnlyEditor;
        this.allMobs = allMobs;
        this.applyGlobally = applyGlobally;
    }

    /**
     * The buffer has no field tags, so this write order must match the read order in dec exactly.
     */
    public void enc(FriendlyByteBuf b) {
        b.writeBoolean(enabled);
        b.writeBoolean(deepScan);
        b.writeBoolean(useDenyTag);
        b.writeBoolean(bossCapEnabled);
        b.m_130130_(bossCap);
        b.m_130070_(mode);
        b.m_130070_(persistMode);
        b.writeBoolean(opOnlyEditor);
        b.writeBoolean(allMobs);
        b.writeBoolean(applyGlobally);
    }

    public static CommonCfgPacket dec(FriendlyByteBuf b) {
        boolean enabled = b.readBoolean();
        boolean deepScan = b.readBoolean();
        boolean useDenyTag = b.readBoolean();
        boolean bossCapEnabled = b.readBoolean();
        // checkCount accepts only 0..BOSS_CAP_MAX. A payload value of 7 throws
        // IllegalArgumentException, so decoding fails before any packet is built.
        int bossCap = ChampionConfigLimits.checkCount(b.m_130242_(), BOSS_CAP_MAX, "bossCap");
        if (bossCap < BOSS_CAP_MIN)
            throw new IllegalArgumentException("bossCap " + bossCap + " is negative");
        String mode = b.m_130277_();
        String persistMode = b.m_130277_();
        boolean opOnlyEditor = b.readBoolean();
        boolean allMobs = b.readBoolean();
        boolean applyGlobally = b.readBoolean();
        return new CommonCfgPacket(enabled, deepScan, useDenyTag, bossCapEnabled, bossCap,
                parseMode(mode), parsePersistMode(persistMode), opOnlyEditor, allMobs, applyGlobally);
    }

    /**
     * valueOf throws for an unknown or null name, for example "FAST", and the catch turns that
     * into BALANCED. A bad name from a client therefore never rejects the packet.
     */
    private static Mode parseMode(String name) {
        try { return Mode.valueOf(name); }
        catch (RuntimeException e) { return Mode.BALANCED; }
    }

    private static PersistMode parsePersistMode(String name) {
        try { return PersistMode.valueOf(name); }
        catch (RuntimeException e) { return PersistMode.TOML; }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork defers the body to the main server thread, so config and MobSet changes do
        // not run alongside world ticking.
        c.enqueueWork(() -> {
            ServerPlayer sp = c.getSender();
            if (sp == null) return;
            // The permission check comes before any write, so a refused player changes nothing.
            if (!EditPermission.mayEdit(sp)) {
                sp.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                return;
            }
            // Values already set stay set if a later step throws, because nothing here rolls them
            // back.
            try {
                Config.VALUES.enabled.set(enabled);
                Config.VALUES.deepScan.set(deepScan);
                Config.VALUES.useDenyTag.set(useDenyTag);
                Config.VALUES.bossCapEnabled.set(bossCapEnabled);
                Config.VALUES.bossCap.set(bossCap);
                Config.VALUES.mode.set(parseMode(mode));
                Config.VALUES.persistMode.set(parsePersistMode(persistMode));
                Config.VALUES.opOnlyEditor.set(opOnlyEditor);
                Config.VALUES.allMobs.set(allMobs);
                Config.VALUES.applyGlobally.set(applyGlobally);
                // Order matters here: bake must run before the broadcasts, because
                // buildMobsSnapshot reads the baked Config fields. MobSet is invalidated and
                // rebuilt first, so the snapshot reflects the new eligibility settings.
                Config.SPEC.save();
                Config.bake();
                BossSet.refresh();
                MobSet.invalidate();
                MobSet.rebuild();
                // Refresh every client's mob view and access state.
                CfgNet.broadcastMobsTo(sp.m_20194_());
                CfgNet.broadcastAccessTo(sp.m_20194_());
            } catch (Throwable t) {
                CalriLia.LOGGER.warn("common cfg sync failed", t);
                sp.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(t.getMessage())));
            }
        });
        // The packet is marked handled at once, while the queued work runs later on the server
        // thread.
        c.setPacketHandled(true);
    }
}
