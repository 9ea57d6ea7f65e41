/*
 * Stand-in for the Hytale server's PacketHandler: a player's connection. Here the client is a
 * stand-in too, so writing a packet prints it on standard output as
 * "[packet NAME] SimpleClassName field=value ..." (or the packet's own toString() when its class
 * declares one, e.g. BuilderToolPrefabPreview's counts and tints).
 */
package com.hypixel.hytale.server.core.io;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.annotation.Nonnull;

/** A player's connection; packets written to it print on standard output. */
public final class PacketHandler {

    /** Longest field value printed before it is cut short. */
    private static final int MAX_VALUE = 200;

    private final String username;

    /** Host side: the connection of the player called {@code username}. */
    public PacketHandler(@Nonnull String username) {
        this.username = username;
    }

    /** Sends {@code packet} to the client right away. */
    public void writeNoCache(@Nonnull Object packet) {
        StringBuilder sb = new StringBuilder("[packet ").append(username).append("] ")
                .append(packet.getClass().getSimpleName());
        if (declaresToString(packet.getClass())) {
            System.out.println(sb.append(' ').append(packet));
            return;
        }
        for (Class<?> c = packet.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String value;
                try {
                    f.setAccessible(true);
                    value = describe(f.get(packet));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    value = "?";
                }
                if (value.length() > MAX_VALUE) {
                    value = value.substring(0, MAX_VALUE) + "...";
                }
                sb.append(' ').append(f.getName()).append('=').append(value);
            }
        }
        System.out.println(sb);
    }

    private static boolean declaresToString(@Nonnull Class<?> c) {
        try {
            return c.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static String describe(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Object[] a) {
            return Arrays.deepToString(a);
        }
        if (v.getClass().isArray()) {
            return switch (v) {
                case int[] a -> Arrays.toString(a);
                case long[] a -> Arrays.toString(a);
                case short[] a -> Arrays.toString(a);
                case byte[] a -> Arrays.toString(a);
                case float[] a -> Arrays.toString(a);
                case double[] a -> Arrays.toString(a);
                case boolean[] a -> Arrays.toString(a);
                case char[] a -> Arrays.toString(a);
                default -> String.valueOf(v);
            };
        }
        return String.valueOf(v);
    }
}
