package dev.calrilia.compat;

import dev.calrilia.CalriLia;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A defensive reader for {@code IAffix}, whose package differs between Champions versions.
 *
 * This class deliberately names neither interface directly; both are looked up by name at runtime.
 */
public final class AffixCompat {

    private AffixCompat() {
    }

    private static final String[] AFFIX_INTERFACES = {
            "top.theillusivec4.champions.api.affix.IAffix",
            "top.theillusivec4.champions.api.IAffix"
    };

    /**
     * Written before resolved is set to true, so a reader that sees resolved as true also sees the
     * final value here. It stays null when no interface name yielded the method.
     */
    private static volatile Method getIdentifier;
    private static volatile boolean resolved;
    /**
     * At most one warning is logged, whichever failure comes first.
     */
    private static volatile boolean warned;

    /**
     * The authored id of one affix, eg {@code champions:speed}, or {@code ""} when it cannot be read.
     *
     * Never throws.
     */
    public static String idOf(Object affix) {
        if (affix == null) {
            return "";
        }

        Method method = identifierMethod();

        if (method == null) {
            return "";
        }

        // Any failure from the call, including a receiver that does not implement the found
        // interface, yields an empty id instead of an exception.
        try {
            Object id = method.invoke(affix);
            return id == null ? "" : id.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The authored ids of a whole affix list.
     */
    public static List<String> idsOf(Iterable<?> affixes) {
        List<String> ids = new ArrayList<>();

        if (affixes == null) {
            return ids;
        }

        // Elements whose id cannot be read are dropped, so the result can be shorter than the
        // input. Duplicates are kept.
        for (Object affix : affixes) {
            String id = idOf(affix);

            if (!id.isEmpty()) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Whether a usable {@code IAffix} was found. False on an unrecognised Champions version.
     */
    public static boolean isSupported() {
        return identifierMethod() != null;
    }

    /**
     * The {@code IAffix} that was found, for the version report, or null.
     */
    public static String interfaceName() {
        // Probes on every call and returns the first name whose class loads and has
        // getIdentifier, in the same order identifierMethod tries them.
        for (String name : AFFIX_INTERFACES) {
            try {
                Class.forName(name).getMethod("getIdentifier");
                return name;
            } catch (Throwable ignored) {
                // keep looking
            }
        }

        return null;
    }

    /**
     * Resolve the {@code getIdentifier} method exactly once, then reuse it.
     */
    private static Method identifierMethod() {
        if (resolved) {
            return getIdentifier;
        }

        synchronized (AffixCompat.class) {
            if (resolved) {
                return getIdentifier;
            }

            // Names are tried in order and the first that yields the method wins. A failure here
            // is not retried.
            for (String name : AFFIX_INTERFACES) {
                try {
                    Class<?> type = Class.forName(name);
                    getIdentifier = type.getMethod("getIdentifier");
                    break;
                } catch (ClassNotFoundException ignored) {
                    // that version does not use this interface name, try the next
                } catch (Throwable t) {
                    // the interface exists but its getIdentifier could not be read
                    if (!warned) {
                        warned = true;
                        CalriLia.LOGGER.warn(
                                "found {} but could not read its getIdentifier method; affix ids will be unavailable",
                                name, t);
                    }
                }
            }

            // Set even when nothing was found, so later calls return null at once instead of
            // probing again.
            resolved = true;

            if (getIdentifier == null && !warned) {
                warned = true;
                CalriLia.LOGGER.warn(
                        "no Champions affix interface was found under any known name ({}); "
                                + "affix ids will be unavailable",
                        String.join(", ", AFFIX_INTERFACES));
            }

            return getIdentifier;
        }
    }

}
