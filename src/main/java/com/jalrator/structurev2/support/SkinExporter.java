/*
 * Builds a JSON character model from a player's validated skin, looking up each cosmetic slot in
 * the cosmetics registry. It also writes that model to disk, but only inside a fixed set of
 * folders. buildModel resolves the body first, then each other part through resolve, skinToned or
 * haircutFor, and drops parts that end up without a model. resolveTarget checks the path as
 * written against allowedRoots, and write checks again after creating the folder and following
 * symlinks. write therefore expects a path that came from resolveTarget or defaultTarget.
 * ExportException records whether a failure was caused by the skin or by its surroundings.
 */
package com.jalrator.structurev2.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.cosmetics.CosmeticRegistry;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinGradientSet;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinPart;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinPartTexture;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.jalrator.structurev2.persist.AtomicJsonFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns a player's {@link PlayerSkin} into a
 * {@code {Parent, Model, DefaultAttachments}} JSON model.
 */
public final class SkinExporter {

    /** Subdirectory under the plugin data folder where exports are written by default. */
    public static final String EXPORT_DIR = "avatar_exports";

    /** Fallback body model when the characteristic's registry entry has none. */
    private static final String FALLBACK_BODY_MODEL = "Characters/Player.blockymodel";

    /**
     * Sets the file-name timestamp to one-second resolution; Locale.ROOT keeps the digits the same
     * on every server locale.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    /** Why an export did not happen. */
    public static final class ExportException extends Exception {

        /**
         * Set to true only when validateSkin rejects the skin; lookups that fail after validation
         * pass false.
         */
        private final boolean invalidSkin;

        ExportException(@Nonnull String message, boolean invalidSkin) {
            super(message);
            this.invalidSkin = invalidSkin;
        }

        /** True when the skin itself is bad (as opposed to an environment failure). */
        public boolean isInvalidSkin() {
            return invalidSkin;
        }
    }

    /** Thrown when a user-supplied output path is unusable or escapes the allowed folders. */
    public static final class UnsafePathException extends Exception {

        UnsafePathException(@Nonnull String message) {
            super(message);
        }
    }

    private SkinExporter() {
    }

    /**
     * Builds the export payload for {@code skin}.
     *
     * @throws ExportException if the skin is invalid or any referenced asset id
     *                         no longer resolves against the registry
     */
    @Nonnull
    public static JsonObject buildModel(@Nonnull PlayerSkin skin) throws ExportException {
        CosmeticsModule cosmetics = CosmeticsModule.get();
        // A missing module or registry is an environment failure, so it is not reported as an
        // invalid skin.
        if (cosmetics == null || cosmetics.getRegistry() == null) {
            throw new ExportException("cosmetics module not loaded", false);
        }

        try {
            cosmetics.validateSkin(skin);
        } catch (CosmeticsModule.InvalidSkinException e) {
            // Passes on the validator's message, or "invalid" when it has none.
            throw new ExportException(e.getMessage() != null ? e.getMessage() : "invalid", true);
        }

        CosmeticRegistry reg = cosmetics.getRegistry();

        // The body is resolved first: other parts tint against its gradient (e.g. face).
        Attachment body = resolve(reg, reg.getBodyCharacteristics(), skin.bodyCharacteristic, "body");
        // The body is required because the root model and the skin-toned parts depend on it; other
        // blank slots are simply left out.
        if (body == null) {
            throw new ExportException("body characteristic " + skin.bodyCharacteristic, false);
        }

        JsonObject root = new JsonObject();
        root.addProperty("Parent", "Player");
        root.addProperty("Model", body.model != null ? body.model : FALLBACK_BODY_MODEL);
        // The root object carries the body's texture and gradient directly, not as an attachment.
        body.writeLook(root);

        // The order of the add calls below is the order of entries in DefaultAttachments.
        List<Attachment> parts = new ArrayList<>();
        add(parts, resolve(reg, reg.getUnderwear(), skin.underwear, "underwear"));
        // Face, ears and mouth take their gradient from the body.
        add(parts, skinToned(reg.getFaces(), skin.face, body));
        add(parts, skinToned(reg.getEars(), skin.ears, body));
        add(parts, skinToned(reg.getMouths(), skin.mouth, body));
        add(parts, resolve(reg, reg.getEyes(), skin.eyes, "eyes"));
        add(parts, resolve(reg, reg.getEyebrows(), skin.eyebrows, "eyebrows"));
        // A fully-covering head accessory replaces the haircut; a half-covering one
        // swaps in the generic haircut matching the wearer's hair type.
        add(parts, resolve(reg, reg.getHaircuts(),
                haircutFor(reg, skin.haircut, skin.headAccessory), "haircut"));
        add(parts, resolve(reg, reg.getFacialHairs(), skin.facialHair, "facial hair"));
        add(parts, resolve(reg, reg.getPants(), skin.pants, "pants"));
        add(parts, resolve(reg, reg.getOverpants(), skin.overpants, "overpants"));
        add(parts, resolve(reg, reg.getUndertops(), skin.undertop, "undertop"));
        add(parts, resolve(reg, reg.getOvertops(), skin.overtop, "overtop"));
        add(parts, resolve(reg, reg.getShoes(), skin.shoes, "shoes"));
        add(parts, resolve(reg, reg.getGloves(), skin.gloves, "gloves"));
        // The head accessory is still added even when it has hidden or replaced the haircut.
        add(parts, resolve(reg, reg.getHeadAccessories(), skin.headAccessory, "head accessory"));
        add(parts, resolve(reg, reg.getFaceAccessories(), skin.faceAccessory, "face accessory"));
        add(parts, resolve(reg, reg.getEarAccessories(), skin.earAccessory, "ear accessory"));
        add(parts, resolve(reg, reg.getSkinFeatures(), skin.skinFeature, "skin feature"));
        add(parts, resolve(reg, reg.getCapes(), skin.cape, "cape"));

        JsonArray attachments = new JsonArray();
        for (Attachment a : parts) {
            JsonObject o = new JsonObject();
            // add has already guaranteed a non-blank model for every entry here.
            o.addProperty("Model", a.model);
            a.writeLook(o);
            attachments.add(o);
        }
        root.add("DefaultAttachments", attachments);
        return root;
    }

    /** Default export target: {@code <dataDir>/avatar_exports/<player>_<timestamp>.json}. */
    @Nonnull
    public static Path defaultTarget(@Nonnull Path dataDir, @Nonnull String playerName) {
        // Replaces each character outside letters, digits, underscore, dot and hyphen with one
        // underscore, so "Ab c/1" becomes "Ab_c_1".
        String safe = playerName.replaceAll("[^A-Za-z0-9_.-]", "_");
        return dataDir.resolve(EXPORT_DIR)
                .resolve(safe + "_" + LocalDateTime.now().format(STAMP) + ".json")
                .toAbsolutePath().normalize();
    }

    /**
     * Resolves a user-supplied target. Relative paths resolve against {@code dataDir};
     * a folder target gets the default file name. The result must be a {@code .json} file
     * inside the allowed root folders (see {@link #allowedRoots}) so the command cannot be
     * used to write arbitrary files anywhere on disk.
     *
     * @param pluginJar the plugin's own jar/folder, whose parent folder is also allowed
     *                  (may be {@code null})
     * @throws UnsafePathException if the path is invalid, not {@code .json}, or escapes
     *                             the allowed folders
     */
    @Nonnull
    public static Path resolveTarget(@Nonnull Path dataDir, @Nullable Path pluginJar,
                                     @Nonnull String raw, @Nonnull String playerName)
            throws UnsafePathException {
        String trimmed = raw.trim();
        Path given;
        try {
            // Path.of rejects strings the file system cannot represent; that error is rethrown as
            // UnsafePathException.
            given = Path.of(trimmed);
        } catch (InvalidPathException e) {
            throw new UnsafePathException("invalid path: " + e.getMessage());
        }

        // Relative input is resolved against dataDir, and normalize removes ".." segments before
        // the containment check. For example, "../x.json" resolves to a file beside dataDir, and
        // it must still pass the containment check below.
        Path target = (given.isAbsolute() ? given : dataDir.resolve(given)).toAbsolutePath().normalize();

        // A trailing separator or an existing directory means "write into this folder".
        if (trimmed.endsWith("/") || trimmed.endsWith("\\") || Files.isDirectory(target)) {
            // Only the file name of the default target is taken and placed in the chosen folder.
            target = target.resolve(defaultTarget(dataDir, playerName).getFileName());
        }

        // The extension test ignores case, so ".JSON" is accepted.
        if (!target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            throw new UnsafePathException("only .json files can be written");
        }

        // Containment is strict, so the target cannot be an allowed root itself; it must lie below
        // one.
        if (!isInside(target, allowedRoots(dataDir, pluginJar))) {
            throw new UnsafePathException("only the plugin data folder or the server mods folder is allowed");
        }
        return target;
    }

    /**
     * Writes {@code model} to {@code target}, creating the parent directory as needed.
     */
    public static void write(@Nonnull Path target, @Nonnull JsonObject model,
                             @Nonnull Path dataDir, @Nullable Path pluginJar)
            throws IOException, UnsafePathException {
        Path parent = target.getParent();
        // Reached only when the target has no parent, such as a bare file-system root.
        if (parent == null) {
            throw new UnsafePathException("no parent folder");
        }
        // The folder must exist before toRealPath can resolve it for the second check.
        Files.createDirectories(parent);

        // Once the directory exists, resolve symlinks and re-verify containment: a
        // symlinked parent must not redirect the write outside the allowed folders.
        Path realParent = parent.toRealPath();
        // The resolved parent plus the file name is compared against roots that also include their
        // resolved forms, so a symlinked folder that leads elsewhere fails here.
        if (!isInside(realParent.resolve(target.getFileName()), allowedRoots(dataDir, pluginJar))) {
            throw new UnsafePathException("target folder resolves outside the allowed folders");
        }

        AtomicJsonFile.write(target, AtomicJsonFile.toPrettyJson(model));
    }

    /**
     * Folders an export target is confined to: this plugin's data folder, the server
     * mods folder ({@link PluginManager#MODS_PATH}) and the folder holding the plugin jar.
     * Returns both the absolute (normalized) and, when the folder exists, the
     * symlink-resolved form so comparisons hold on symlinked paths.
     */
    @Nonnull
    private static List<Path> allowedRoots(@Nonnull Path dataDir, @Nullable Path pluginJar) {
        List<Path> roots = new ArrayList<>();
        // Candidate roots are the data folder, the server mods folder and, when known, the folder
        // that contains the plugin jar.
        roots.add(dataDir.toAbsolutePath().normalize());
        roots.add(PluginManager.MODS_PATH.toAbsolutePath().normalize());
        // A plugin path with no parent adds no third root.
        if (pluginJar != null && pluginJar.toAbsolutePath().getParent() != null) {
            roots.add(pluginJar.toAbsolutePath().getParent().normalize());
        }

        List<Path> out = new ArrayList<>();
        for (Path root : roots) {
            out.add(root);
            try {
                // Only existing roots can be resolved; roots that are missing or cannot be
                // resolved keep just their absolute form.
                if (Files.exists(root)) {
                    out.add(root.toRealPath());
                }
            } catch (IOException ignored) {
                // Unresolvable root: keep the absolute form only.
            }
        }
        return out;
    }

    /** True when {@code path} is strictly beneath one of {@code roots}. */
    private static boolean isInside(@Nonnull Path path, @Nonnull List<Path> roots) {
        for (Path root : roots) {
            // Path.startsWith compares whole name elements, so "/data/exportsX" is not inside
            // "/data/exports".
            if (path.startsWith(root) && !path.equals(root)) {
                return true;
            }
        }
        return false;
    }

    /** A resolved character-part attachment: model plus its optional look fields. */
    private record Attachment(@Nullable String model, @Nullable String texture,
                              @Nullable String gradientSet, @Nullable String gradientId) {

        /** Emits the look fields the resolver determined; an absent field stays absent. */
        void writeLook(@Nonnull JsonObject o) {
            if (texture != null) {
                o.addProperty("Texture", texture);
            }
            // The gradient fields are written only as a pair. For example, a greyscale fallback
            // with a gradient set but no colour id writes just Texture.
            if (gradientSet != null && gradientId != null) {
                o.addProperty("GradientSet", gradientSet);
                o.addProperty("GradientId", gradientId);
            }
        }
    }

    private static void add(@Nonnull List<Attachment> out, @Nullable Attachment attachment) {
        // A part with no model or a blank model is dropped without any error.
        if (attachment != null && attachment.model != null && !attachment.model.isBlank()) {
            out.add(attachment);
        }
    }

    /**
     * Resolves a registry part id to its model and look: variant selection first, then
     * the token colour (a flat region texture, else a gradient position), then the
     * greyscale default, then any remaining texture region as a last resort.
     *
     * @return the attachment, or {@code null} when {@code id} is null or blank
     * @throws ExportException when a concrete id, variant or texture no longer resolves
     */
    @Nullable
    private static Attachment resolve(@Nonnull CosmeticRegistry reg,
                                      @Nonnull Map<String, PlayerSkinPart> map,
                                      @Nullable String id, @Nonnull String what)
            throws ExportException {
        if (id == null || id.isBlank()) {
            return null;
        }

        // "<partId>[.<colorId>[.<variantId>]]".
        String[] tokens = id.split("\\.", -1);
        PlayerSkinPart part = map.get(tokens[0]);
        if (part == null) {
            // An id that is set but unknown to the registry aborts the export instead of being
            // skipped.
            throw new ExportException(what + " " + id, false);
        }
        String colorId = tokens.length > 1 && !tokens[1].isEmpty() ? tokens[1] : null;
        String variantId = tokens.length > 2 && !tokens[2].isEmpty() ? tokens[2] : null;

        String model = part.getModel();
        String fallbackTexture = part.getGreyscaleTexture();
        Map<String, PlayerSkinPartTexture> textures = part.getTextures();
        // When a part has variants, one must be chosen: a missing or unknown variant token throws.
        // The chosen variant's model and textures replace the part's, and its greyscale texture
        // replaces the part's only when it is set.
        if (part.getVariants() != null) {
            PlayerSkinPart.Variant variant = part.getVariants().get(variantId);
            if (variant == null) {
                throw new ExportException(what + " variant " + id, false);
            }
            model = variant.getModel();
            fallbackTexture = variant.getGreyscaleTexture() != null
                    ? variant.getGreyscaleTexture() : fallbackTexture;
            textures = variant.getTextures();
        }

        // A colour token is first matched as a named texture region, which gives a flat texture
        // with no gradient.
        if (colorId != null && textures != null && textures.containsKey(colorId)) {
            return new Attachment(model, textures.get(colorId).getTexture(), null, null);
        }

        // Colour is a gradient position: texture stays greyscale, the gradient tints it.
        String gradientSet = part.getGradientSet();
        // Otherwise the colour token is tried as a gradient id inside the part's own gradient set.
        if (colorId != null && gradientSet != null) {
            PlayerSkinGradientSet gradients = reg.getGradientSets().get(gradientSet);
            if (gradients != null && gradients.getGradients().containsKey(colorId)) {
                return new Attachment(model, fallbackTexture, gradientSet, colorId);
            }
        }

        // No (or unmatched) colour: prefer the greyscale default, untinted since no gradient of
        // the set matched, else the first available texture region.
        if (fallbackTexture != null) {
            return new Attachment(model, fallbackTexture, null, null);
        }
        if (textures != null && !textures.isEmpty()) {
            // Takes the first texture region in the map's iteration order.
            return new Attachment(model, textures.values().iterator().next().getTexture(), null, null);
        }
        // Throws when the part has no texture of any kind.
        throw new ExportException(what + " texture " + id, false);
    }

    /**
     * Face/ears/mouth: model and texture come from the part itself (greyscale, else the
     * first texture region), while the gradient set and gradient id are copied from the body.
     */
    @Nullable
    private static Attachment skinToned(@Nonnull Map<String, PlayerSkinPart> map,
                                        @Nullable String id, @Nonnull Attachment body) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Only the part-id token is used, and any colour or variant is ignored. Unlike resolve, an
        // unknown part returns null and is dropped instead of throwing.
        PlayerSkinPart part = map.get(id.split("\\.", -1)[0]);
        if (part == null) {
            return null;
        }
        String texture = part.getGreyscaleTexture();
        // Uses the first texture region in iteration order when the part has no greyscale texture.
        if (texture == null && part.getTextures() != null && !part.getTextures().isEmpty()) {
            texture = part.getTextures().values().iterator().next().getTexture();
        }
        // When the body has no gradient, these fields are null and writeLook emits no gradient.
        return new Attachment(part.getModel(), texture, body.gradientSet, body.gradientId);
    }

    /**
     * Adjusts the haircut for the equipped head accessory: fully-covering hides the
     * haircut, half-covering swaps it for the generic haircut matching the wearer's
     * hair type.
     */
    @Nullable
    private static String haircutFor(@Nonnull CosmeticRegistry reg, @Nullable String haircut,
                                     @Nullable String headAccessory) {
        // With no haircut or no head accessory, the haircut is returned as given.
        if (haircut == null || headAccessory == null) {
            return haircut;
        }
        String headAccessoryId = headAccessory.split("\\.", -1)[0];
        PlayerSkinPart accessoryPart = reg.getHeadAccessories().get(headAccessoryId);
        // An accessory id missing from the registry leaves the haircut unchanged.
        if (accessoryPart == null) {
            return haircut;
        }
        // Only the part id and the colour token are used later, so any variant token is dropped.
        String[] colorVariant = haircut.split("\\.", -1);
        return switch (accessoryPart.getHeadAccessoryType()) {
            case FullyCovering -> null;
            case HalfCovering -> {
                PlayerSkinPart haircutPart = reg.getHaircuts().get(colorVariant[0]);
                if (haircutPart != null && haircutPart.doesRequireGenericHaircut()) {
                    // The generic haircut key is "Generic" followed by the hair type; for a hair
                    // type of X the key is "GenericX".
                    PlayerSkinPart genericHaircut = reg.getHaircuts().get("Generic" + haircutPart.getHairType());
                    if (genericHaircut != null) {
                        // The colour is kept and the variant is dropped. For example,
                        // "Braid.Red.V2" becomes the generic id followed by ".Red".
                        yield genericHaircut.getId() + (colorVariant.length > 1 ? "." + colorVariant[1] : "");
                    }
                }
                // When no generic haircut is required or none is registered, the original haircut
                // stays.
                yield haircut;
            }
            // Any other accessory type leaves the haircut unchanged.
            default -> haircut;
        };
    }
}
