// Stand-in for FML's FMLClientSetupEvent (fired on the mod bus during start-up).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
