// Stand-in for Minecraft's AttributeSupplier (1.20.1, SRG names): the attributes an entity type has (their values are not read here).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.Set;

public class AttributeSupplier {

    private final Set<Attribute> attributes;

    private AttributeSupplier(Set<Attribute> attributes) {
        this.attributes = Set.copyOf(attributes);
    }

    /** builder */
    public static Builder m_22244_() {
        return new Builder();
    }

    /** hasAttribute */
    public boolean m_22258_(Attribute attribute) {
        return attributes.contains(attribute);
    }

    public static class Builder {

        private final Set<Attribute> attributes = new HashSet<>();

        public Builder add(Attribute attribute) {
            attributes.add(attribute);
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(attributes);
        }
    }
}
