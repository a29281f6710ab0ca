/*
 * Client-only subscriber on the mod bus that pairs the two model layer locations with a layer
 * builder when the game asks for layer definitions. Renderers look the layers up by these
 * constants. A renderer that bakes a layer not registered here fails when it is created.
 */
package world.landfall.landfallessentials.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Model layers of the conduit and snowbreaker renderers. Their layer definitions are registered
 * here, so bakeLayer finds them.
 */
@EventBusSubscriber(modid = "landfallessentials", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ModModelRegistry {
    public static final ModelLayerLocation CONDUIT = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("landfallessentials", "conduit"), "main");
    public static final ModelLayerLocation SNOWBREAKER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("landfallessentials", "snowbreaker"), "main");

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Both layers use the same builder, so they get identical geometry.
        event.registerLayerDefinition(CONDUIT, ModModelRegistry::createPlaceholderLayer);
        event.registerLayerDefinition(SNOWBREAKER, ModModelRegistry::createPlaceholderLayer);
    }

    /**
     * The models' geometry is not part of the mod yet: a plain cube stands in for both.
     */
    private static LayerDefinition createPlaceholderLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // One part named "main": an 8×8×8 box from -4 to 4 on each axis, centred on the part's
        // origin, textured from UV (0, 0) and with no pose offset.
        mesh.getRoot().addOrReplaceChild("main",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4.0f, -4.0f, -4.0f, 8.0f, 8.0f, 8.0f),
                PartPose.ZERO);
        // The texture is mapped as 32 by 32 pixels. An 8-unit cube unwraps to 32 by 16, so it
        // fits.
        return LayerDefinition.create(mesh, 32, 32);
    }
}
