package dev.calrilia.config;

/**
 * Where the in-game editor writes entity and rank configuration.
 *
 * <p>The constant names are stored in {@code calrilia-3-common.toml}, sent over the
 * network and turned into the translation keys {@code co.persist.<name>}, so renaming
 * one breaks all three.
 */
public enum PersistMode {

    /**
     * Rewrite {@code serverconfig/champions-entities.toml} and {@code champions-ranks.toml},
     * taking a timestamped backup first.
     */
    TOML,

    /** Write {@code <world>/datapacks/calrilia/} and apply it on load. */
    DATAPACK
}
