// Stand-in for Minecraft's LanguageManager (1.20.1, SRG names): names the selected language.
package net.minecraft.client.resources.language;

public class LanguageManager {

    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    /** getSelected: the language code, e.g. {@code en_us}. */
    public String m_264236_() {
        return selected;
    }
}
