// Stand-in for the game's chat window: every line shown to the player is printed and kept.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public final class Chat {

    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    private Chat() {
    }

    /** Shows one message to the player: printed to standard output and kept for {@link #lines()}. */
    public static void show(Component message) {
        String text = message.getString();
        LINES.add(text);
        System.out.println("[chat] " + text);
    }

    /** Every line shown so far, oldest first. */
    public static List<String> lines() {
        return List.copyOf(LINES);
    }
}
