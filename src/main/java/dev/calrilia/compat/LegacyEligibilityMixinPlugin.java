/*
 * Scans the bytes of Champions' ChampionHelper once, when the mixin config loads, for either
 * legacy eligibility method, and uses the answer to switch every mixin in that config on or off.
 * onLoad stores the result of detect in a static flag, and shouldApplyMixin returns that flag for
 * every target, so detection has to finish before any mixin is considered. The remaining hooks do
 * nothing or return null.
 */
package dev.calrilia.compat;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides, before anything is mixed in, whether the running Champions still exposes the legacy eligibility methods.
 */
public final class LegacyEligibilityMixinPlugin implements IMixinConfigPlugin {

    private static final String TARGET_RESOURCE =
            "top/theillusivec4/champions/common/util/ChampionHelper.class";

    // Either one of these, with this exact descriptor, counts as the legacy gate.
    private static final String[][] LEGACY_METHODS = {
            {"isValidChampion", "(Lnet/minecraft/world/entity/Entity;)Z"},
            {"checkPotential", "(Lnet/minecraft/world/entity/LivingEntity;)Z"}
    };

    private static volatile boolean legacyPresent;

    @Override
    public void onLoad(String mixinPackage) {
        legacyPresent = detect();
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return legacyPresent;
    }

    /**
     * Read the target class bytes with ASM, without loading the class.
     */
    private static boolean detect() {
        // Reading the class file as a resource avoids loading ChampionHelper early; if it is not
        // on the class path, the result is false.
        try (InputStream in = LegacyEligibilityMixinPlugin.class.getClassLoader().getResourceAsStream(TARGET_RESOURCE)) {
            if (in == null) {
                return false;
            }

            // A one-element array lets the anonymous visitor record a match, since it cannot
            // assign a local variable.
            boolean[] found = {false};

            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    for (String[] legacy : LEGACY_METHODS) {
                        // Both name and descriptor must match, so an overload with other parameter
                        // types does not count.
                        if (name.equals(legacy[0]) && descriptor.equals(legacy[1])) {
                            found[0] = true;
                        }
                    }
                    // Returning null skips the method body; with SKIP_CODE set, only declarations
                    // are visited anyway.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

            return found[0];
        } catch (Throwable t) {
            // Any read or parse failure counts as no legacy methods, which leaves the mixins
            // unapplied.
            return false;
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

}
