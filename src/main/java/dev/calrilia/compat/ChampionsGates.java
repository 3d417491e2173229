/*
 * Reports, for one entity type and dimension, which of Champions' spawn gates would stop a
 * champion, without changing any of them. check builds the gate list, and each gate method reads
 * Champions config or tag fields by class and field name through field and its typed wrappers. A
 * field that is missing, inaccessible or of an unexpected type comes back null, and that gate then
 * reports itself as not present. Only the entity list and dimension gates can set blocks, and only
 * the allowChampions gate can mark a result as ours.
 */
package dev.calrilia.compat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Champions' own spawn gates, read but never overridden.
 *
 * Each gate is read through reflection, so a Champions version that lacks it reports it as not present.
 */
public final class ChampionsGates {

    private ChampionsGates() {
    }

    /**
     * One gate and what it does to this mob.
     */
    public record Gate(String name, String detail, boolean blocks, boolean ours) {
    }

    /**
     * Every gate that can stop a champion spawning, for one entity type and dimension, in order.
     */
    public static List<Gate> check(EntityType<?> type, ResourceLocation dimension) {
        // Gates are added in a fixed order: allowChampions, entities, dimension, beacon. A null
        // type drops the first two, so the list holds either two or four entries.
        List<Gate> gates = new ArrayList<>(4);

        if (type != null) {
            gates.add(eligibilityGate(type));
            gates.add(entityListGate(type));
        }

        gates.add(dimensionGate(dimension));
        gates.add(beaconGate());

        return gates;
    }

    private static Gate eligibilityGate(EntityType<?> type) {

        Boolean listEnabled = boolField(CONFIG, "allowChampionsList");
        String permission = enumName(CONFIG, "allowChampionsPermission");

        if (listEnabled == null || permission == null) {
            return new Gate("allowChampions list", "not present on this Champions version", false, false);
        }

        if (!listEnabled) {
            return new Gate("allowChampions list", "disabled (falling back to the Enemy category)", false, false);
        }

        Boolean inTag = tagContains(TAGS, "ALLOW_CHAMPIONS", type);

        if (inTag == null) {
            return new Gate("allowChampions list", "permission=" + permission + ", but the ALLOW_CHAMPIONS tag is absent", false, false);
        }

        // Only WHITELIST means membership in the tag admits the mob; any other permission name
        // inverts it. Example: permission BLACKLIST and inTag true gives allows false, so the
        // detail gains the reject note while blocks stays false.
        boolean allows = WHITELIST.equals(permission) ? inTag : !inTag;
        String detail = "permission=" + permission + ", in tag=" + inTag
                + (allows ? "" : "  -> Champions would reject this mob");

        return new Gate("allowChampions list", detail, false, true);
    }

    private static Gate entityListGate(EntityType<?> type) {

        String permission = enumName(CONFIG, "entitiesPermission");
        List<?> list = listField(CONFIG, "entitiesList");

        if (permission == null || list == null) {
            return new Gate("entities list", "not present on this Champions version", false, false);
        }

        // The id built here is compared as a string against each list entry.
        String id = EntityType.m_20613_(type).toString();
        boolean contains = containsString(list, id);
        // Example: WHITELIST with 12 entries, none equal to this id, gives contains false, allows
        // false, and this gate's blocks set to true.
        boolean allows = WHITELIST.equals(permission) ? contains : !contains;

        String detail = "permission=" + permission + ", entries=" + list.size()
                + ", contains " + id + "=" + contains
                + (allows ? "" : "  -> BLOCKS (this addon does not override this gate)");

        return new Gate("entities list", detail, !allows, false);
    }

    private static Gate dimensionGate(ResourceLocation dimension) {

        String permission = enumName(CONFIG, "dimensionPermission");
        List<?> list = listField(CONFIG, "dimensionList");

        if (permission == null || list == null) {
            return new Gate("dimension list", "not present on this Champions version", false, false);
        }

        if (dimension == null) {
            // No dimension given, so only the list itself is reported
            return new Gate("dimension list", "permission=" + permission + ", entries=" + list.size() + ", not evaluated", false, false);
        }

        String id = dimension.toString();
        boolean contains = containsString(list, id);
        // Unlike the two entity gates, this tests for BLACKLIST, so any other permission name is
        // treated as a whitelist.
        boolean allows = BLACKLIST.equals(permission) ? !contains : contains;

        String detail = "permission=" + permission + ", entries=" + list.size()
                + ", contains " + id + "=" + contains;

        return new Gate("dimension list", detail, !allows, false);
    }

    private static final String CONFIG = "top.theillusivec4.champions.common.config.ChampionsConfig";

    private static final String TAGS = "top.theillusivec4.champions.common.registry.ModEntityTypes$Tags";

    private static final String WHITELIST = "WHITELIST";

    private static final String BLACKLIST = "BLACKLIST";

    private static Gate beaconGate() {

        Integer range = intField(CONFIG, "beaconProtectionRange");

        if (range == null) {
            return new Gate("beacon suppression", "not present on this Champions version", false, false);
        }

        // This gate never blocks; a range of zero or less is reported as off.
        return new Gate("beacon suppression",
                range <= 0 ? "off (beaconProtectionRange=0)"
                        : "range=" + range + " blocks; a powered beacon within it suppresses spawns", false, false);
    }

    /**
     * getField finds only public fields, and the null receiver reads them as statics. Any failure,
     * including a missing class, becomes null, as does a field whose value is null.
     */
    private static Object field(String className, String fieldName) {
        try {
            Class<?> owner = Class.forName(className);
            Field field = owner.getField(fieldName);
            return field.get(null);
        } catch (Throwable t) {
            // A Champions build that does not carry this field reads as absent
            return null;
        }
    }

    /**
     * Each typed reader returns null when the value is not of the expected type, so callers treat
     * a changed field type the same as a missing field.
     */
    private static Boolean boolField(String className, String fieldName) {
        Object value = field(className, fieldName);
        return value instanceof Boolean b ? b : null;
    }

    private static Integer intField(String className, String fieldName) {
        Object value = field(className, fieldName);
        return value instanceof Integer i ? i : null;
    }

    private static String enumName(String className, String fieldName) {
        Object value = field(className, fieldName);
        return value instanceof Enum<?> e ? e.name() : null;
    }

    private static List<?> listField(String className, String fieldName) {
        Object value = field(className, fieldName);
        return value instanceof List<?> l ? l : null;
    }

    /**
     * Entries are compared through String.valueOf, so non-string entries match by their toString
     * and a null entry reads as the text null.
     */
    private static boolean containsString(List<?> list, String value) {
        for (Object entry : list) {
            if (value.equals(String.valueOf(entry))) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private static Boolean tagContains(String holderClass, String tagField, EntityType<?> type) {
        // Returns null rather than false when the tag field is absent, is not a TagKey, or the
        // lookup throws; eligibilityGate reports all of these as the tag being absent.
        Object tag = field(holderClass, tagField);

        if (tag instanceof TagKey<?> key) {
            try {
                return type.m_204039_((TagKey<EntityType<?>>) key);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

}
