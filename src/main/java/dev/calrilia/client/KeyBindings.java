package dev.calrilia.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

public class KeyBindings {

    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.calrilia.open_config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.calrilia");

    private KeyBindings() {}

    public static void onKey(InputEvent.Key e) {
        if (!OPEN_CONFIG.m_90859_()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing when f_91074_ is null or f_91080_ is non-null.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // Without edit rights, a message is shown instead, keyed on whether editing is op-only.
        if (!ClientAccess.mayEdit()) {
            mc.f_91074_.m_5661_(Component.m_237115_(
                    ClientAccess.opOnly() ? "co.msg.editor_op_only" : "co.msg.not_permitted"), false);
            return;
        }
        mc.m_91152_(new ConfigScreen());
    }
}
