/*
 * Turns free-form admin text into a prefab key to paste and the rule it belongs to.
 * Interpretations are tried in a fixed order: "rule:variant", then a direct prefab path, an exact
 * rule id, the best fuzzy rule score and the best fuzzy prefab score. The first one that yields a
 * result wins. suggest() reuses the same scoring to rank rule ids and prefab keys for tab
 * completion. Whether a prefab exists is always decided by the PrefabResolver.
 */
package com.jalrator.structurev2.place;

import com.jalrator.structurev2.paste.PrefabResolver;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.rules.StructureIds;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves admin input (rule id, partial name, prefab path, or rule:variant) to a concrete prefab
 * and {@link StructureRule}.
 */
public final class StructureSpawnResolver {

    /**
     * Fuzzy matches below this score are ignored. A display-name substring hit (40) is just
     * accepted, while its compacted form (35) is not.
     */
    private static final int MIN_SCORE = 40;

    private final StructureRuleRegistry rules;
    private final PrefabResolver resolver;

    public StructureSpawnResolver(@Nonnull StructureRuleRegistry rules,
                                  @Nonnull PrefabResolver resolver) {
        this.rules = rules;
        this.resolver = resolver;
    }

    /** A resolved prefab ready to paste, with provenance for player feedback. */
    public record Result(@Nonnull String prefabKey,
                         @Nullable String entryId,
                         @Nonnull String label) {
    }

    @Nullable
    public Result resolve(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String input = raw.trim();
        List<StructureRule> all = rules.rules();

        // rule:variant explicit pick
        int colon = input.indexOf(':');
        // The colon must have text on both sides, so "abc:" and ":abc" skip this step. A miss in
        // this step falls through to the later steps with the whole input, colon included.
        if (colon > 0 && colon < input.length() - 1) {
            String id = input.substring(0, colon).trim();
            String variant = input.substring(colon + 1).trim();
            StructureRule rule = findExact(all, id);
            if (rule != null) {
                String key = findPrefabInRule(rule, variant);
                // This step checks buffer() rather than resolvePath(), unlike the later steps.
                if (key != null && resolver.buffer(key) != null) {
                    return new Result(key, rule.id(), rule.id() + " -> " + key);
                }
            }
        }

        // direct prefab path
        String directKey = canonicalPrefabKey(input);
        // The canonical form is tried first, then the raw input, e.g. "Structure/Ruins/Tower" is
        // tried as "Structure.Ruins.Tower".
        boolean directExists = resolver.resolvePath(directKey) != null;
        if (directExists || resolver.resolvePath(input) != null) {
            String key = directExists ? directKey : input;
            // The entry id is null when no rule lists this prefab.
            return new Result(key, ruleIdForPrefab(all, key),
                    PrefabDisplayNames.plain(key) + " (" + key + ")");
        }

        // rule id / name
        StructureRule byId = findExact(all, input);
        if (byId != null) {
            return fromRule(byId);
        }

        String q = normalize(input);
        StructureRule best = null;
        int bestScore = 0;
        for (StructureRule rule : all) {
            int score = scoreRule(rule, q);
            // The strict comparison keeps the earliest rule in registry order on ties. Since
            // bestScore starts at 0, a rule scoring 0 is never chosen.
            if (score > bestScore) {
                bestScore = score;
                best = rule;
            }
        }
        if (best != null && bestScore >= MIN_SCORE) {
            return fromRule(best);
        }

        // prefab path fuzzy (slug / display name)
        String bestPrefab = null;
        int bestPrefabScore = 0;
        for (StructureRule rule : all) {
            for (String key : rule.prefabKeys()) {
                int score = scorePrefab(key, q);
                if (score > bestPrefabScore) {
                    bestPrefabScore = score;
                    bestPrefab = key;
                }
            }
        }
        // Unlike the rule branch, a fuzzy prefab hit is only returned if its path resolves.
        if (bestPrefab != null && bestPrefabScore >= MIN_SCORE && resolver.resolvePath(bestPrefab) != null) {
            return new Result(bestPrefab, ruleIdForPrefab(all, bestPrefab),
                    PrefabDisplayNames.plain(bestPrefab));
        }
        return null;
    }

    /** Ranked suggestions for tab-completion: rule ids and prefab keys, highest score first. */
    @Nonnull
    public List<String> suggest(@Nullable String raw, int limit) {
        // Null or blank input yields an empty list.
        String q = normalize(raw);
        if (q.isEmpty() || limit <= 0) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        record Scored(String token, int score) {
        }
        List<Scored> scored = new ArrayList<>();
        for (StructureRule rule : rules.rules()) {
            int score = scoreRule(rule, q);
            if (score > 0) {
                scored.add(new Scored(rule.id(), score));
            }
            for (String key : rule.prefabKeys()) {
                int ps = scorePrefab(key, q);
                if (ps > 0) {
                    scored.add(new Scored(key, ps));
                }
            }
        }
        // List.sort is stable, so equal scores keep registry order, with a rule id ahead of its
        // own prefab keys.
        scored.sort(Comparator.comparingInt(Scored::score).reversed());
        for (Scored s : scored) {
            if (out.size() >= limit) {
                break;
            }
            // Duplicates are dropped with an exact, case-sensitive comparison, so the same prefab
            // listed under two rules appears once.
            if (!out.contains(s.token())) {
                out.add(s.token());
            }
        }
        return out;
    }

    @Nullable
    private Result fromRule(@Nonnull StructureRule rule) {
        // If the random pick fails to resolve, the first resolvable key is used instead, and
        // failing that the first key unresolved. A rule must therefore have at least one prefab
        // key.
        String key = rule.pickPrefab(ThreadLocalRandom.current());
        if (resolver.resolvePath(key) == null) {
            key = null;
            for (String candidate : rule.prefabKeys()) {
                if (resolver.resolvePath(candidate) != null) {
                    key = candidate;
                    break;
                }
            }
            if (key == null) {
                key = rule.prefabKeys().get(0);
            }
        }
        // "(rolled)" depends only on the key count, even when the fallback replaced the roll.
        String label = rule.prefabKeys().size() > 1
                ? rule.id() + " -> " + key + " (rolled)"
                : rule.id() + " -> " + key;
        return new Result(key, rule.id(), label);
    }

    @Nonnull
    private static String canonicalPrefabKey(@Nonnull String input) {
        String t = input.trim();
        // Both prefixes are matched case-insensitively and rewritten to "Structure.". A bare name
        // with no '/' or '.' gets the prefix, e.g. "Tower" becomes "Structure.Tower", and any
        // other text is returned unchanged.
        if (t.regionMatches(true, 0, "Structure.", 0, "Structure.".length())) {
            return "Structure." + t.substring("Structure.".length());
        }
        if (t.regionMatches(true, 0, "Structure/", 0, "Structure/".length())) {
            return "Structure."
                    + t.substring("Structure/".length()).replace('/', '.');
        }
        if (!t.contains("/") && !t.contains(".")) {
            return "Structure." + t;
        }
        return t;
    }

    @Nullable
    private static StructureRule findExact(@Nonnull List<StructureRule> all, @Nonnull String input) {
        for (StructureRule rule : all) {
            // The rule must match either through StructureIds.sameEntry or by case-insensitive id
            // equality. The first rule in list order wins.
            if (StructureIds.sameEntry(rule.id(), input) || rule.id().equalsIgnoreCase(input)) {
                return rule;
            }
        }
        return null;
    }

    @Nullable
    private static String ruleIdForPrefab(@Nonnull List<StructureRule> all, @Nonnull String prefabKey) {
        String slug = prefabSlug(prefabKey);
        for (StructureRule rule : all) {
            for (String key : rule.prefabKeys()) {
                // A prefab belongs to the first rule listing it, matched either by the full key
                // ignoring case or by the last path segment of the sanitized key.
                if (key.equalsIgnoreCase(prefabKey) || prefabSlug(key).equals(slug)) {
                    return rule.id();
                }
            }
        }
        return null;
    }

    @Nullable
    private static String findPrefabInRule(@Nonnull StructureRule rule, @Nonnull String variant) {
        String v = normalize(variant);
        for (String key : rule.prefabKeys()) {
            // This is a substring test against the key, its slug and its display name. The first
            // key in list order wins, even if a later key would match exactly.
            if (normalize(key).contains(v) || normalize(prefabSlug(key)).contains(v)
                    || normalize(PrefabDisplayNames.plain(key)).contains(v)) {
                return key;
            }
        }
        return null;
    }

    private static int scoreRule(@Nonnull StructureRule rule, @Nonnull String q) {
        // Weights are exact/partial: id 100/70 and admin name 80/50. The source file name and the
        // prefab key of a one-prefab rule are scored below.
        int best = Math.max(scoreToken(rule.id(), q, 100, 70),
                scoreToken(rule.adminName(), q, 80, 50));
        String file = rule.sourceName();
        if (!file.isEmpty()) {
            // The file name is the text after the last '/' or '\', with every ".json" removed.
            int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
            String name = slash >= 0 ? file.substring(slash + 1) : file;
            best = Math.max(best, scoreToken(name.replace(".json", ""), q, 75, 45));
        }
        for (String key : rule.prefabKeys()) {
            // A rule with several variants does not win by one variant's name, so resolve's prefab
            // branch pastes that variant instead of rolling one.
            if (rule.prefabKeys().size() == 1) best = Math.max(best, scorePrefab(key, q));
        }
        return best;
    }

    private static int scorePrefab(@Nonnull String key, @Nonnull String q) {
        int best = scoreToken(key, q, 90, 55);
        // An exact slug match (95) outranks an exact full-key match (90).
        best = Math.max(best, scoreToken(prefabSlug(key), q, 95, 60));
        best = Math.max(best, scoreToken(PrefabDisplayNames.plain(key), q, 70, 40));
        return best;
    }

    private static int scoreToken(@Nonnull String token, @Nonnull String q,
                                  int exactScore, int containsScore) {
        String n = normalize(token);
        if (n.isEmpty()) {
            return 0;
        }
        if (n.equals(q)) {
            return exactScore;
        }
        // A prefix in either direction scores 10 above a plain substring hit, so the query
        // "tower_big" still scores against the token "tower".
        if (n.startsWith(q) || q.startsWith(n)) {
            return containsScore + 10;
        }
        if (n.contains(q)) {
            return containsScore;
        }
        String compact = n.replace("_", "").replace("-", "").replace(" ", "");
        String qCompact = q.replace("_", "").replace("-", "").replace(" ", "");
        // This tier ignores '_', '-' and spaces on both sides. The query "old tow" against
        // "Old_Tower" misses the earlier tiers, but "oldtower" contains "oldtow", giving the
        // partial score minus 5.
        if (compact.contains(qCompact) && qCompact.length() >= 3) {
            return containsScore - 5;
        }
        return 0;
    }

    @Nonnull
    private static String prefabSlug(@Nonnull String key) {
        String s = PrefabResolver.sanitize(key);
        int slash = s.lastIndexOf('/');
        // Only the last '/' segment of the sanitized key is kept.
        return slash >= 0 ? s.substring(slash + 1) : s;
    }

    @Nonnull
    private static String normalize(@Nullable String s) {
        if (s == null) {
            return "";
        }
        return s.trim().toLowerCase(Locale.ROOT);
    }
}
