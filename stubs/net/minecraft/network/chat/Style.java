// Stand-in for Minecraft's Style: colour/format codes plus click and hover events of a text. Immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumSet;
import java.util.Set;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Set<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }

    public Style withClickEvent(ClickEvent event) { return new Style(color, formats, event, hoverEvent); }

    public Style withHoverEvent(HoverEvent event) { return new Style(color, formats, clickEvent, event); }

    /** A colour replaces the colour, a format is added, RESET clears both. */
    public Style applyFormat(ChatFormatting format) {
        // RESET keeps the click and hover events here, while the game's applyFormat returns EMPTY
        // for it and drops them.
        if (format == ChatFormatting.RESET) return new Style(null, EnumSet.noneOf(ChatFormatting.class), clickEvent, hoverEvent);
        if (format.isColor()) return new Style(format, formats, clickEvent, hoverEvent);
        Set<ChatFormatting> more = EnumSet.noneOf(ChatFormatting.class);
        more.addAll(formats);
        more.add(format);
        return new Style(color, more, clickEvent, hoverEvent);
    }
}
