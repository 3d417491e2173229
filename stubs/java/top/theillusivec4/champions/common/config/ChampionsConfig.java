// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): server, common and stage config specs, their baked values, entity and rank file readers.
package top.theillusivec4.champions.common.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

import top.theillusivec4.champions.common.integration.gamestages.GameStagesPlugin;

public final class ChampionsConfig {

    public static final ServerConfig SERVER;
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final CommonConfig COMMON;
    public static final ForgeConfigSpec COMMON_SPEC;
    public static final StageConfig STAGE;
    public static final ForgeConfigSpec STAGE_SPEC;

    static {
        Pair<ServerConfig, ForgeConfigSpec> server = new ForgeConfigSpec.Builder().configure(ServerConfig::new);
        SERVER = server.getLeft();
        SERVER_SPEC = server.getRight();
        Pair<CommonConfig, ForgeConfigSpec> common = new ForgeConfigSpec.Builder().configure(CommonConfig::new);
        COMMON = common.getLeft();
        COMMON_SPEC = common.getRight();
        Pair<StageConfig, ForgeConfigSpec> stage = new ForgeConfigSpec.Builder().configure(StageConfig::new);
        STAGE = stage.getLeft();
        STAGE_SPEC = stage.getRight();
    }

    // The common values Champions' spawn checks read, as baked by bakeCommon(); null until then.
    public static Integer beaconProtectionRange;
    public static List<String> dimensionList;
    public static ConfigEnums.Permission dimensionPermission;
    public static List<String> entitiesList;
    public static ConfigEnums.Permission entitiesPermission;
    public static Boolean allowChampionsList;
    public static ConfigEnums.Permission allowChampionsPermission;

    /** The entries of the entity file, as last read by transformEntities. */
    public static List<EntitiesConfig.EntityConfig> entities = List.of();
    /** The entries of the rank file, as last read by transformRanks. */
    public static List<RanksConfig.RankConfig> ranks = List.of();

    private ChampionsConfig() {
    }

    /** Reads the {@code [[entities]]} tables of an entity file; EntityManager.buildEntitySettings() applies them. */
    public static void transformEntities(UnmodifiableConfig config) {
        entities = entries(config, "entities", EntitiesConfig.EntityConfig::of);
    }

    /** Reads the {@code [[ranks]]} tables of a rank file; RankManager.buildRanks() applies them. */
    public static void transformRanks(UnmodifiableConfig config) {
        ranks = entries(config, "ranks", RanksConfig.RankConfig::of);
    }

    /** The entries read from the tables under {@code key}; what is no table or no entry is left out. */
    private static <T> List<T> entries(UnmodifiableConfig config, String key, Function<UnmodifiableConfig, T> entry) {
        List<?> tables = config.getOrElse(key, List.of());
        return tables.stream().filter(UnmodifiableConfig.class::isInstance)
                .map(table -> entry.apply((UnmodifiableConfig) table)).filter(Objects::nonNull).toList();
    }

    /** Copies the common config's spawn-check values into the static fields Champions reads. */
    public static void bakeCommon() {
        beaconProtectionRange = COMMON.beaconProtectionRange.get();
        dimensionList = List.copyOf(COMMON.dimensionList.get());
        dimensionPermission = COMMON.dimensionPermission.get();
        entitiesList = List.copyOf(COMMON.entitiesList.get());
        entitiesPermission = COMMON.entitiesPermission.get();
        allowChampionsList = COMMON.allowChampionsList.get();
        allowChampionsPermission = COMMON.allowChampionsPermission.get();
    }

    /** Rebuilds what Champions derives from the server config: its loot table. */
    public static void buildServer() {
        // Only lootDrops and lootScaling are passed on. The growth, affix and integration values,
        // lootSource and fakeLoot are defined so that the server file keeps their keys, but no
        // code in this file reads them.
        ConfigLoot.build(List.copyOf(SERVER.lootDrops.get()), SERVER.lootScaling.get());
    }

    /** Rebuilds the GameStages entity requirements from the stage config (tier stages are not modelled here). */
    public static void buildStageConfig() {
        GameStagesPlugin.build(List.copyOf(STAGE.entityStages.get()));
    }

    private static boolean isString(Object value) {
        return value instanceof String;
    }

    public static class ServerConfig {

        public final ForgeConfigSpec.DoubleValue healthGrowth;
        public final ForgeConfigSpec.DoubleValue attackGrowth;
        public final ForgeConfigSpec.DoubleValue armorGrowth;
        public final ForgeConfigSpec.DoubleValue toughnessGrowth;
        public final ForgeConfigSpec.DoubleValue knockbackResistanceGrowth;
        public final ForgeConfigSpec.IntValue experienceGrowth;
        public final ForgeConfigSpec.IntValue explosionGrowth;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.ModifierOperation> maxHealthModifierOperation;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.ModifierOperation> attackModifierOperation;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.ModifierOperation> armorModifierOperation;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.ModifierOperation> armorToughnessModifierOperation;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.ModifierOperation> knockbackResistanceModifierOperation;

        public final ForgeConfigSpec.DoubleValue affixTargetRange;
        public final ForgeConfigSpec.DoubleValue adaptableDamageReductionIncrement;
        public final ForgeConfigSpec.DoubleValue adaptableMaxDamageReduction;
        public final ForgeConfigSpec.DoubleValue dampenedDamageReduction;
        public final ForgeConfigSpec.DoubleValue paralyzingChance;
        public final ForgeConfigSpec.DoubleValue knockingMultiplier;
        public final ForgeConfigSpec.DoubleValue woundingChance;
        public final ForgeConfigSpec.DoubleValue shieldingChance;
        public final ForgeConfigSpec.DoubleValue magneticStrength;
        public final ForgeConfigSpec.DoubleValue reflectiveMinPercent;
        public final ForgeConfigSpec.DoubleValue reflectiveMaxPercent;
        public final ForgeConfigSpec.IntValue reflectiveMax;
        public final ForgeConfigSpec.BooleanValue reflectiveLethal;
        public final ForgeConfigSpec.DoubleValue livelyHealAmount;
        public final ForgeConfigSpec.DoubleValue livelyPassiveMultiplier;
        public final ForgeConfigSpec.IntValue livelyCooldown;
        public final ForgeConfigSpec.DoubleValue hastyMovementBonus;
        public final ForgeConfigSpec.DoubleValue infestedPerHealth;
        public final ForgeConfigSpec.ConfigValue<String> infestedParasite;
        public final ForgeConfigSpec.ConfigValue<String> infestedEnderParasite;
        public final ForgeConfigSpec.IntValue infestedAmount;
        public final ForgeConfigSpec.IntValue infestedInterval;
        public final ForgeConfigSpec.IntValue infestedTotal;
        public final ForgeConfigSpec.ConfigValue<String> plaguedEffect;
        public final ForgeConfigSpec.IntValue plaguedRange;
        public final ForgeConfigSpec.IntValue arcticAttackInterval;
        public final ForgeConfigSpec.IntValue enkindlingAttackInterval;
        public final ForgeConfigSpec.DoubleValue desecratingCloudRadius;
        public final ForgeConfigSpec.IntValue desecratingCloudDuration;
        public final ForgeConfigSpec.IntValue desecratingCloudInterval;
        public final ForgeConfigSpec.IntValue desecratingCloudActivationTime;
        public final ForgeConfigSpec.BooleanValue moltenWaterResistance;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> scalingHealthSpawnModifiers;

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> lootDrops;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.LootSource> lootSource;
        public final ForgeConfigSpec.BooleanValue fakeLoot;
        public final ForgeConfigSpec.BooleanValue lootScaling;

        public ServerConfig(ForgeConfigSpec.Builder builder) {
            builder.push("growth");
            healthGrowth = builder.defineInRange("healthGrowth", 0.35D, 0.0D, Double.MAX_VALUE);
            attackGrowth = builder.defineInRange("attackGrowth", 0.5D, 0.0D, Double.MAX_VALUE);
            armorGrowth = builder.defineInRange("armorGrowth", 2.0D, 0.0D, 30.0D);
            toughnessGrowth = builder.defineInRange("toughnessGrowth", 1.0D, 0.0D, 20.0D);
            knockbackResistanceGrowth = builder.defineInRange("knockbackResistanceGrowth", 0.05D, 0.0D, 1.0D);
            experienceGrowth = builder.defineInRange("experienceGrowth", 1, 0, 1000);
            explosionGrowth = builder.defineInRange("explosionGrowth", 1, 0, 100);
            maxHealthModifierOperation = builder.defineEnum("maxHealthModifierOperation",
                    ConfigEnums.ModifierOperation.MULTIPLY_BASE);
            attackModifierOperation = builder.defineEnum("attackModifierOperation",
                    ConfigEnums.ModifierOperation.MULTIPLY_BASE);
            armorModifierOperation = builder.defineEnum("armorModifierOperation",
                    ConfigEnums.ModifierOperation.ADDITION);
            armorToughnessModifierOperation = builder.defineEnum("armorToughnessModifierOperation",
                    ConfigEnums.ModifierOperation.ADDITION);
            knockbackResistanceModifierOperation = builder.defineEnum("knockbackResistanceModifierOperation",
                    ConfigEnums.ModifierOperation.ADDITION);
            builder.pop();

            builder.push("affixes");
            affixTargetRange = builder.defineInRange("affixTargetRange", 10.0D, 0.0D, 100.0D);
            adaptableDamageReductionIncrement = builder
                    .defineInRange("adaptableDamageReductionIncrement", 0.15D, 0.0D, 1.0D);
            adaptableMaxDamageReduction = builder.defineInRange("adaptableMaxDamageReduction", 0.9D, 0.0D, 1.0D);
            dampenedDamageReduction = builder.defineInRange("dampenedDamageReduction", 0.5D, 0.0D, 1.0D);
            paralyzingChance = builder.defineInRange("paralyzingChance", 0.2D, 0.0D, 1.0D);
            knockingMultiplier = builder.defineInRange("knockingMultiplier", 5.0D, 0.0D, 100.0D);
            woundingChance = builder.defineInRange("woundingChance", 0.4D, 0.0D, 1.0D);
            shieldingChance = builder.defineInRange("shieldingChance", 0.5D, 0.0D, 1.0D);
            magneticStrength = builder.defineInRange("magneticStrength", 0.05D, 0.0D, 10.0D);
            reflectiveMinPercent = builder.defineInRange("reflectiveMinPercent", 0.1D, 0.0D, 1.0D);
            reflectiveMaxPercent = builder.defineInRange("reflectiveMaxPercent", 0.35D, 0.0D, 1.0D);
            reflectiveMax = builder.defineInRange("reflectiveMax", 100, 0, Integer.MAX_VALUE);
            reflectiveLethal = builder.define("reflectiveLethal", false);
            livelyHealAmount = builder.defineInRange("livelyHealAmount", 1.0D, 0.0D, Double.MAX_VALUE);
            livelyPassiveMultiplier = builder.defineInRange("livelyPassiveMultiplier", 5.0D, 0.0D, Double.MAX_VALUE);
            livelyCooldown = builder.defineInRange("livelyCooldown", 5, 1, Integer.MAX_VALUE);
            hastyMovementBonus = builder.defineInRange("hastyMovementBonus", 0.25D, 0.0D, Double.MAX_VALUE);
            infestedPerHealth = builder.defineInRange("infestedPerHealth", 0.1D, 0.0D, 1.0D);
            infestedParasite = builder.define("infestedParasite", "minecraft:silverfish");
            infestedEnderParasite = builder.define("infestedEnderParasite", "minecraft:endermite");
            infestedAmount = builder.defineInRange("infestedAmount", 2, 1, 100);
            infestedInterval = builder.defineInRange("infestedInterval", 3, 1, 1000);
            infestedTotal = builder.defineInRange("infestedTotal", 20, 1, 1000);
            plaguedEffect = builder.define("plaguedEffect", "minecraft:poison;0;60");
            plaguedRange = builder.defineInRange("plaguedRange", 5, 0, 100);
            arcticAttackInterval = builder.defineInRange("arcticAttackInterval", 40, 1, 1000);
            enkindlingAttackInterval = builder.defineInRange("enkindlingAttackInterval", 40, 1, 1000);
            desecratingCloudRadius = builder.defineInRange("desecratingCloudRadius", 4.0D, 0.0D, 64.0D);
            desecratingCloudDuration = builder.defineInRange("desecratingCloudDuration", 600, 1, 100000);
            desecratingCloudInterval = builder.defineInRange("desecratingCloudInterval", 100, 1, 100000);
            desecratingCloudActivationTime = builder.defineInRange("desecratingCloudActivationTime", 60, 0, 100000);
            moltenWaterResistance = builder.define("moltenWaterResistance", false);
            builder.pop();

            builder.push("integration");
            scalingHealthSpawnModifiers = builder
                    .defineList("scalingHealthSpawnModifiers", List.of(), ChampionsConfig::isString);
            builder.pop();

            builder.push("loot");
            lootDrops = builder.defineList("lootDrops", List.of(
                            "1;minecraft:iron_ingot;3;false;1",
                            "2;minecraft:gold_ingot;3;false;1",
                            "3;minecraft:diamond;1;false;1",
                            "4;minecraft:emerald;3;false;1",
                            "5;minecraft:diamond;3;false;1"), ChampionsConfig::isString);
            lootSource = builder.defineEnum("lootSource", ConfigEnums.LootSource.CONFIG);
            fakeLoot = builder.define("fakeLoot", true);
            lootScaling = builder.define("lootScaling", false);
            builder.pop();
        }
    }

    public static class CommonConfig {

        public final ForgeConfigSpec.IntValue beaconProtectionRange;
        public final ForgeConfigSpec.BooleanValue championSpawners;
        public final ForgeConfigSpec.IntValue deathMessageTier;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> dimensionList;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.Permission> dimensionPermission;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> entitiesList;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.Permission> entitiesPermission;
        public final ForgeConfigSpec.BooleanValue showHud;
        public final ForgeConfigSpec.BooleanValue showParticles;
        public final ForgeConfigSpec.BooleanValue enableTOPIntegration;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> bossBarBlackList;
        public final ForgeConfigSpec.BooleanValue enableDebug;
        public final ForgeConfigSpec.BooleanValue allowChampionsList;
        public final ForgeConfigSpec.EnumValue<ConfigEnums.Permission> allowChampionsPermission;

        public CommonConfig(ForgeConfigSpec.Builder builder) {
            builder.push("general");
            beaconProtectionRange = builder.defineInRange("beaconProtectionRange", 64, 0, Integer.MAX_VALUE);
            championSpawners = builder.define("championSpawners", false);
            deathMessageTier = builder.defineInRange("deathMessageTier", 0, 0, Integer.MAX_VALUE);
            dimensionList = builder.defineList("dimensionList", List.of(), ChampionsConfig::isString);
            dimensionPermission = builder.defineEnum("dimensionPermission", ConfigEnums.Permission.BLACKLIST);
            entitiesList = builder.defineList("entitiesList", List.of(), ChampionsConfig::isString);
            entitiesPermission = builder.defineEnum("entitiesPermission", ConfigEnums.Permission.BLACKLIST);
            allowChampionsList = builder.define("allowChampionsList", false);
            allowChampionsPermission = builder.defineEnum("allowChampionsPermission", ConfigEnums.Permission.WHITELIST);
            builder.pop();

            builder.push("client");
            showHud = builder.define("showHud", true);
            showParticles = builder.define("showParticles", true);
            enableTOPIntegration = builder.define("enableTOPIntegration", true);
            bossBarBlackList = builder.defineList("bossBarBlackList", List.of(), ChampionsConfig::isString);
            enableDebug = builder.define("enableDebug", false);
            builder.pop();
        }
    }

    public static class StageConfig {

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> entityStages;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> tierStages;

        public StageConfig(ForgeConfigSpec.Builder builder) {
            builder.push("gamestages");
            entityStages = builder.defineList("entityStages", List.of(), ChampionsConfig::isString);
            tierStages = builder.defineList("tierStages", List.of(), ChampionsConfig::isString);
            builder.pop();
        }
    }
}
