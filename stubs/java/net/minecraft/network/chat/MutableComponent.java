// Stand-in for Minecraft's MutableComponent (1.20.1, SRG names): a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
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

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "null" : text, null, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args.clone());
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
    public Style getStyle() {
        return style;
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
        if (text != null) {
            if (!text.isEmpty()) {
                sink.accept(own, text);
            }
        } else {
            visitTranslation(own, sink);
        }
        for (Component sibling : siblings) {
            sibling.visit(own, sink);
        }
    }

    /**
     * Looks the key up in the loaded languages (falling back to the key) and fills in %s and
     * %n$s with the arguments (a component keeps its style); %% is a percent sign. A pattern
     * that does not fit its arguments is shown as it is.
     */
    private void visitTranslation(Style own, BiConsumer<Style, String> sink) {
        String pattern = Language.getInstance().getOrDefault(key);
        List<Object> parts = parse(pattern);
        if (parts == null) {
            sink.accept(own, pattern);
            return;
        }
        for (Object part : parts) {
            if (part instanceof String plain) {
                sink.accept(own, plain);
            } else if (args[(Integer) part] instanceof Component arg) {
                arg.visit(own, sink);
            } else {
                sink.accept(own, String.valueOf(args[(Integer) part]));
            }
        }
    }

    /** The pattern as plain strings and argument indexes, or null when it is malformed. */
    private List<Object> parse(String pattern) {
        List<Object> parts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                plain.append(c);
                i++;
                continue;
            }
            if (i + 1 >= pattern.length()) {
                return null;
            }
            if (pattern.charAt(i + 1) == '%') {
                plain.append('%');
                i += 2;
                continue;
            }
            int index;
            if (pattern.charAt(i + 1) == 's') {
                index = next++;
                i += 2;
            } else {
                int dollar = pattern.indexOf("$s", i + 1);
                if (dollar < 0 || !pattern.substring(i + 1, dollar).matches("[0-9]{1,3}")) {
                    return null;
                }
                index = Integer.parseInt(pattern.substring(i + 1, dollar)) - 1;
                i = dollar + 2;
            }
            if (index < 0 || index >= args.length) {
                return null;
            }
            if (plain.length() > 0) {
                parts.add(plain.toString());
                plain.setLength(0);
            }
            parts.add(index);
        }
        if (plain.length() > 0) {
            parts.add(plain.toString());
        }
        return parts;
    }

    @Override
    public String toString() {
        return text != null ? "literal{" + text + "}" : "translation{" + key + "}";
    }
}
