/*
 * Registers the operator-only /calrilia command tree and answers its three forms: a help listing,
 * a per-entity eligibility report, and a list of each mode's rule order. The report resolves the
 * typed query to one entity type, rebuilds the champion set, reads the entity's facts, and prints
 * them with Champions compatibility and mixin status and the Champions gates for the sender's
 * dimension. It then prints the verdict under the current settings and repeats detection once per
 * mode through a settings view that fixes the mode. Handlers return 1 when they finish a report
 * and 0 when the entity cannot be resolved or read.
 */
package dev.calrilia.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.calrilia.Config;
import dev.calrilia.MobSet;
import dev.calrilia.Scanner;
import dev.calrilia.compat.ChampionsGates;
import dev.calrilia.compat.Compat;
import dev.calrilia.compat.MixinGuard;
import dev.calrilia.config.ConfigPaths;
import dev.calrilia.detect.Detection;
import dev.calrilia.detect.DetectionSettings;
import dev.calrilia.detect.EntityFacts;
import dev.calrilia.detect.MinecraftFactSource;
import dev.calrilia.detect.Mode;
import dev.calrilia.detect.Tier;
import dev.calrilia.detect.Verdict;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Operator diagnostics: {@code /calrilia}.
 *
 * <p>Explains one entity's eligibility against the ordered rule precedence, and prints
 * the rule order of every mode.
 *
 * <p>Requires op permission level 2.
 */
public final class ChampionsCommand {

    /** Op level 2 (operator commands). */
    private static final int PERMISSION_LEVEL = 2;

    /**
     * Static command holder; it is never instantiated.
     */
    private ChampionsCommand() {}

    /**
     * The greedy string argument takes the rest of the input, spaces included, so a multi-word
     * display name reaches why as one query.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root, so the why and rules children are gated by it too.
        dispatcher.register(
                        Commands.m_82127_("calrilia")
                        .requires(source -> source.m_6761_(PERMISSION_LEVEL))
                        .executes(ChampionsCommand::help)
                        .then(Commands.m_82127_("why")
                                .then(Commands.m_82129_("entity", StringArgumentType.greedyString())
                                        .executes(ChampionsCommand::why)))
                        .then(Commands.m_82127_("rules")
                                .executes(ChampionsCommand::rules)));
    }

    /**
     * Prints a fixed five-line usage summary and always succeeds.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Champions Optimization")
                .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> Component.m_237113_("/calrilia why <id | name>")
                .m_130940_(ChatFormatting.YELLOW), false);
        source.m_288197_(() -> Component.m_237113_("  explains one entity's eligibility rule by rule, and under every mode")
                .m_130940_(ChatFormatting.GRAY), false);
        source.m_288197_(() -> Component.m_237113_("/calrilia rules")
                .m_130940_(ChatFormatting.YELLOW), false);
        source.m_288197_(() -> Component.m_237113_("  prints the rule order each mode enables")
                .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    // ---- why <entity> ------------------------------------------------------------------

    private static int why(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Trimming drops the stray leading or trailing spaces that the greedy argument keeps.
        String query = StringArgumentType.getString(ctx, "entity").trim();

        EntityType<?> type = resolve(query);
        // Null covers both no match and an ambiguous one, such as two types whose path is the
        // query, so one error message serves both.
        if (type == null) {
            source.m_81352_(Component.m_237113_("No entity type matches '" + query + "'.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        // Make sure the champion set reflects the current config before reading it.
        MobSet.rebuild();

        // Facts can be null. The header is printed first so the error below still names the id.
        EntityFacts facts = Scanner.facts(type);
        ResourceLocation id = EntityType.m_20613_(type);

        source.m_288197_(() -> Component.m_237113_("--- " + id + " ---")
                .m_130940_(ChatFormatting.GOLD), false);

        if (facts == null) {
            source.m_81352_(Component.m_237113_("Could not read entity facts for " + id
                    + ". See the server log."));
            return 0;
        }

        // A MONSTER category gets a suffix.
        line(source, "category", facts.category() + (facts.monsterCategory() ? "  (MONSTER)" : ""));
        line(source, "attributes", "MAX_HEALTH=" + facts.hasMaxHealth()
                + "  ATTACK_DAMAGE=" + facts.hasAttackDamage()
                + "  FOLLOW_RANGE=" + facts.hasFollowRange());

        // Class hierarchy: a false here is "not observed", not "not hostile", unless the probe
        // actually ran (PERMISSIVE + deepScan).
        line(source, "class hierarchy", facts.probedClassHierarchy()
                ? (facts.classLooksHostile() ? "Enemy/Monster/Mob" : "no hostile supertype")
                : "not observed yet (only PERMISSIVE + deepScan reads it)");

        // A non-null note means the entity signals could not be read, so the flags would mean
        // "unknown", not "no".
        String unknownSignals = MinecraftFactSource.unknownSignalsNote(type);
        line(source, "entity signals",
                unknownSignals != null ? unknownSignals
                : "Enemy=" + facts.enemy()
                        + "  TamableAnimal=" + facts.tamable()
                        + "  Mob=" + facts.mob()
                        + "  NeutralMob=" + facts.neutral());
        line(source, "deny tag", facts.denyTagged() ? "present" : "absent");
        line(source, "force tag", facts.forceTagged() ? "present" : "absent");
        // Reads the set that MobSet.rebuild just refreshed, so it matches the current config.
        line(source, "in champion set", MobSet.is(type) ? "yes" : "no");
        line(source, "master switch", Config.enabled ? "on" : "OFF (nothing is a Champion)");
        // The API label checks modern eligibility first and legacy only when modern is absent.
        // With neither, it reports UNRECOGNISED.
        line(source, "champions", Compat.championVersion() + "  (" + (Compat.hasModernEligibility()
                ? "2.1.10+ API" : Compat.hasLegacyEligibility() ? "2.1.6-2.1.7 API" : "UNRECOGNISED") + ")");
        // Which host carries Champions, and the API the flag check targets.
        line(source, "host api", Compat.hostApiSummary());
        // Only a warning is printed here. The rest of the report still runs so the facts stay
        // visible.
        if (Compat.isUnsupported()) {
            source.m_288197_(() -> Component.m_237113_(
                    "  THIS ADDON IS INACTIVE: the installed Champions has no API this build can hook. See the log for details.")
                    .m_130940_(ChatFormatting.RED), false);
        }
        // When the override is not in effect, no modded mob can become a Champion; surface that
        // here rather than leaving it silent.
        MixinGuard.Status guard = MixinGuard.status();
        // Only INERT and ACTIVE print anything. Any other status adds no line.
        if (guard == MixinGuard.Status.INERT) {
            source.m_288197_(() -> Component.m_237113_(
                    "  OVERRIDE NOT IN EFFECT: " + MixinGuard.detail())
                    .m_130940_(ChatFormatting.RED), false);
            source.m_288197_(() -> Component.m_237113_(
                    "  No modded mob can become a Champion. See the log for the mixin error.")
                    .m_130940_(ChatFormatting.RED), false);
        } else if (guard == MixinGuard.Status.ACTIVE) {
            line(source, "override", "in effect (" + MixinGuard.detail() + ")");
        }
        // The schema label depends on a single check, so any installed version that fails it is
        // shown with the older schema.
        line(source, "ranks schema", Compat.ranksUseWeightSchema()
                ? "weight + \"#RRGGBB\" (2.1.10+)" : "chance + integer colour (2.1.6-2.1.7)");

        // Champions' own gates for this entity in the current dimension, shown before the
        // verdict and the mode sweep.
        ResourceLocation dimension = source.m_81372_().m_46472_().m_135782_();
        // Colour precedence: a blocking gate is red even if this addon replaced it, a replaced
        // non-blocking gate is gray, and any other gate is dark green.
        for (ChampionsGates.Gate gate : ChampionsGates.check(type, dimension)) {
            ChatFormatting colour = gate.blocks() ? ChatFormatting.RED
                    : gate.ours() ? ChatFormatting.GRAY : ChatFormatting.DARK_GREEN;
            // The label and detail are copied into locals so the message supplier lambda captures
            // fixed values.
            String label = (gate.ours() ? "  (replaced by this addon) " : "  ") + gate.name() + ": ";
            String detail = gate.detail();
            source.m_288197_(() -> Component.m_237113_(label)
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(detail).m_130940_(colour)), false);
        }

        // The settings are read once and reused as the base for every mode in the sweep, so the
        // per-mode results differ only in mode.
        DetectionSettings settings = Scanner.settings();
        // The tier is derived from the rule id of the winning rule, so it follows whichever rule
        // matched first.
        Verdict verdict = Scanner.detect(type);
        source.m_288197_(() -> Component.m_237113_((verdict.qualified() ? "ELIGIBLE" : "NOT ELIGIBLE")
                        + "  [" + verdict.ruleId() + "]  tier: " + Tier.of(verdict.ruleId()).label())
                .m_130940_(verdict.qualified() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        source.m_288197_(() -> Component.m_237113_("  " + verdict.detail())
                .m_130940_(ChatFormatting.GRAY), false);

        source.m_288197_(() -> Component.m_237113_("by mode:").m_130940_(ChatFormatting.GOLD), false);
        // Each pass reuses the facts already read instead of rescanning the type. Only the mode
        // equal to the settings' own mode is tagged current.
        for (Mode mode : Mode.values()) {
            // This calls Detection directly with the override, bypassing Scanner.detect, whose
            // result above uses the unaltered settings.
            Verdict inMode = Detection.detect(facts, new ModeOverride(settings, mode));
            boolean current = mode == settings.mode();
            line(source, "  " + mode + (current ? " (current)" : ""),
                    (inMode.qualified() ? "eligible" : "not eligible") + "  [" + inMode.ruleId() + "]");
        }

        // The path is resolved per instance, so it points at this instance's common config.
        line(source, "settings file",
                ConfigPaths.instanceScoped("calrilia-3-common.toml").toString());
        return 1;
    }

    // ---- rules -------------------------------------------------------------------------

    private static int rules(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Lists every mode's standard rules in the order Detection.standardRules returns them,
        // which is the order the heading calls first-match precedence.
        source.m_288197_(() -> Component.m_237113_("Rule precedence (first match wins):")
                .m_130940_(ChatFormatting.GOLD), false);
        for (Mode mode : Mode.values()) {
            source.m_288197_(() -> Component.m_237113_("  " + mode + ":").m_130940_(ChatFormatting.YELLOW), false);
            int i = 1;
            for (Detection.Rule rule : Detection.standardRules(mode)) {
                // The counter is copied into an effectively final local, since the lambda cannot
                // capture i while it still changes. Numbering starts at 1 for each mode.
                int index = i++;
                source.m_288197_(() -> Component.m_237113_("    " + index + ". " + rule.id())
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        }
        return 1;
    }

    // ---- helpers -----------------------------------------------------------------------

    private static void line(CommandSourceStack source, String label, String value) {
        // The label is gray and the value is appended in white as a sibling component on the same
        // chat line.
        source.m_288197_(() -> Component.m_237113_("  " + label + ": ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(value).m_130940_(ChatFormatting.WHITE)), false);
    }

    /** Resolve {@code query} to an entity type: an exact {@code ns:path}, then a single entry
     * whose path matches exactly, then a single entry whose display name contains it. */
    static EntityType<?> resolve(String query) {
        // An id that yields null or is not registered falls through to path and name matching. The
        // registry answers an unknown id with its default type, so registration is checked first.
        ResourceLocation exact = ResourceLocation.m_135820_(query);
        // Both checks must pass before the id lookup is trusted. A parse failure or unregistered
        // id falls through to the path and name search.
        if (exact != null && ForgeRegistries.ENTITY_TYPES.containsKey(exact)) {
            EntityType<?> byId = ForgeRegistries.ENTITY_TYPES.getValue(exact);
            if (byId != null) return byId;
        }

        // The needle is lowercased only for the display-name substring test. The path test
        // compares the raw query case-insensitively instead.
        String needle = query.toLowerCase();
        List<EntityType<?>> byPath = new ArrayList<>();
        List<EntityType<?>> byName = new ArrayList<>();
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES) {
            ResourceLocation id = EntityType.m_20613_(type);
            // A path must equal the query in full, while a name need only contain it. For
            // "zombie", the vanilla zombie matches by path, and "Zombie Villager" matches by name.
            if (id != null && id.m_135815_().equalsIgnoreCase(query)) byPath.add(type);
            String name = type.m_20676_().getString();
            if (name != null && name.toLowerCase().contains(needle)) byName.add(type);
        }
        // A unique path match wins even when many names also match. In the zombie example, byPath
        // holds one entry, so that type is returned.
        if (byPath.size() == 1) return byPath.get(0);
        // Names are consulted only when no path matched. Two or more path matches return null
        // without looking at names.
        if (byPath.isEmpty() && byName.size() == 1) return byName.get(0);
        return null;
    }

    /** Delegating view that reports a single fixed mode, for the per-mode sweep. */
    private record ModeOverride(DetectionSettings base, Mode mode) implements DetectionSettings {
        /**
         * The record's own mode component supplies the fixed mode, while these methods pass the
         * remaining settings through to the base unchanged.
         */
        @Override public List<String> excludedEntities() { return base.excludedEntities(); }
        @Override public List<String> includedEntities() { return base.includedEntities(); }
        @Override public List<String> excludedNamespaces() { return base.excludedNamespaces(); }
        @Override public List<String> includedNamespaces() { return base.includedNamespaces(); }
        @Override public boolean deepScan() { return base.deepScan(); }
        @Override public boolean useFollowRangeSignal() { return base.useFollowRangeSignal(); }
        /**
         * All seven pass-throughs are plain delegations, so only the mode component differs from
         * the base settings.
         */
        @Override public boolean allMobsAreChampions() { return base.allMobsAreChampions(); }
    }
}
