// Stand-in for Minecraft's PackRepository: only the members this mod calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The packs available to the client and the ones selected (active), in order. */
public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    public PackRepository(Pack... packs) {
        for (Pack pack : packs) available.put(pack.getId(), pack);
    }

    public Collection<Pack> getAvailablePacks() { return available.values(); }

    public Collection<Pack> getSelectedPacks() { return selected; }

    /** Selects the available packs with these ids, in this order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.containsKey(id)) selected.add(available.get(id));
    }
}
