package world.landfall.landfallessentials;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.KineticStats;
import com.simibubi.create.foundation.item.TooltipModifier;

import net.createmod.catnip.lang.FontHelper;
import net.createmod.catnip.lang.LangBuilder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

import world.landfall.landfallessentials.api.karma.IKarmaAPI;
import world.landfall.landfallessentials.api.karma.KarmaAPI;
import world.landfall.landfallessentials.client.ClientStartupHandler;
import world.landfall.landfallessentials.death.DeathEventHandler;
import world.landfall.landfallessentials.event.MobSpawnHandler;
import world.landfall.landfallessentials.fluid.AllFluids;
import world.landfall.landfallessentials.home.HomeSystem;
import world.landfall.landfallessentials.karma.KarmaSystem;
import world.landfall.landfallessentials.moderation.approval.ClientApprovalSystem;
import world.landfall.landfallessentials.network.ThrowSnowbreakerPacket;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.RegionRental;
import world.landfall.landfallessentials.registry.ModBlockEntities;
import world.landfall.landfallessentials.registry.ModBlocks;
import world.landfall.landfallessentials.registry.ModCreativeTabs;
import world.landfall.landfallessentials.registry.ModDataComponents;
import world.landfall.landfallessentials.registry.ModEntityTypes;
import world.landfall.landfallessentials.registry.ModItems;
import world.landfall.landfallessentials.seen.SeenManager;
import world.landfall.landfallessentials.tpa.TPAManager;

/**
 * NeoForge builds this once at mod load and passes in the mod event bus and container.
 */
@Mod(Landfallessentials.MODID)
public class Landfallessentials {

    public static final String MODID = "landfallessentials";
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Karma API instance for inter-mod communication
    private static IKarmaAPI karmaAPI;
    
    /**
     * Get the karma API for inter-mod communication.
     * This allows other mods to interact with the karma system.
     * 
     * @return The karma API instance
     */
    public static IKarmaAPI getKarmaAPI() {
        // Null until commonSetup has run; callers during construction or registry events get null.
        return karmaAPI;
    }
    
    /**
     * Created during static initialization, before the constructor runs. Every Registrate item
     * gets a tooltip combining its description with Create kinetic stats.
     */
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(MODID)
            .setTooltipModifierFactory(item -> new ItemDescription.Modifier(item, FontHelper.Palette.STANDARD_CREATE)
                    .andThen(TooltipModifier.mapNull(KineticStats.create(item))));

    public static LangBuilder lang() {
        return new LangBuilder(MODID);
    }

    public Landfallessentials(IEventBus modEventBus, ModContainer modContainer) {
        // Register the commonSetup method for modloading
        modEventBus.addListener(this::commonSetup);
        
        // Register packet handlers
        modEventBus.addListener(this::registerPackets);

        // Registrate's listeners must be on the mod bus before registry events fire, which is why
        // this is in the constructor.
        REGISTRATE.registerEventListeners(modEventBus);

        // Register mod contents to proper registers
        AllFluids.register();
        
        // Deferred registers have to be attached to the mod bus here, during construction;
        // attached later, they would miss the registry event and their entries would never exist.
        ModItems.ITEMS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);
        ModDataComponents.DATA_COMPONENTS.register(modEventBus);
        
        // Initialize registered items
        world.landfall.landfallessentials.content.RegisteredItems.init();

        // Register ourselves for server and other game events we are interested in.
        // Note that this is necessary if and only if we want *this* class (Landfallessentials) to respond directly to events.
        // Do not add this line if there are no @SubscribeEvent-annotated functions in this class, like onServerStarting() below.
        NeoForge.EVENT_BUS.register(this);

        // Register Karma system
        NeoForge.EVENT_BUS.register(KarmaSystem.class);

        // Register Home System to NeoForge event bus
        NeoForge.EVENT_BUS.register(HomeSystem.class);

        // Register SeenManager to NeoForge event bus
        NeoForge.EVENT_BUS.register(SeenManager.class);
        
        // Register DeathEventHandler
        NeoForge.EVENT_BUS.register(DeathEventHandler.class);
        
        // Register RegionRental
        NeoForge.EVENT_BUS.register(RegionRental.class);
        
        // Register TPAManager
        NeoForge.EVENT_BUS.register(TPAManager.class);
        
        // Initialize world data managers
        SeenManager.initialize();

        // Register our mod's ModConfigSpec so that FML can create and load the config file for us
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * Runs on the mod bus after registration is done. Only here does karmaAPI become non-null.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        // Initialize the karma API for inter-mod communication
        karmaAPI = KarmaAPI.getInstance();
        
        LOGGER.info("Landfall Essentials mod loaded successfully!");
        LOGGER.info("Karma API initialized and ready for use by other mods");
    }
    
    private void registerPackets(RegisterPayloadHandlersEvent event) {
        // Every payload registered here shares version "1"; changing a payload's codec means
        // raising it so mismatched sides are not paired.
        PayloadRegistrar registrar = event.registrar("1");
        
        // Client -> Server packets
        registrar.playToServer(
            ThrowSnowbreakerPacket.TYPE,
            ThrowSnowbreakerPacket.STREAM_CODEC,
            (packet, context) -> ThrowSnowbreakerPacket.handle(packet, context)
        );
    }

    // You can use SubscribeEvent and let the Event Bus discover methods to call
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Fires on every server start, including each singleplayer world load, so these
        // initializers can run more than once per game session.
        LOGGER.info("Landfall Essentials server starting");
        
        // Initialize region system
        RegionManager.initialize(event.getServer());
        RegionRental.initialize();
        TPAManager.getInstance().setServer(event.getServer());
        
        // Initialize approval system
        ClientApprovalSystem.initialize();
        
        // Initialize mob spawn control
        MobSpawnHandler.updateSpawnControlFlags();
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Flushes the queued database writes and stops the writer thread
        RegionManager.shutdown();
    }

    @SubscribeEvent
    public void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Clean up all mod data for disconnected players
        // Cleanup is skipped on the logical client
        if (event.getEntity().level().isClientSide()) {
            // The logical side is checked, not the physical dist: an integrated singleplayer or
            // LAN server runs on the client dist and cleans up here too.
            return;
        }
        
        if (event.getEntity() != null && event.getEntity() instanceof net.minecraft.world.entity.player.Player player) {
            java.util.UUID playerUUID = player.getUUID();
            // Region data is keyed by the UUID string; the other managers take the UUID itself.
            String playerUUIDString = playerUUID.toString();
            
            // Clean up Moderation data
            world.landfall.landfallessentials.moderation.ModerationManager.removePlayerModData(playerUUID);
            
            // Clean up Region data
            RegionManager.cleanupPlayerData(playerUUIDString);
            
            // Clean up Karma data
            KarmaSystem.cleanupPlayerData(playerUUID);
            
            // Clean up TPA data
            TPAManager.getInstance().cleanupPlayerData(playerUUID);
            
            // Clean up KarmaAPI data if the API is the built-in implementation
            if (karmaAPI instanceof KarmaAPI) {
                ((KarmaAPI) karmaAPI).cleanupPlayer(playerUUID);
            }
            
            // Debug level, so normal logs are not filled on every logout.
            LOGGER.debug("Cleaned up all data for disconnected player: {}", player.getName().getString());
        }
    }

    // You can use EventBusSubscriber to automatically register all static methods in the class annotated with @SubscribeEvent
    @EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {
        /**
         * Limited to Dist.CLIENT, so a dedicated server never loads this class or the client
         * classes it refers to.
         */
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            LOGGER.info("Landfall Essentials client setup complete");
            // enqueueWork runs the registration on the main thread after parallel setup, not on
            // the setup worker thread.
            event.enqueueWork(() -> {
                // Register client-side event handlers
                NeoForge.EVENT_BUS.register(new ClientStartupHandler());
            });
        }
        
        @SubscribeEvent
        public static void registerEntityRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
            // The entity type must already be registered through ENTITY_TYPES for get() to
            // resolve; the renderer event fires after registries are filled.
            event.registerEntityRenderer(
                ModEntityTypes.THROWN_SNOWBREAKER.get(),
                world.landfall.landfallessentials.client.render.ThrownSnowbreakerRenderer::new
            );
        }
    }
}
