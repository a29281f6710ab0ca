/*
 * Answers a server's request for client information by gathering installed mods and available
 * resource packs on a background task and sending them back. handleModListRequest picks what to
 * collect from the request type: mods alone go in a ModListPacket with an empty pack list, packs
 * alone go in a ResourcePackListPacket, and both go in one ModListPacket after the pack entries
 * are converted to its record type. The collectors sanitize text, cap descriptions at
 * MAX_DESCRIPTION_LENGTH, and log and skip any entry that cannot be read, so a partial list is
 * still sent.
 */
package world.landfall.landfallessentials.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for moderation features like mod and resource pack list retrieval.
 */
@OnlyIn(Dist.CLIENT)
public class ModerationClientHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModerationClientHandler.class);
    /**
     * The cap includes the "..." suffix: longer text keeps its first 197 characters and gains
     * "...", so a 250-character description becomes exactly 200.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 200;
    /**
     * Limit for the background task; if it has not finished after five seconds the future
     * completes with a timeout, which the exceptionally handler logs.
     */
    private static final int TIMEOUT_SECONDS = 5;

    /**
     * Handles a mod list request from the server.
     */
    public static void handleModListRequest(ModListRequestPacket.RequestType requestType) {
        // Nothing is collected or sent while the client reports that it is not running.
        if (!Minecraft.getInstance().isRunning()) {
            LOGGER.warn("Received mod list request while game is not running");
            return;
        }

        // Collection runs on CompletableFuture's default async executor, not on the thread that
        // delivered the request. Exceptions thrown while collecting or sending are caught and
        // logged inside the task, so they never reach the exceptionally handler.
        CompletableFuture.runAsync(() -> {
            try {
                switch (requestType) {
                    case MODS_ONLY -> {
                        List<ModListPacket.ModInfo> mods = collectModInfo();
                        ModListPacket packet = new ModListPacket(mods, new ArrayList<>());
                        PacketDistributor.sendToServer(packet);
                        LOGGER.debug("Sent mod data to server: {} mods", mods.size());
                    }
                    case RESOURCE_PACKS_ONLY -> {
                        List<ResourcePackListPacket.ResourcePackInfo> resourcePacks = collectResourcePackInfo();
                        ResourcePackListPacket packet = new ResourcePackListPacket(resourcePacks);
                        PacketDistributor.sendToServer(packet);
                        LOGGER.debug("Sent resource pack data to server: {} resource packs", resourcePacks.size());
                    }
                    case BOTH -> {
                        List<ModListPacket.ModInfo> mods = collectModInfo();
                        List<ResourcePackListPacket.ResourcePackInfo> resourcePacks = collectResourcePackInfo();
                        // Convert to ModListPacket format
                        List<ModListPacket.ResourcePackInfo> convertedPacks = convertResourcePackInfo(resourcePacks);
                        // The combined packet carries the converted pack entries; the debug count
                        // uses the list from before conversion, which has the same size.
                        ModListPacket packet = new ModListPacket(mods, convertedPacks);
                        PacketDistributor.sendToServer(packet);
                        LOGGER.debug("Sent mod data to server: {} mods, {} resource packs", mods.size(), resourcePacks.size());
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to collect and send mod data", e);
            }
        }).orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .exceptionally(throwable -> {
            LOGGER.error("Failed to process mod list request", throwable);
            return null;
        });
    }

    /**
     * Converts ResourcePackListPacket.ResourcePackInfo to ModListPacket.ResourcePackInfo.
     */
    private static List<ModListPacket.ResourcePackInfo> convertResourcePackInfo(List<ResourcePackListPacket.ResourcePackInfo> resourcePacks) {
        // A null list becomes an empty one. Every field is sanitized during conversion, so pack
        // ids, which collectResourcePackInfo passes on unchanged, are cleaned here; the other
        // fields are already sanitized and do not change.
        if (resourcePacks == null) {
            return new ArrayList<>();
        }
        return resourcePacks.stream()
            .map(rp -> new ModListPacket.ResourcePackInfo(
                sanitizeString(rp.id()),
                sanitizeString(rp.title()),
                sanitizeString(rp.description()),
                sanitizeString(rp.source())
            ))
            .toList();
    }

    /**
     * Collects information about all installed mods.
     */
    private static List<ModListPacket.ModInfo> collectModInfo() {
        List<ModListPacket.ModInfo> mods = new ArrayList<>();

        try {
            ModList modList = ModList.get();
            if (modList == null) {
                LOGGER.error("ModList is null");
                return mods;
            }

            // Entries with no container or mod info are skipped, and an exception from one mod is
            // logged so the remaining mods are still added. modId is used as given, without
            // sanitizing.
            modList.forEachModContainer((modId, container) -> {
                try {
                    if (container != null && container.getModInfo() != null) {
                        String displayName = sanitizeString(container.getModInfo().getDisplayName());
                        String version = sanitizeString(container.getModInfo().getVersion().toString());
                        String description = sanitizeString(container.getModInfo().getDescription());
                        
                        // Truncate long descriptions
                        if (description.length() > MAX_DESCRIPTION_LENGTH) {
                            description = description.substring(0, MAX_DESCRIPTION_LENGTH - 3) + "...";
                        }

                        mods.add(new ModListPacket.ModInfo(
                            modId,
                            displayName,
                            version,
                            description
                        ));
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to collect info for mod {}", modId, e);
                }
            });

        } catch (Exception e) {
            LOGGER.error("Failed to collect mod information", e);
        }

        return mods;
    }

    /**
     * Collects information about all available resource packs.
     */
    private static List<ResourcePackListPacket.ResourcePackInfo> collectResourcePackInfo() {
        List<ResourcePackListPacket.ResourcePackInfo> resourcePacks = new ArrayList<>();

        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                LOGGER.error("Minecraft instance is null");
                return resourcePacks;
            }

            PackRepository packRepository = minecraft.getResourcePackRepository();
            if (packRepository == null) {
                LOGGER.error("Pack repository is null");
                return resourcePacks;
            }

            for (Pack pack : packRepository.getAvailablePacks()) {
                try {
                    // Packs whose id starts with "mod/" are left out, so only the other packs are
                    // reported.
                    String id = pack.getId();
                    
                    // Skip mod resource packs
                    if (id.startsWith("mod/")) {
                        continue;
                    }

                    String title = sanitizeString(pack.getTitle().getString());
                    String description = sanitizeString(pack.getDescription().getString());
                    String source;

                    // Determine the source of this resource pack
                    String packSourceName = pack.getPackSource().toString();
                    // The source is chosen by substring match on the PackSource's toString, tested
                    // in order, so the first match wins: a string containing both "WORLD" and
                    // "SERVER" gives "World". "Server" also needs an id starting with "server/",
                    // and packs matching no test, including ids starting with "file/", are
                    // labelled "File".
                    if (packSourceName.contains("DEFAULT") || packSourceName.contains("BUILT_IN")) {
                        source = "Built-in";
                    } else if (packSourceName.contains("FEATURE")) {
                        source = "Feature";
                    } else if (packSourceName.contains("WORLD")) {
                        source = "World";
                    } else if (packSourceName.contains("SERVER") && id.startsWith("server/")) {
                        source = "Server";
                    } else if (id.equals("vanilla")) {
                        source = "Vanilla";
                    } else if (id.startsWith("file/")) {
                        source = "File";
                    } else {
                        source = "File"; // Default fallback
                    }

                    // Check if this pack is currently selected/active
                    boolean isActive = packRepository.getSelectedPacks().contains(pack);
                    // Selected packs get " (Active)" appended, giving labels such as "File
                    // (Active)", so one string shows both origin and whether the pack is in use.
                    if (isActive) {
                        source += " (Active)";
                    }
                    
                    // Truncate long descriptions
                    if (description.length() > MAX_DESCRIPTION_LENGTH) {
                        description = description.substring(0, MAX_DESCRIPTION_LENGTH - 3) + "...";
                    }

                    resourcePacks.add(new ResourcePackListPacket.ResourcePackInfo(
                        id,
                        title,
                        description,
                        source
                    ));

                } catch (Exception e) {
                    // A pack that fails to read is logged with its id and skipped, and the loop
                    // goes on with the rest.
                    LOGGER.warn("Failed to collect info for resource pack {}", pack.getId(), e);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Failed to collect resource pack information", e);
        }

        return resourcePacks;
    }

    /**
     * Sanitizes a string by removing control characters and trimming whitespace.
     */
    private static String sanitizeString(String input) {
        // Null becomes an empty string, so callers can call length() without a null check.
        // Otherwise every character in Unicode category C (control, format, private use,
        // unassigned), such as a tab or newline, is removed before trimming.
        if (input == null) {
            return "";
        }
        
        // Remove control characters and trim
        return input.replaceAll("[\\p{C}]", "").trim();
    }
}
