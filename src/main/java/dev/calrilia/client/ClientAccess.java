package dev.calrilia.client;

import dev.calrilia.Config;
import dev.calrilia.network.AccessPacket;

/** Editor access as reported by the server. */
public final class ClientAccess {

    private static volatile boolean known;
    private static volatile boolean mayEdit = true;
    private static volatile boolean opOnly = true;

    private ClientAccess() {}

    public static void accept(AccessPacket packet) {
        mayEdit = packet.mayEdit;
        opOnly = packet.opOnly;
        // Set last: a reader that sees known as true also sees the two flags written above.
        known = true;
        Config.applySyncedOpOnlyEditor(packet.opOnly);
    }

    public static void clear() {
        known = false;
        mayEdit = true;
        opOnly = true;
    }

    /** Whether the server has answered access sync; defaults to optimistic UI until the packet arrives. */
    public static boolean known() {
        return known;
    }

    public static boolean mayEdit() {
        // Until the server answers, editing is allowed. After that, the server's flag decides.
        return !known || mayEdit;
    }

    public static boolean opOnly() {
        return opOnly;
    }
}
