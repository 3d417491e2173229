// Stand-in for Minecraft's Attributes (1.20.1, SRG names): the attributes the project reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {

    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute();
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = new Attribute();
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new Attribute();

    private Attributes() {
    }
}
