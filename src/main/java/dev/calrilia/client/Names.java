package dev.calrilia.client;

import java.util.Optional;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Turns entity ids and mod namespaces into the names a human recognises.
 */
public class Names {

	/** The translated name an entity type carries in-game, or "???" for no type. */
	public static String of(EntityType<?> type) {
		if (type == null) {
			return "???";
		}

		// Unregistered types have no id, so they fall back to m_20675_ without any translation
		// lookup.
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
		if (id == null) {
			return type.m_20675_();
		}

		String key = "entity." + id.m_135827_() + "." + id.m_135815_();
		String translated = I18n.m_118938_(key, new Object[0]);
		// A lookup that comes back equal to its own key, or empty, counts as untranslated.
		return translated.equals(key) || translated.isEmpty() ? type.m_20675_() : translated;
	}

	/** The translated name for an entity id. */
	public static String of(ResourceLocation id) {
		return of(ForgeRegistries.ENTITY_TYPES.getValue(id));
	}

	/**
	 * A quiet label for an id, dropping the namespace when it is Minecraft's own. For ids with no friendlier
	 * name available.
	 */
	public static String shortId(ResourceLocation id) {
		return id.m_135827_().equals("minecraft") ? id.m_135815_() : id.toString();
	}

	/** The display name of a mod, by its namespace. Falls back to the namespace itself when it cannot be read. */
	public static String modName(String namespace) {
		// Minecraft's own namespace is named directly, without touching the mod list.
		if (namespace.equals("minecraft")) {
			return "Minecraft";
		}

		try {
			Optional<? extends ModContainer> info = ModList.get().getModContainerById(namespace);
			if (info.isEmpty()) {
				return namespace;
			}
			String name = info.get().getModInfo().getDisplayName();
			return name == null || name.isEmpty() ? namespace : name;
		} catch (Throwable e) {
			return namespace;
		}
	}

}
