// Stand-in for FML's @Mod: marks a mod's entry class, and (nested) a class whose static listeners FML registers.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id. */
    String value();

    /** A class whose static {@code @SubscribeEvent} methods the loader registers on the given bus, on the given sides. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {

        /** The sides it is registered on; none given means every side. */
        Dist[] value() default {};

        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus {
            /** The game-wide bus, {@code MinecraftForge.EVENT_BUS}. */
            FORGE,
            /** The mod's own bus. */
            MOD
        }
    }
}
