// Stand-in for Minecraft's ClickEvent: what clicking a chat text does; the host prints it after the message.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override
    public String toString() { return action.name().toLowerCase() + " " + value; }
}
