// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the registry of affixes, holding the built-in ones.
package top.theillusivec4.champions.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.affix.Affix;

public final class AffixRegistry {

    private static final String[] BUILT_IN = {
            "adaptable", "arctic", "dampening", "desecrating", "enkindling", "hasty", "infested", "knocking",
            "lively", "magnetic", "molten", "paralyzing", "plagued", "reflective", "shielding", "wounding"
    };

    private static final AffixRegistry REGISTRY = new AffixRegistry();

    static {
        for (String name : BUILT_IN) {
            REGISTRY.register(new Affix(new ResourceLocation("champions", name)));
        }
    }

    private final Map<ResourceLocation, IAffix> affixes = new LinkedHashMap<>();

    private AffixRegistry() {
    }

    public static AffixRegistry getRegistry() {
        return REGISTRY;
    }

    public synchronized void register(IAffix affix) {
        affixes.put(affix.getIdentifier(), affix);
    }

    /** The affix of an id; a bare name such as {@code molten} is read in the champions namespace. */
    public synchronized IAffix getValue(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id.contains(":") ? id : "champions:" + id);
        return key == null ? null : affixes.get(key);
    }

    public synchronized List<IAffix> getValues() {
        return List.copyOf(affixes.values());
    }

    /** Every registration, in registration order. */
    public synchronized List<Entry> getEntries() {
        List<Entry> out = new ArrayList<>();
        for (IAffix affix : affixes.values()) {
            out.add(new Entry(new Key(affix.getIdentifier()), affix));
        }
        return out;
    }

    public static final class Entry {

        private final Key key;
        private final IAffix value;

        Entry(Key key, IAffix value) {
            this.key = key;
            this.value = value;
        }

        public Key getKey() {
            return key;
        }

        public IAffix getValue() {
            return value;
        }
    }

    /** The registry key of one affix. */
    public static final class Key {

        private final ResourceLocation location;

        Key(ResourceLocation location) {
            this.location = location;
        }

        public ResourceLocation location() {
            return location;
        }
    }
}
