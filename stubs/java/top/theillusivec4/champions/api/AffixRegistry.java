// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the registry of affixes, holding the built-in ones.
package top.theillusivec4.champions.api;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.champions.Champions;
import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.affix.Affix;

public final class AffixRegistry {

    private static final String[] BUILT_IN = {
            "adaptable", "arctic", "dampening", "desecrating", "enkindling", "hasty", "infested", "knocking",
            "lively", "magnetic", "molten", "paralyzing", "plagued", "reflective", "shielding", "wounding"
    };

    private static final AffixRegistry REGISTRY = new AffixRegistry();

    private final Map<ResourceLocation, IAffix> affixes = new LinkedHashMap<>();

    private AffixRegistry() {
        for (String name : BUILT_IN) {
            ResourceLocation id = new ResourceLocation("champions", name);
            affixes.put(id, new Affix(id));
        }
    }

    public static AffixRegistry getRegistry() {
        return REGISTRY;
    }

    /** The affix of an id; a bare name such as {@code molten} is read in the champions namespace. */
    public IAffix getValue(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id.contains(":") ? id : "champions:" + id);
        return key == null ? null : affixes.get(key);
    }

    /** The affixes of these ids (none for null), in order; an unknown id is logged, naming its owner, and left out. */
    public List<IAffix> lookUp(List<String> ids, Object owner) {
        List<IAffix> out = new ArrayList<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            IAffix affix = getValue(id);
            if (affix == null) {
                Champions.LOGGER.error("{}: skipping unknown affix '{}'", owner, id);
            } else {
                out.add(affix);
            }
        }
        return List.copyOf(out);
    }

    public List<IAffix> getValues() {
        return List.copyOf(affixes.values());
    }

    /** Every registration, in registration order. */
    public List<Map.Entry<Key, IAffix>> getEntries() {
        return affixes.values().stream()
                .<Map.Entry<Key, IAffix>>map(a -> new AbstractMap.SimpleImmutableEntry<>(new Key(a.getIdentifier()), a))
                .toList();
    }

    /** The registry key of one affix. */
    public record Key(ResourceLocation location) {
    }
}
