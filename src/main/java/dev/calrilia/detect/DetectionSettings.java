/*
 * Exposes the detection mode, two flags with defaults, deepScan and four identifier lists. Default
 * helpers test membership in those lists and build a fingerprint string from all of these
 * settings.
 */
package dev.calrilia.detect;

import java.util.ArrayList;
import java.util.List;

public interface DetectionSettings {

    Mode mode();

    List<String> excludedEntities();

    List<String> includedEntities();

    List<String> excludedNamespaces();

    List<String> includedNamespaces();

    boolean deepScan();

    /**
     * Both flags default to off for implementations that do not override them.
     */
    default boolean useFollowRangeSignal() {
        return false;
    }

    default boolean allMobsAreChampions() {
        return false;
    }

    /**
     * Example: mode STRICT, deepScan true, both defaulted flags false, excluded entities ["b",
     * "a"] and the other lists empty give "STRICT|true|false|false|[a, b]|[]|[]|[]|". The order of
     * entries within a list therefore never changes the result.
     */
    default String fingerprint() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(mode()).append('|').append(deepScan()).append('|')
                .append(useFollowRangeSignal()).append('|')
                .append(allMobsAreChampions()).append('|');
        appendSorted(sb, excludedEntities());
        appendSorted(sb, includedEntities());
        appendSorted(sb, excludedNamespaces());
        appendSorted(sb, includedNamespaces());
        return sb.toString();
    }

    private static void appendSorted(StringBuilder sb, List<String> values) {
        // A null list is fingerprinted the same as an empty one, "[]".
        List<String> sorted = new ArrayList<>(
                values == null ? List.of() : values);
        // A null comparator sorts the strings in their natural order.
        sorted.sort(null);
        sb.append(sorted).append('|');
    }

    default boolean isEntityExcluded(String id) {
        return contains(excludedEntities(), id);
    }

    default boolean isEntityIncluded(String id) {
        return contains(includedEntities(), id);
    }

    default boolean isNamespaceExcluded(String namespace) {
        return contains(excludedNamespaces(), namespace);
    }

    default boolean isNamespaceIncluded(String namespace) {
        List<String> included = includedNamespaces();
        // A "*" entry includes every namespace.
        return contains(included, namespace) || contains(included, "*");
    }

    /**
     * Matches by exact, case-sensitive equality. A null or empty list, or a null needle, never
     * matches.
     */
    private static boolean contains(List<String> values, String needle) {
        if (values == null || values.isEmpty() || needle == null) {
            return false;
        }

        for (String value : values) {
            if (needle.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
