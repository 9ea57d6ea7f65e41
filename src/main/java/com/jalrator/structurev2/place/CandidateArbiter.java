/*
 * Decides which proposed placements go ahead, in two passes. The first pass pairs off candidates
 * that clash with each other by point, bounds or spacing and keeps the higher-priority one of each
 * pair. The second pass drops duplicates and puts candidates matching a spawn record into the
 * existing list. It then checks the rest against spawned records, unique-prefab boxes and limits.
 * The validator supplies the spacing and limit rules, and the result holds immutable lists in
 * input order.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.rules.StructureIds;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure spatial arbitration over a list of candidates.
 *
 * <p>Exact already-spawned records are excluded from the conflict race, while
 * the remaining conflicting candidates compete by
 * {@link SpawnRulesValidator#comparePriority}.
 */
public final class CandidateArbiter {

    /**
     * accepted holds new placements to make, and existing holds candidates already in spawned with
     * the same point and prefab.
     */
    public record Outcome(@Nonnull List<Candidate> accepted,
                          @Nonnull List<Candidate> existing) {}

    private final SpawnRulesValidator validator;

    public CandidateArbiter(@Nonnull SpawnRulesValidator validator) {
        this.validator = validator;
    }

    @Nonnull
    public Outcome arbitrate(@Nonnull List<Candidate> candidates,
                             @Nonnull List<SpawnRecord> spawned,
                             @Nullable UniquePrefabContainer.UniquePrefabEntry[] uniques) {
        // Marks losers by index; a set bit also excludes that candidate from all later
        // comparisons.
        BitSet rejected = new BitSet(candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            if (rejected.get(i)) continue;
            Candidate a = candidates.get(i);
            // A candidate that is already spawned takes no part in the race on either side, so it
            // cannot knock out others nor be knocked out.
            if (exact(spawned, a) != null) continue;
            for (int j = i + 1; j < candidates.size(); j++) {
                if (rejected.get(j)) continue;
                Candidate b = candidates.get(j);
                if (exact(spawned, b) != null) continue;
                if (!conflicts(a, b)) continue;
                int cmp = SpawnRulesValidator.comparePriority(
                        a.pattern(), a.x(), a.y(), a.z(), a.prefabKey(),
                        b.pattern(), b.x(), b.y(), b.z(), b.prefabKey());
                // A positive result means b outranks a, so a is dropped and stops comparing; zero
                // or negative drops b, so ties go to the earlier candidate. For example, if A, B
                // and C all clash and A ranks highest, A rejects B and C in one inner loop.
                if (cmp > 0) {
                    rejected.set(i);
                    break;
                }
                rejected.set(j);
            }
        }

        List<Candidate> accepted = new ArrayList<>();
        List<Candidate> existing = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < candidates.size(); i++) {
            if (rejected.get(i)) continue;
            Candidate c = candidates.get(i);
            // The key is point plus prefab key, so the first occurrence wins and later identical
            // ones are skipped; the same prefab at another point stays.
            String key = c.x() + "," + c.y() + "," + c.z() + "," + c.prefabKey();
            if (!seen.add(key)) continue;
            if (exact(spawned, c) != null) {
                existing.add(c);
            } else if (!rejected(c, spawned, uniques)) {
                accepted.add(c);
            }
        }
        return new Outcome(List.copyOf(accepted), List.copyOf(existing));
    }

    private boolean rejected(@Nonnull Candidate c,
                             @Nonnull List<SpawnRecord> spawned,
                             @Nullable UniquePrefabContainer.UniquePrefabEntry[] uniques) {
        return UniquePrefabGuard.intersects(c.bounds(), uniques)
                || validator.tooCloseToSpawned(c.rule(), c.x(), c.z(), spawned)
                || validator.tooCloseToForeign(c.bounds(), c.x(), c.z(), spawned)
                || SpawnRulesValidator.boundsConflict(
                        c.bounds(), c.x(), c.y(), c.z(), c.prefabKey(), spawned)
                || validator.exceedsBiomeLimit(c.rule(), c.biomeName(), spawned)
                || validator.exceedsWorldLimit(c.rule(), spawned);
    }

    private boolean conflicts(@Nonnull Candidate a, @Nonnull Candidate b) {
        // A shared point or overlapping bounds is a clash whatever the distance rules say.
        if (a.samePoint(b)) return true;
        if (a.bounds().intersects(b.bounds())) return true;
        // Required spacing is the larger of the two rules' distanceFromOthers, leaving out a rule
        // that ignores other structures (a same-rule pair never opts out, as in
        // SpawnRulesValidator.tooCloseToSpawned), and a same-rule pair also takes the larger of
        // their minDistanceBetweenStructures.
        boolean sameRule = a.rule().id().equals(b.rule().id());
        int required = Math.max(othersGap(a, sameRule), othersGap(b, sameRule));
        if (sameRule) {
            required = Math.max(required, Math.max(
                    validator.effective(a.rule()).minDistanceBetweenStructures(),
                    validator.effective(b.rule()).minDistanceBetweenStructures()));
        }
        return SpawnRulesValidator.tooClose(a.x(), a.z(), b.x(), b.z(), required);
    }

    private int othersGap(@Nonnull Candidate c, boolean sameRule) {
        return !sameRule && validator.effective(c.rule()).ignoreDistanceFromOtherStructures()
                ? 0 : validator.distanceFromOthers(c.rule());
    }

    @Nullable
    private static SpawnRecord exact(@Nonnull List<SpawnRecord> spawned, @Nonnull Candidate c) {
        for (SpawnRecord s : spawned) {
            // A match needs the exact anchor and a prefab match per StructureIds, so a record at
            // the same point with another prefab does not count.
            if (s.isAt(c.x(), c.y(), c.z())
                    && StructureIds.prefabMatches(s.prefabKey(), c.prefabKey())) return s;
        }
        return null;
    }
}
