/*
 * Stand-in for the Hytale server's PermissionsModule: users' permission groups, kept in memory.
 * The host puts a user in group "OP" (console verb op NAME); OP holds every permission.
 */
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Permission groups of users. */
public class PermissionsModule {

    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();

    @Nonnull
    public static PermissionsModule get() {
        return INSTANCE;
    }

    /** The groups of the user (a read-only snapshot; empty when none). */
    @Nonnull
    public Set<String> getGroupsForUser(@Nonnull UUID uuid) {
        Set<String> set = groups.get(uuid);
        return set == null ? Set.of() : Set.copyOf(set);
    }

    /** Host side: puts the user in {@code group}. */
    public void addUserToGroup(@Nonnull UUID uuid, @Nonnull String group) {
        groups.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(group);
    }

    /** Host side: takes the user out of {@code group}. */
    public void removeUserFromGroup(@Nonnull UUID uuid, @Nonnull String group) {
        Set<String> set = groups.get(uuid);
        if (set != null) {
            set.remove(group);
        }
    }

    /** Host side: forgets every group (a new server starts with none). */
    public void clear() {
        groups.clear();
    }
}
