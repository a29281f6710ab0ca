// Stand-in for Minecraft's Pack: only the members this mod calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

/** A resource pack known to the client: id (e.g. "vanilla", "file/x.zip"), title, description, source. */
public class Pack {
    private final String id;
    private final Component title;
    private final Component description;
    private final PackSource source;

    public Pack(String id, Component title, Component description, PackSource source) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public String getId() { return id; }
    public Component getTitle() { return title; }
    public Component getDescription() { return description; }
    public PackSource getPackSource() { return source; }
}
