// Stand-in for Minecraft's KeyMapping (1.20.1, SRG names): a named key binding that counts its presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {

    /** Every mapping made, by the GLFW key it is bound to. */
    private static final Map<Integer, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        BY_KEY.computeIfAbsent(keyCode, key -> new ArrayList<>()).add(this);
    }

    /** consumeClick: true once for each press not yet consumed. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** For the host: one press of a GLFW key, counted on every mapping bound to it. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(keyCode, List.of())) {
            mapping.clickCount++;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
