// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): typed reads of one [[entities]] or [[ranks]] table.
package top.theillusivec4.champions.common.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;

final class TableValues {

    private TableValues() {
    }

    /** An integer (TOML reads one that fits an int as Integer), or null when absent or of another kind. */
    static Integer integer(UnmodifiableConfig table, String key) {
        return table.get(key) instanceof Integer i ? i : null;
    }

    static String string(UnmodifiableConfig table, String key) {
        return table.get(key) instanceof String s ? s : null;
    }

    /** The list's elements as strings; empty when absent. */
    static List<String> strings(UnmodifiableConfig table, String key) {
        return table.get(key) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
