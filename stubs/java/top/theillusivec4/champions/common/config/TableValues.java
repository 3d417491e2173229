// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): typed reads of one [[entities]] or [[ranks]] table.
package top.theillusivec4.champions.common.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;

final class TableValues {

    private TableValues() {
    }

    /** An integral number that fits an int, or null when absent or of another kind. */
    static Integer integer(UnmodifiableConfig table, String key) {
        Object value = table.get(key);
        if (value instanceof Number n && n.doubleValue() == n.longValue()
                && n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE) {
            return n.intValue();
        }
        return null;
    }

    static String string(UnmodifiableConfig table, String key) {
        Object value = table.get(key);
        return value instanceof String s ? s : null;
    }

    /** The list's elements as strings; empty when absent. */
    static List<String> strings(UnmodifiableConfig table, String key) {
        List<String> out = new ArrayList<>();
        if (table.get(key) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null) {
                    out.add(String.valueOf(element));
                }
            }
        }
        return out;
    }
}
