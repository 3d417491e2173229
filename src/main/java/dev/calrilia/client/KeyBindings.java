/*
 * Declares one key mapping, OPEN_CONFIG, which defaults to K. A nested class registers it on the
 * mod bus, while onKey listens for key input on the Forge bus. When the mapping reports true from
 * m_90859_, a player exists and no screen is open, onKey either opens ConfigScreen or, for users
 * who may not edit, sends the player a chat message.
 */
package dev.calrilia.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "calrilia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class KeyBindings {

    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.calrilia.open_config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.calrilia");

    private KeyBindings() {}

    /** Key mappings are registered on the mod bus, so they need a subscriber of their own. */
    @Mod.EventBusSubscriber(modid = "calrilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent e) { e.register(OPEN_CONFIG); }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        if (!OPEN_CONFIG.m_90859_()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With a screen already open, nothing happens, so the key cannot stack a ConfigScreen over
        // another screen.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        if (!ClientAccess.mayEdit()) {
            mc.f_91074_.m_5661_(Component.m_237115_(
                    ClientAccess.opOnly() ? "co.msg.editor_op_only" : "co.msg.not_permitted"), false);
            return;
        }
        mc.m_91152_(new ConfigScreen());
    }
}
