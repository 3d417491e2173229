/*
 * Immutable snapshot of what is known about one entity type or entity, consumed by the detection
 * rules. Primitive flags default to false, while the four Boolean signals stay null until a source
 * supplies them, so a rule can tell "unknown" from "no". The with* methods return copies with one
 * group of fields replaced. This lets a fact source layer tag, instance and class-hierarchy
 * signals over cached plain facts. The Builder creates the first snapshot from an id.
 */
package dev.calrilia.detect;

import java.util.Locale;
import java.util.Objects;

public record EntityFacts(
        String id,
        String namespace,
        String category,
        boolean monsterCategory,
        boolean hasMaxHealth,
        boolean hasAttackDamage,
        boolean hasFollowRange,
        boolean denyTagged,
        boolean forceTagged,
        boolean classLooksHostile,
        boolean probedClassHierarchy,
        Boolean enemy,
        Boolean tamable,
        Boolean mob,
        Boolean neutral) {

    /**
     * Only the three strings are checked; the Boolean signals may be null.
     */
    public EntityFacts {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(category, "category");
    }

    /**
     * Replaces all four Boolean signals at once, so none of them stays null in the copy.
     */
    public EntityFacts withEntitySignals(boolean isEnemy, boolean isTamable,
                                         boolean isMob, boolean isNeutral) {
        return new EntityFacts(id, namespace, category, monsterCategory,
                hasMaxHealth, hasAttackDamage, hasFollowRange,
                denyTagged, forceTagged, classLooksHostile, probedClassHierarchy,
                isEnemy, isTamable, isMob, isNeutral);
    }

    /**
     * Also sets probedClassHierarchy to true, marking that classLooksHostile now holds a checked
     * value rather than the default false.
     */
    public EntityFacts withClassHierarchy(boolean hostile) {
        return new EntityFacts(id, namespace, category, monsterCategory,
                hasMaxHealth, hasAttackDamage, hasFollowRange,
                denyTagged, forceTagged, hostile, true, enemy, tamable, mob, neutral);
    }

    /**
     * Replaces only the two tag flags; every other field is carried over.
     */
    public EntityFacts withTags(boolean deny, boolean force) {
        return new EntityFacts(id, namespace, category, monsterCategory,
                hasMaxHealth, hasAttackDamage, hasFollowRange,
                deny, force, classLooksHostile, probedClassHierarchy, enemy, tamable, mob, neutral);
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        /**
         * Always overwritten by the constructor, which derives the namespace from the id.
         */
        private String namespace = "minecraft";
        /**
         * Used when category() is never called; monsterCategory stays false with it.
         */
        private String category = "MISC";
        private boolean monsterCategory;
        private boolean hasMaxHealth;
        private boolean hasAttackDamage;
        private boolean hasFollowRange;
        private boolean denyTagged;
        private boolean forceTagged;
        private boolean classLooksHostile;
        private boolean probedClassHierarchy;
        /**
         * Each of these stays null unless its setter is called, and build() passes it on as an
         * unknown signal.
         */
        private Boolean enemy;
        private Boolean tamable;
        private Boolean mob;
        private Boolean neutral;

        private Builder(String id) {
            Objects.requireNonNull(id, "id");
            this.id = id;
            // Example: "foo:bar" gives namespace "foo". An id with no colon, or one starting with
            // ":", falls back to "minecraft".
            int colon = id.indexOf(':');
            this.namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        }

        public Builder namespace(String value) {
            this.namespace = Objects.requireNonNull(value, "namespace");
            return this;
        }

        public Builder category(String value) {
            // Locale.ROOT keeps the uppercasing independent of the default locale, so "monster"
            // becomes "MONSTER" and sets monsterCategory.
            String canonical = Objects.requireNonNull(value, "category").toUpperCase(Locale.ROOT);
            this.category = canonical;
            this.monsterCategory = "MONSTER".equals(canonical);
            return this;
        }

        /**
         * A call after category(...) overrides the flag that category derived; a later category
         * call resets it again.
         */
        public Builder monsterCategory(boolean value) {
            this.monsterCategory = value;
            return this;
        }

        public Builder hasMaxHealth(boolean value) {
            this.hasMaxHealth = value;
            return this;
        }

        public Builder hasAttackDamage(boolean value) {
            this.hasAttackDamage = value;
            return this;
        }

        public Builder hasFollowRange(boolean value) {
            this.hasFollowRange = value;
            return this;
        }

        public Builder denyTagged(boolean value) {
            this.denyTagged = value;
            return this;
        }

        public Builder forceTagged(boolean value) {
            this.forceTagged = value;
            return this;
        }

        public Builder classLooksHostile(boolean value) {
            this.classLooksHostile = value;
            // Setting the flag also records that the class hierarchy was probed, as
            // withClassHierarchy does.
            this.probedClassHierarchy = true;
            return this;
        }

        public Builder enemy(boolean value) {
            this.enemy = value;
            return this;
        }

        public Builder tamable(boolean value) {
            this.tamable = value;
            return this;
        }

        public Builder mob(boolean value) {
            this.mob = value;
            return this;
        }

        public Builder neutral(boolean value) {
            this.neutral = value;
            return this;
        }

        public EntityFacts build() {
            return new EntityFacts(id, namespace, category, monsterCategory,
                    hasMaxHealth, hasAttackDamage, hasFollowRange,
                    denyTagged, forceTagged, classLooksHostile, probedClassHierarchy,
                    enemy, tamable, mob, neutral);
        }
    }
}
