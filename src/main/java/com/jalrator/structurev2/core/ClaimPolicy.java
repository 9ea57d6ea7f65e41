/*
 * Functional gate that SpawnRegistryImpl consults before storing an enforced claim; returning
 * false rejects the candidate, and ACCEPT_ALL never rejects.
 */
package com.jalrator.structurev2.core;

import com.jalrator.structurev2.api.SpawnRecord;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Decides whether a candidate spawn may enter the registry. The policy receives a snapshot
 * of the world's existing records.
 */
@FunctionalInterface
public interface ClaimPolicy {

    /** Accepts every candidate. */
    ClaimPolicy ACCEPT_ALL = (candidate, existing) -> true;

    boolean allows(@Nonnull SpawnRecord candidate, @Nonnull List<SpawnRecord> existingInWorld);
}
