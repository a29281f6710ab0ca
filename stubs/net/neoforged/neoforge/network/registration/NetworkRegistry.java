// Host part of the stand-in network (no counterpart the mod calls): the registered payloads and the loopback client.
// A payload sent to a player is printed, encoded with its StreamCodec, decoded and handed to the client-bound handler as
// that player's client; what a client sends back reaches the server handler, on the server thread, as from that player.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<PacketFlow, Map<ResourceLocation, Registration<?>>> REGISTRATIONS = new HashMap<>();
    /** Runs a task on the server thread; the server start replaces it with its task queue. */
    public static volatile Consumer<Runnable> serverExecutor = Runnable::run;
    /** The loopback client that last received a payload: sendToServer sends as this player. */
    private static volatile Player lastClient;

    private NetworkRegistry() {}

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {}

    static <T extends CustomPacketPayload> void register(PacketFlow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<ResourceLocation, Registration<?>> map = REGISTRATIONS.computeIfAbsent(flow, f -> new HashMap<>());
        if (map.putIfAbsent(type.id(), new Registration<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice for " + flow);
        }
        LOGGER.debug("Registered {} payload {} (version {})", flow, type.id(), version);
    }

    private static Registration<?> find(PacketFlow flow, ResourceLocation id) {
        Registration<?> registration = REGISTRATIONS.getOrDefault(flow, Map.of()).get(id);
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered for " + flow);
        }
        return registration;
    }

    /** The payload as the other side reads it: encoded, then decoded with the registered codec. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> registration, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registration.codec().encode(buf, (T) payload);
        T decoded = registration.codec().decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    /** Delivers a payload to the loopback client of player. */
    public static void sendToPlayer(Player player, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        System.out.println("[" + player.getName().getString() + " <- " + id + "]");
        Registration<?> registration = find(PacketFlow.CLIENTBOUND, id);
        boolean wasClient = ModList.CLIENT_SIDE.get();
        ModList.CLIENT_SIDE.set(true);
        lastClient = player;
        try {
            handle(registration, roundTrip(registration, payload), new Context(player, PacketFlow.CLIENTBOUND));
            // Work the client handler started in the background (the mod-list reply) finishes as this client.
            ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            LOGGER.error("Client of {} failed to handle payload {}", player.getName().getString(), id, e);
        } finally {
            ModList.CLIENT_SIDE.set(wasClient);
        }
    }

    /** Sends a payload from the loopback client that last received one; with none (the client start) it is printed. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player player = lastClient;
        if (player == null) {
            System.out.println("[client -> " + payload.type().id() + "]");
            return;
        }
        sendFromClient(player, payload);
    }

    /** Sends a payload to the server as if the client of player sent it; handled on the server thread. */
    public static void sendFromClient(Player player, CustomPacketPayload payload) {
        Registration<?> registration = find(PacketFlow.SERVERBOUND, payload.type().id());
        Object decoded = roundTrip(registration, payload);
        serverExecutor.accept(() -> handle(registration, decoded, new Context(player, PacketFlow.SERVERBOUND)));
    }

    /** The console's @send: the client of player sends the server-bound payload id with no fields. */
    public static void sendEmpty(Player player, ResourceLocation id) {
        CustomPacketPayload payload = find(PacketFlow.SERVERBOUND, id).codec().decode(new FriendlyByteBuf());
        sendFromClient(player, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Registration<T> registration, Object payload, IPayloadContext context) {
        registration.handler().handle((T) payload, context);
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            if (flow.isClientbound() || Thread.currentThread() == ModList.serverThread) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
            CompletableFuture<Void> future = new CompletableFuture<>();
            serverExecutor.accept(() -> {
                task.run();
                future.complete(null);
            });
            return future;
        }
    }
}
