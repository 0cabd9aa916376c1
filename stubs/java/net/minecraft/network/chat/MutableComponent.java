// Stand-in for Minecraft's MutableComponent: a literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        // The list is read-only here, so adding to it throws; Minecraft's getSiblings hands back
        // the live, mutable list.
        return Collections.unmodifiableList(siblings);
    }

    // Deep copy: later changes to either tree do not reach the other.
    @Override
    public MutableComponent copy() {
        // Minecraft's copy only copies the sibling list, so both trees share the same sibling
        // components.
        MutableComponent c = new MutableComponent(text);
        c.style = style;
        for (Component sibling : siblings) c.siblings.add(sibling.copy());
        return c;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = Objects.requireNonNull(style, "style");
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && text.equals(c.text) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style, siblings);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (style.equals(Style.EMPTY) ? "" : style) + (siblings.isEmpty() ? "" : siblings);
    }
}
