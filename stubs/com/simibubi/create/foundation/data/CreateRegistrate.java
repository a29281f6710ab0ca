// Stand-in for Create's CreateRegistrate: only the members this mod calls.
package com.simibubi.create.foundation.data;

import java.util.function.Function;

import com.simibubi.create.foundation.item.TooltipModifier;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class CreateRegistrate {
    private final String modid;
    private Function<Item, TooltipModifier> tooltipModifierFactory;
    private IEventBus modEventBus;

    protected CreateRegistrate(String modid) {
        this.modid = modid;
    }

    public static CreateRegistrate create(String modid) {
        return new CreateRegistrate(modid);
    }

    public CreateRegistrate setTooltipModifierFactory(Function<Item, TooltipModifier> factory) {
        this.tooltipModifierFactory = factory;
        return this;
    }

    /** Keeps the mod bus; the entries this mod makes through Registrate are registered on it. */
    public CreateRegistrate registerEventListeners(IEventBus bus) {
        this.modEventBus = bus;
        return this;
    }
}
