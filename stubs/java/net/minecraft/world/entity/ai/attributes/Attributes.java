// Stand-in for Minecraft's Attributes (1.20.1, SRG names): the attributes the project reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {

    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0);

    private Attributes() {
    }
}
