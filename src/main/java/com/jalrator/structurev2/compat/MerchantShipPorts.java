/*
 * Reads abandoned ports from an optional MerchantShip API through reflection and caches them per
 * world name for three seconds. abandoned() serves the cache or calls query(), which invokes the
 * static ports(String) method, parses each returned line and keeps only the ABANDONED entries. The
 * method handle is resolved once; after a failed resolution it is never tried again, and every
 * query returns an empty list.
 */
package com.jalrator.structurev2.compat;

import com.hypixel.hytale.logger.HytaleLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MerchantShipPorts {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String API_CLASS = "com.jalrator.merchantship.api.MerchantShipApi";
    private static final String ROLE_ABANDONED = "ABANDONED";

    /**
     * Each world's list is reused for 3_000 ms before the API is asked again.
     */
    private static final long CACHE_MS = 3_000L;

    @Nullable private static volatile Method portsMethod;
    /**
     * Once portsMethod or missing is set, method() never touches the class loader again.
     */
    private static volatile boolean missing;

    public record Port(@Nonnull String id, @Nonnull String title, int x, int y, int z, int radius) {
    }

    private static final class Cached {
        private final long until;
        private final List<Port> ports;

        private Cached(long until, List<Port> ports) {
            this.until = until;
            this.ports = ports;
        }
    }

    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private MerchantShipPorts() {
    }

    @Nonnull
    public static List<Port> abandoned(@Nonnull String worldName) {
        long now = System.currentTimeMillis();
        Cached hit = CACHE.get(worldName);
        if (hit != null && hit.until > now) {
            return hit.ports;
        }
        List<Port> ports = query(worldName);
        CACHE.put(worldName, new Cached(now + CACHE_MS, ports));
        return ports;
    }

    @Nonnull
    private static List<Port> query(@Nonnull String worldName) {
        Method fn = method();
        if (fn == null) {
            return List.of();
        }
        try {
            // A return value that is not a String array throws ClassCastException, which is caught
            // as a RuntimeException and yields an empty list.
            String[] lines = (String[]) fn.invoke(null, worldName);
            if (lines == null || lines.length == 0) {
                return List.of();
            }
            List<Port> out = new ArrayList<>();
            for (String line : lines) {
                Port port = parse(line);
                if (port != null) {
                    out.add(port);
                }
            }
            // The list is unmodifiable because the cache hands the same instance to every caller.
            return List.copyOf(out);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] MerchantShip port query failed");
            return List.of();
        }
    }

    // Pipe-separated fields: id|role|title|?|x|y|z|radius
    @Nullable
    private static Port parse(@Nullable String line) {
        if (line == null) {
            return null;
        }
        String[] f = line.split("\\|", -1);
        if (f.length < 8 || !ROLE_ABANDONED.equalsIgnoreCase(f[1].trim())) {
            return null;
        }
        try {
            return new Port(
                    f[0],
                    f[2].isBlank() ? f[0] : f[2],
                    Integer.parseInt(f[4].trim()),
                    Integer.parseInt(f[5].trim()),
                    Integer.parseInt(f[6].trim()),
                    Math.max(8, Integer.parseInt(f[7].trim()))
            );
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    private static Method method() {
        Method cached = portsMethod;
        if (cached != null || missing) {
            return cached;
        }
        synchronized (MerchantShipPorts.class) {
            if (portsMethod == null && !missing) {
                try {
                    portsMethod = Class.forName(API_CLASS).getMethod("ports", String.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    missing = true;
                    LOGGER.atFine().withCause(e).log("[StructureV2] MerchantShip API absent, ports stay out of the compass");
                }
            }
            return portsMethod;
        }
    }
}
