/*
 * Measures server ticks per second by counting tick events over windows of about one second, keeps
 * up to 300 window results, and sends webhook alerts when their average drops below a configured
 * threshold. onServerTick counts ticks; once a window closes it calls calculateAndStoreTps, and on
 * the configured interval checkTpsAlerts, which may call sendTpsAlert subject to a cooldown. The
 * sample deque is guarded by a read-write lock so the public getters can read it from other
 * threads, while the scalar fields are volatile. reset clears the history and restarts the
 * sampling window.
 */
package world.landfall.landfallessentials.monitoring;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.util.WebhookUtil;

@EventBusSubscriber(modid = "landfallessentials")
public class TpsMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TpsMonitor.class);
    /**
     * Per-window TPS results, oldest first; 300 one-second samples cover about five minutes, which
     * is the span getTpsStats labels "5min Avg".
     */
    private static final Deque<Double> tpsHistory = new ArrayDeque<>();
    private static final ReentrantReadWriteLock historyLock = new ReentrantReadWriteLock();
    private static final int MAX_HISTORY_SIZE = 300;
    /**
     * Epoch-millisecond timestamps where zero means never, so the first alert check and first
     * alert are not held back by the interval or cooldown.
     */
    private static volatile long lastTpsCheck = 0;
    private static volatile long lastAlertTime = 0;
    private static volatile long sampleStartTime = System.currentTimeMillis();
    /**
     * Ticks seen since sampleStartTime; cleared whenever a window closes or is discarded.
     */
    private static volatile int tickCounter = 0;
    /**
     * Starts at the nominal 20.0 so readers get a sensible value before the first window closes.
     */
    private static volatile double currentTps = 20.0;

    // Constants for robustness
    private static final double MIN_VALID_TPS = 0.0;
    private static final double MAX_VALID_TPS = 25.0; // Allow some headroom above 20
    /**
     * A longer gap discards the partial window instead of storing one very low sample; after a
     * 90-second freeze the window simply restarts.
     */
    private static final long MAX_TIME_BETWEEN_TICKS = 60000; // 60 seconds max between ticks

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        try {
            MinecraftServer server = event.getServer();
            if (server == null) {
                LOGGER.warn("Server tick event received with null server");
                return;
            }

            long currentTime = System.currentTimeMillis();

            // Prevent system time manipulation issues
            if (currentTime < sampleStartTime) {
                LOGGER.warn("System time went backwards, resetting TPS monitoring");
                reset();
                return;
            }

            // Handle extremely large time gaps (server hangs/freezes)
            if (currentTime - sampleStartTime > MAX_TIME_BETWEEN_TICKS) {
                LOGGER.warn("Large time gap detected ({}ms), resetting TPS calculation", currentTime - sampleStartTime);
                sampleStartTime = currentTime;
                tickCounter = 0;
                return;
            }

            tickCounter++;

            // Update TPS calculation every second
            if (currentTime - sampleStartTime >= 1000) {
                calculateAndStoreTps(currentTime);

                // Check if we should send alerts
                if (shouldCheckAlerts(currentTime)) {
                    checkTpsAlerts(server);
                    lastTpsCheck = currentTime;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error during TPS monitoring tick", e);
        }
    }

    private static void calculateAndStoreTps(long currentTime) {
        try {
            // Example: 19 ticks over 1050 ms gives 19 / 1.05 ≈ 18.1 TPS.
            double timeDelta = (currentTime - sampleStartTime) / 1000.0;

            // Avoid division by zero or negative time deltas
            if (timeDelta <= 0) {
                LOGGER.warn("Invalid time delta for TPS calculation: {}", timeDelta);
                return;
            }

            double calculatedTps = tickCounter / timeDelta;

            // Validate TPS calculation
            if (!Double.isFinite(calculatedTps) || calculatedTps < MIN_VALID_TPS || calculatedTps > MAX_VALID_TPS) {
                LOGGER.debug("Invalid TPS calculated: {}, using previous value", calculatedTps);
                calculatedTps = Math.max(MIN_VALID_TPS, Math.min(20.0, currentTps));
            }

            currentTps = calculatedTps;

            historyLock.writeLock().lock();
            try {
                // Appending at the tail and trimming from the head keeps the newest 300 samples.
                tpsHistory.addLast(currentTps);

                // Maintain maximum history size
                while (tpsHistory.size() > MAX_HISTORY_SIZE) {
                    tpsHistory.removeFirst();
                }
            } finally {
                historyLock.writeLock().unlock();
            }

            // The tick counted in this call belongs to the window just closed, and the next window
            // starts at currentTime.
            tickCounter = 0;
            sampleStartTime = currentTime;

        } catch (Exception e) {
            LOGGER.error("Error calculating TPS", e);
        }
    }

    private static boolean shouldCheckAlerts(long currentTime) {
        try {
            // The interval is in seconds; zero or a negative value turns alert checks off
            // entirely.
            return Config.tpsCheckInterval > 0 &&
                   currentTime - lastTpsCheck >= Config.tpsCheckInterval * 1000L;
        } catch (Exception e) {
            LOGGER.error("Error checking alert timing", e);
            return false;
        }
    }

    private static void checkTpsAlerts(MinecraftServer server) {
        try {
            // Early exit conditions
            if (Config.alertTpsThreshold <= 0 || !Config.webhookEnabled) {
                return;
            }

            // Validate configuration
            if (Config.tpsAlertCooldown <= 0) {
                LOGGER.warn("Invalid TPS alert cooldown configuration: {}", Config.tpsAlertCooldown);
                return;
            }

            double averageTps = getAverageTps();

            // Validate calculated average
            if (!Double.isFinite(averageTps) || averageTps < 0) {
                LOGGER.warn("Invalid average TPS calculated: {}", averageTps);
                return;
            }

            // Check if we have sufficient history for meaningful alerts
            int historySize;
            historyLock.readLock().lock();
            try {
                historySize = tpsHistory.size();
            } finally {
                historyLock.readLock().unlock();
            }

            // Sixty samples is about one minute of windows after startup or a reset.
            if (historySize < 60) { // Require at least 1 minute of data
                LOGGER.debug("Insufficient TPS history for alerts: {} samples", historySize);
                return;
            }

            if (averageTps < Config.alertTpsThreshold) {
                long currentTime = System.currentTimeMillis();
                // The cooldown is configured in minutes; for example 15 becomes 900000 ms.
                long cooldownMs = Config.tpsAlertCooldown * 60L * 1000L;

                // Prevent overflow
                if (cooldownMs < 0) {
                    LOGGER.error("TPS alert cooldown overflow, using default");
                    cooldownMs = 10 * 60L * 1000L; // 10 minutes default
                }

                if (currentTime - lastAlertTime >= cooldownMs) {
                    sendTpsAlert(averageTps, currentTime);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error checking TPS alerts", e);
        }
    }

    private static void sendTpsAlert(double averageTps, long currentTime) {
        try {
            // Example: with a threshold of 15, averages below 10.5 are critical.
            boolean isCritical = averageTps < Config.alertTpsThreshold * 0.7; // Critical if below 70% of threshold

            LOGGER.warn("TPS Alert: Current={}, Average={}, Threshold={}, Critical={}", String.format("%.2f", currentTps),
                String.format("%.2f", averageTps), String.format("%.1f", Config.alertTpsThreshold), isCritical);

            WebhookUtil.sendTpsAlert(currentTps, averageTps, isCritical);
            // Recorded only after the webhook call returns without throwing, so a failed send is
            // retried at the next check.
            lastAlertTime = currentTime;
        } catch (Exception e) {
            LOGGER.error("Error sending TPS alert", e);
        }
    }

    public static double getCurrentTps() {
        return currentTps;
    }

    /**
     * Averages every stored sample that is finite and non-negative; an empty history yields 20.0.
     */
    public static double getAverageTps() {
        historyLock.readLock().lock();
        try {
            if (tpsHistory.isEmpty()) {
                return 20.0; // Default assumption
            }

            double sum = 0.0;
            int count = 0;

            for (double tps : tpsHistory) {
                if (Double.isFinite(tps) && tps >= MIN_VALID_TPS) {
                    sum += tps;
                    count++;
                }
            }

            return count > 0 ? sum / count : 20.0;
        } catch (Exception e) {
            LOGGER.error("Error calculating average TPS", e);
            return 20.0; // Safe fallback
        } finally {
            historyLock.readLock().unlock();
        }
    }

    /**
     * Smallest valid stored sample, or 20.0 when there is none.
     */
    public static double getMinTps() {
        historyLock.readLock().lock();
        try {
            if (tpsHistory.isEmpty()) {
                return 20.0; // Safe fallback
            }

            return tpsHistory.stream()
                    .mapToDouble(Double::doubleValue)
                    .filter(tps -> Double.isFinite(tps) && tps >= MIN_VALID_TPS)
                    .min()
                    .orElse(20.0);
        } catch (Exception e) {
            LOGGER.error("Error calculating minimum TPS", e);
            return 20.0; // Safe fallback
        } finally {
            historyLock.readLock().unlock();
        }
    }

    /**
     * Largest valid stored sample, or 20.0 when there is none.
     */
    public static double getMaxTps() {
        historyLock.readLock().lock();
        try {
            if (tpsHistory.isEmpty()) {
                return 20.0; // Safe fallback
            }

            return tpsHistory.stream()
                    .mapToDouble(Double::doubleValue)
                    .filter(tps -> Double.isFinite(tps) && tps >= MIN_VALID_TPS)
                    .max()
                    .orElse(20.0);
        } catch (Exception e) {
            LOGGER.error("Error calculating maximum TPS", e);
            return 20.0; // Safe fallback
        } finally {
            historyLock.readLock().unlock();
        }
    }

    /**
     * Each getter takes the read lock separately, so the figures can span different snapshots if a
     * sample is stored between calls.
     */
    public static String getTpsStats() {
        try {
            int sampleCount;
            historyLock.readLock().lock();
            try {
                sampleCount = tpsHistory.size();
            } finally {
                historyLock.readLock().unlock();
            }

            return String.format("Current: %.2f | 5min Avg: %.2f | Min: %.2f | Max: %.2f | Samples: %d",
                getCurrentTps(),
                getAverageTps(),
                getMinTps(),
                getMaxTps(),
                sampleCount);
        } catch (Exception e) {
            LOGGER.error("Error generating TPS stats", e);
            return "TPS stats unavailable due to error";
        }
    }

    /**
     * Resets all TPS monitoring data.
     */
    public static void reset() {
        // Also reached from the tick handler when the system clock runs backwards.
        try {
            historyLock.writeLock().lock();
            try {
                tpsHistory.clear();
            } finally {
                historyLock.writeLock().unlock();
            }

            lastTpsCheck = 0;
            lastAlertTime = 0;
            currentTps = 20.0;
            sampleStartTime = System.currentTimeMillis();
            tickCounter = 0;

            LOGGER.info("TPS monitoring reset");
        } catch (Exception e) {
            LOGGER.error("Error resetting TPS monitoring", e);
        }
    }
}
