/*
 * Stand-in for MerchantShip's public API: the ports of each world, each as one line
 * "id|role|title|kind|x|y|z|radius" (kind is always "port" here).
 */
package com.jalrator.merchantship.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/** MerchantShip's ports. */
public final class MerchantShipApi {

    /** A port: role ACTIVE or ABANDONED, centre and radius in blocks. */
    public record Port(@Nonnull String id, @Nonnull String role, @Nonnull String title, int x, int y, int z, int radius) {
    }

    private static final Map<String, List<Port>> PORTS = new ConcurrentHashMap<>();

    private MerchantShipApi() {
    }

    /** The ports of {@code world}, one line each. */
    @Nonnull
    public static String[] ports(@Nonnull String world) {
        return PORTS.getOrDefault(world, List.of()).stream()
                .map(p -> String.join("|", p.id(), p.role(), p.title(), "port",
                        String.valueOf(p.x()), String.valueOf(p.y()), String.valueOf(p.z()), String.valueOf(p.radius())))
                .toArray(String[]::new);
    }

    /** Stand-in side: adds a port to {@code world}. */
    public static void addPort(@Nonnull String world, @Nonnull Port port) {
        PORTS.computeIfAbsent(world, k -> new CopyOnWriteArrayList<>()).add(port);
    }

    /** Stand-in side: forgets every port. */
    public static void clear() {
        PORTS.clear();
    }
}
