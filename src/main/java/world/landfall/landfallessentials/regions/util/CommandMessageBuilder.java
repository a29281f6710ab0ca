package world.landfall.landfallessentials.regions.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builder for creating consistent command feedback messages.
 * Standardizes colors and formatting across all command responses.
 */
public class CommandMessageBuilder {
    /**
     * One component is shared for the builder's whole life and build() returns that same instance,
     * so appending after build() changes a message already handed out. Use a new builder per
     * message.
     */
    private final MutableComponent component = Component.empty();

    /**
     * Add plain white text.
     */
    public CommandMessageBuilder text(String text) {
        // No style is set, so the text shows in the chat's default colour.
        component.append(Component.literal(text));
        return this;
    }

    /**
     * Add green success-styled text.
     */
    public CommandMessageBuilder success(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.GREEN));
        return this;
    }

    /**
     * Add red error-styled text.
     */
    public CommandMessageBuilder error(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.RED));
        return this;
    }

    /**
     * Add gold warning-styled text.
     */
    public CommandMessageBuilder warning(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.GOLD));
        return this;
    }

    /**
     * Add aqua information-styled text.
     */
    public CommandMessageBuilder info(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.AQUA));
        return this;
    }

    /**
     * Add yellow highlighted text (for names, labels).
     */
    public CommandMessageBuilder highlight(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.YELLOW));
        return this;
    }

    /**
     * Add gray value text (for data values).
     */
    public CommandMessageBuilder value(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.GRAY));
        return this;
    }

    /**
     * Add dark aqua secondary text.
     */
    public CommandMessageBuilder secondary(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.DARK_AQUA));
        return this;
    }

    /**
     * Add dark gray muted text.
     */
    public CommandMessageBuilder muted(String text) {
        component.append(Component.literal(text).withStyle(ChatFormatting.DARK_GRAY));
        return this;
    }

    /**
     * Add a newline.
     */
    public CommandMessageBuilder newline() {
        // Appended as an unstyled literal, so the break takes no colour. Parts after it still
        // carry their own style.
        component.append("\n");
        return this;
    }

    /**
     * Append an arbitrary component.
     */
    public CommandMessageBuilder append(Component other) {
        component.append(other);
        return this;
    }

    /**
     * Build the final component.
     */
    public Component build() {
        return component;
    }

    // Static helpers for simple messages

    public static Component successMsg(String message) {
        // Each static helper returns a new single-colour literal that is independent of any
        // builder instance.
        return Component.literal(message).withStyle(ChatFormatting.GREEN);
    }

    public static Component errorMsg(String message) {
        return Component.literal(message).withStyle(ChatFormatting.RED);
    }

    public static Component infoMsg(String message) {
        return Component.literal(message).withStyle(ChatFormatting.AQUA);
    }
}
