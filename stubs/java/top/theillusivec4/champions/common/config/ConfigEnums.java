// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the enums its config values take.
package top.theillusivec4.champions.common.config;

public final class ConfigEnums {

    private ConfigEnums() {
    }

    /** How a list is read: its entries are the only ones allowed, or the ones refused. */
    public enum Permission {
        BLACKLIST,
        WHITELIST
    }

    /** Where a champion's extra loot comes from. */
    public enum LootSource {
        CONFIG,
        CONFIG_AND_LOOT_TABLE,
        LOOT_TABLE
    }

    /** How a champion's attribute growth is applied, named as Minecraft's attribute modifier operations. */
    public enum ModifierOperation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }
}
