// Stand-in for Minecraft's MutableComponent (1.20.1, SRG names): a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {

    /** The literal text, or null for a translatable component. */
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** withStyle: adds a colour or format to this component's style. */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.m_6881_());
        }
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        visit(Style.EMPTY, (s, run) -> out.append(run));
        return out.toString();
    }

    @Override
    public void visit(Style parent, BiConsumer<Style, String> sink) {
        Style own = style.applyTo(parent);
        String run = text != null ? text : translation();
        if (!run.isEmpty()) {
            sink.accept(own, run);
        }
        for (Component sibling : siblings) {
            sibling.visit(own, sink);
        }
    }

    /**
     * The key looked up in the loaded language (falling back to the key), its %s and %n$s filled
     * with the arguments (a component as its text); %% is a percent sign. A pattern that does not
     * fit its arguments is shown as it is.
     */
    private String translation() {
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(Locale.ROOT, pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
