/*
 * Keeps an ordered list of add-on content providers with no duplicates. Every call into a provider
 * goes through run or test, which catch RuntimeException and LinkageError, log a warning and
 * continue. Because the list is copy-on-write, owner, anyMatch and forEach iterate a snapshot
 * while other threads add or remove providers. Lookups return the first match in registration
 * order.
 */
package com.jalrator.structurev2.core;

import com.hypixel.hytale.logger.HytaleLogger;
import com.jalrator.structurev2.api.StructureContentProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry of content providers contributed by add-ons. Every call into a provider is
 * isolated, so a failing provider is logged and cannot break the core or other providers.
 */
public final class ProviderRegistry {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Each add or remove copies the backing array, and iteration never throws
     * ConcurrentModificationException.
     */
    private final List<StructureContentProvider> providers = new CopyOnWriteArrayList<>();

    public boolean add(@Nonnull StructureContentProvider provider) {
        // Duplicates are detected with equals. Registering the same provider again returns false
        // and logs nothing.
        if (providers.contains(provider)) return false;
        providers.add(provider);
        LOGGER.atInfo().log("[StructureV2] Content provider registered: %s", provider.id());
        return true;
    }

    public void remove(@Nonnull StructureContentProvider provider) {
        providers.remove(provider);
    }

    public boolean isEmpty() {
        return providers.isEmpty();
    }

    /** Stable snapshot of the registered providers. */
    @Nonnull
    public List<StructureContentProvider> all() {
        // List.copyOf gives an unmodifiable list, so callers cannot change the registry through
        // it.
        return List.copyOf(providers);
    }

    /**
     * The first provider whose {@link StructureContentProvider#handles(String)} matches an
     * entry id or prefab key, or null.
     */
    @Nullable
    public StructureContentProvider owner(@Nullable String entryIdOrPrefabKey) {
        // Null or blank keys match no provider, so handles is never asked about them.
        if (entryIdOrPrefabKey == null || entryIdOrPrefabKey.isBlank()) return null;
        for (StructureContentProvider p : providers) {
            // A provider whose handles throws is skipped, and the search moves on to the next
            // provider.
            if (test(p, q -> q.handles(entryIdOrPrefabKey))) return p;
        }
        return null;
    }

    /** Whether any registered provider matches; a provider whose predicate throws counts as no match. */
    public boolean anyMatch(@Nonnull Predicate<StructureContentProvider> predicate) {
        for (StructureContentProvider p : providers) {
            if (test(p, predicate)) return true;
        }
        return false;
    }

    /** Runs {@code action} on every provider, each isolated. */
    public void forEach(@Nonnull String what, @Nonnull Consumer<StructureContentProvider> action) {
        for (StructureContentProvider p : providers) {
            run(p, what, action);
        }
    }

    /** Runs {@code action} on one provider, logging and swallowing its runtime and linkage errors. */
    public static void run(@Nonnull StructureContentProvider provider, @Nonnull String what,
                           @Nonnull Consumer<StructureContentProvider> action) {
        try {
            action.accept(provider);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Provider %s failed in %s", provider.id(), what);
        }
    }

    // Runtime and linkage errors are logged and treated as false.
    private static boolean test(@Nonnull StructureContentProvider provider,
                                @Nonnull Predicate<StructureContentProvider> predicate) {
        try {
            // A throwing predicate is logged and counts as false, so anyMatch and owner keep
            // scanning.
            return predicate.test(provider);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Provider %s predicate failed", provider.id());
            return false;
        }
    }
}
