package dev.calrilia.network;

import dev.calrilia.config.RankSchema;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Limits and small validated parsers for champion config packet fields.
 *
 * Caps bound client-provided sizes and values in config packets before
 * anything is stored.
 */
public final class ChampionConfigLimits {

    /** Highest affix tier selectable by a config or packet. */
    public static final int MAX_TIER=255;
    /**
     * checkPermission only ever returns one of these three strings.
     */
    public static final String PERMISSION_BLACKLIST="BLACKLIST";
    public static final String PERMISSION_WHITELIST="WHITELIST";
    public static final String PERMISSION_KEEP="KEEP";

    public static final int MAX_AFFIX_ENTRIES=256;
    public static final int MAX_RANKS=512;
    public static final int MAX_ENTITY_ENTRIES=65536;

    /** Longest accepted affix id, including namespace and path. */
    public static final int MAX_AFFIX_ID_LENGTH=128;

    /** Longest accepted resource id string. */
    public static final int MAX_RESOURCE_ID_LENGTH=MAX_AFFIX_ID_LENGTH*2;

    // ---- server config ----
    public static final int MAX_SERVER_CFG_ENTRIES=128;

    // ---- common-config lists ----
    public static final int MAX_LIST_ENTRIES=2048;

    public static final int MAX_DROP_ENTRY_LENGTH=512;

    /** Longest accepted string value. */
    public static final int MAX_VALUE_LENGTH=32767;

    public static final int MAX_AFFIXES_PER_RANK=512;

    /** Upper bound for a growth factor; 0 is the lowest allowed value. */
    public static final int MAX_GROWTH_FACTOR = 10_000;

    // ---- batch mob edit (BatchMobCfgPacket) ----
    /** Max mob-default rows in one batch packet. */
    public static final int MAX_BATCH_ENTRIES = 8192;

    private ChampionConfigLimits(){}

    public static int checkGrowth(int v){
        // Both ends are inclusive: 0 and 10000 pass, while -1 and 10001 throw.
        if(v<0||v>MAX_GROWTH_FACTOR)
            throw new IllegalArgumentException("refusing growthFactor "+v+" (allowed 0.."+MAX_GROWTH_FACTOR+")");
        return v;
    }

    public static int checkWeight(int v){
        // Weights have no upper cap here; only negatives are refused.
        if(v<0)
            throw new IllegalArgumentException("refusing weight "+v+" (must be >= 0)");
        return v;
    }

    /** Bound a client payload-provided count before it registers/stores anything. */
    public static int checkCount(int v,int max,String label){
        // Bounds are inclusive, so a count of 0 or exactly max passes.
        if(v<0||v>max)
            throw new IllegalArgumentException("refusing "+label+" count "+v+" (allowed 0.."+max+")");
        return v;
    }

    /** Bound a client payload-provided Minecraft resource id before parsing it. */
    public static String checkResourceId(String raw,String label){
        // Only null and lengths over 256 (MAX_AFFIX_ID_LENGTH*2) are refused here. A blank or
        // malformed id passes.
        if(raw==null)
            throw new IllegalArgumentException("missing "+label);
        if(raw.length()>MAX_RESOURCE_ID_LENGTH)
            throw new IllegalArgumentException(label+" is "+raw.length()
                    +" characters, max "+MAX_RESOURCE_ID_LENGTH);
        return raw;
    }

    public static String checkAffixId(String raw){
        // The 256-character check and the null check come first. Ids of 129 to 256 characters are
        // then refused by the tighter 128 cap below.
        checkResourceId(raw,"affix id");
        if(raw.isBlank())
            throw new IllegalArgumentException("blank affix id");
        if(raw.length()>MAX_AFFIX_ID_LENGTH)
            throw new IllegalArgumentException("affix id is "+raw.length()
                    +" characters, max "+MAX_AFFIX_ID_LENGTH);
        // A null result from m_135820_ is treated as an invalid id.
        if(ResourceLocation.m_135820_(raw)==null)
            throw new IllegalArgumentException("affix id is not a valid resource location: "+raw);
        return raw;
    }

    /** Validate a nullable tier override against the given maximum. */
    public static Integer checkTier(Integer tier,int max){
        // Null means no override and is returned unchanged, without a range check.
        if(tier==null)
            return null;
        if(tier<0||tier>max)
            throw new IllegalArgumentException("tier "+tier+" out of range 0.."+max);
        return tier;
    }

    /** Normalise an affix permission, defaulting an absent field to blacklist mode. */
    public static String checkPermission(String raw){
        // An absent or blank field defaults to blacklist mode and does not throw.
        if(raw==null||raw.isBlank())
            return PERMISSION_BLACKLIST;
        // Trimming and ROOT-locale upper-casing make " whitelist " match "WHITELIST" regardless of
        // the server's locale.
        String normalised=raw.trim().toUpperCase(Locale.ROOT);
        if(PERMISSION_WHITELIST.equals(normalised)||PERMISSION_BLACKLIST.equals(normalised)
                ||PERMISSION_KEEP.equals(normalised))
            return normalised;
        throw new IllegalArgumentException("unknown affix permission: "+raw);
    }

    /** Validate a rank effect as {@code effectId;amplifier}. */
    public static String checkEffect(String raw){
        if(raw==null)
            throw new IllegalArgumentException("missing rank effect");
        if(raw.length()>MAX_RESOURCE_ID_LENGTH)
            throw new IllegalArgumentException("rank effect is "+raw.length()
                    +" characters, max "+MAX_RESOURCE_ID_LENGTH);
        // The -1 limit keeps trailing empty parts. So "minecraft:speed;1" gives two parts,
        // "minecraft:speed;" gives an empty amplifier that fails parsing, and "a;1;2" gives three
        // parts and is refused.
        String[] parts=raw.split(";",-1);
        if(parts.length!=2)
            throw new IllegalArgumentException("rank effect must be \"<effect id>;<amplifier>\", got: "+raw);
        // The effect id must meet the affix id rules: non-blank, at most 128 characters, and a
        // valid resource location.
        checkAffixId(parts[0]);
        try{
            // Any int parses, including negatives; only the format is checked.
            Integer.parseInt(parts[1]);
        }catch(NumberFormatException e){
            throw new IllegalArgumentException("rank effect amplifier is not a number: '"+parts[1]+"' in "+raw);
        }
        // The raw string is returned as sent, not trimmed or rewritten.
        return raw;
    }

    /** Normalise a rank colour, rejecting anything that is not #RRGGBB. */
    public static String checkColor(String raw){
        // Returns the normalised form rather than the raw input, so stored colours share one
        // format.
        String normalised=RankSchema.normaliseColor(raw);
        if(normalised==null)
            throw new IllegalArgumentException("rank colour is not a #RRGGBB value: "+raw);
        return normalised;
    }
}
