// Stand-in for Minecraft's MutableComponent: a chat text with a style and appended parts.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    /** Literal text, or the translation key of a translatable text (shown as the key: the host has no language files). */
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) { return append(Component.literal(sibling)); }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        // Copies the siblings deeply, while the game's copy puts the same sibling components into
        // a new list.
        MutableComponent copy = new MutableComponent(text).setStyle(style);
        for (Component sibling : siblings) copy.append(sibling.copy());
        return copy;
    }

    /**
     * Plain text, unlike the game's toString, which gives a debug form showing contents, style and
     * siblings.
     */
    @Override
    public String toString() { return getString(); }
}
