// Stand-in for Minecraft's WrittenBookContent item component: only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** A signed book: title, author, copy generation (0 = original), pages, and whether the pages are resolved. */
public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages,
                                 boolean resolved) {
}
