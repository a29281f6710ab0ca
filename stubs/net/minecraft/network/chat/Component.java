// Stand-in for Minecraft's Component: chat text. Component.printable is the host's form of a message for printing.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent translatable(String key) { return new MutableComponent(key); }

    static MutableComponent empty() { return new MutableComponent(""); }

    /**
     * Host side: the message text (colour codes kept), then one line per click and hover event in it,
     * e.g. {@code   click "[Accept]": run_command /tpaccept Bob} and {@code   hover "[Accept]": Click to accept}.
     * Printed by ServerPlayer.sendSystemMessage ("[name] ...") and by the console source ("[console] ...").
     */
    static String printable(Component message) {
        StringBuilder out = new StringBuilder(message.getString());
        appendEvents(out, message);
        return out.toString();
    }

    private static void appendEvents(StringBuilder out, Component part) {
        Style style = part.getStyle();
        if (style.getClickEvent() != null) {
            out.append("\n  click \"").append(part.getString()).append("\": ").append(style.getClickEvent());
        }
        if (style.getHoverEvent() != null) {
            out.append("\n  hover \"").append(part.getString()).append("\": ").append(style.getHoverEvent().toString().replace("\n", " | "));
        }
        for (Component sibling : part.getSiblings()) appendEvents(out, sibling);
    }
}
