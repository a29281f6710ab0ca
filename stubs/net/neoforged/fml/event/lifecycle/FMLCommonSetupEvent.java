// Stand-in for FML's FMLCommonSetupEvent (fired on the mod bus during start-up).
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
