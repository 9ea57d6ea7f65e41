/*
 * Carries one decoded event from the admin page. CODEC builds an instance with the no-arg
 * constructor, fills each field through its setter lambda when decoding, and reads it back through
 * the getter lambda when encoding. PageEvent exposes only action() and tab(). Every other field is
 * package-private and read directly by code in the same package. All fields are String or boxed
 * types, so each one stays null until the codec assigns it, and readers must allow for null.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.jalrator.structurev2.ui.core.PageEvent;

import javax.annotation.Nullable;

/**
 * Event payload for the admin page. One field per event data key the page
 * emits.
 */
public final class Sv2AdminPageData implements PageEvent {
	/**
	 * Value of the plain "Action" key, returned by action().
	 */
	String action;
	String index;
	/**
	 * The "Index" and "Id" values are kept as raw strings with no parsing here, so a reader that
	 * needs a number must convert it and handle bad input itself.
	 */
	String id;
	String tab;
	/**
	 * The search, filter, sort and mod values are stored exactly as decoded, with no trimming or
	 * validation in this class.
	 */
	String search;
	String filter;
	String sort;
	String mod;
	/** Handle of the selected structure entry. */
	String structEntry;
	/**
	 * Boolean toggles decode with Codec.BOOLEAN. The fauna, claimMargin, modGap and numeric struct
	 * fields decode with Codec.DOUBLE, so whole-number settings arrive as doubles and must be
	 * rounded or cast by whoever reads them.
	 */
	Boolean worldgen;
	Double fauna;
	Boolean lootr;
	Boolean safety;
	/** "Check for updates" toggle. */
	Boolean updateCheck;
	/** "Notify in chat" toggle. */
	Boolean updateChat;
	/** Claims toggle. */
	Boolean claims;
	/** Claim margin in blocks. */
	Double claimMargin;
	/** Minimum gap between mods in blocks. */
	Double modGap;
	/** Per-entry overrides of the selected structure entry. */
	Boolean structEnabled;
	/**
	 * The numeric overrides are appended with KeyedCodec<> and the type inferred from
	 * Codec.DOUBLE, which matches these Double fields.
	 */
	Double structChance;
	Double structMinBetween;
	Double structMinOther;
	Boolean structIgnoreOther;
	Double structMaxBiome;
	Double structMaxWorld;
	Boolean structTerrain;
	Boolean structSameBiome;
	Boolean structWater;
	Double structSlope;

	/**
	 * "Action", "Index" and "Id" are plain keys; the remaining keys are
	 * page-relative ({@code "@Name"}) element values.
	 */
	public static final BuilderCodec<Sv2AdminPageData> CODEC = BuilderCodec.builder(Sv2AdminPageData.class,
			Sv2AdminPageData::new)
			.append(new KeyedCodec<String>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
			.append(new KeyedCodec<String>("Index", Codec.STRING), (d, v) -> d.index = v, d -> d.index).add()
			.append(new KeyedCodec<String>("Id", Codec.STRING), (d, v) -> d.id = v, d -> d.id).add()
			.append(new KeyedCodec<String>("@Tab", Codec.STRING), (d, v) -> d.tab = v, d -> d.tab).add()
			.append(new KeyedCodec<String>("@Search", Codec.STRING), (d, v) -> d.search = v, d -> d.search)
			.add()
			.append(new KeyedCodec<String>("@Filter", Codec.STRING), (d, v) -> d.filter = v, d -> d.filter)
			.add()
			.append(new KeyedCodec<String>("@Sort", Codec.STRING), (d, v) -> d.sort = v, d -> d.sort).add()
			.append(new KeyedCodec<String>("@Mod", Codec.STRING), (d, v) -> d.mod = v, d -> d.mod).add()
			.append(new KeyedCodec<String>("@StructEntry", Codec.STRING),
					(d, v) -> d.structEntry = v, d -> d.structEntry)
			.add()
			.append(new KeyedCodec<Boolean>("@Worldgen", Codec.BOOLEAN),
					(d, v) -> d.worldgen = v, d -> d.worldgen)
			.add()
			.append(new KeyedCodec<Double>("@Fauna", Codec.DOUBLE), (d, v) -> d.fauna = v, d -> d.fauna).add()
			.append(new KeyedCodec<Boolean>("@Lootr", Codec.BOOLEAN), (d, v) -> d.lootr = v, d -> d.lootr)
			.add()
			.append(new KeyedCodec<Boolean>("@Safety", Codec.BOOLEAN), (d, v) -> d.safety = v, d -> d.safety)
			.add()
			.append(new KeyedCodec<Boolean>("@UpdateCheck", Codec.BOOLEAN),
					(d, v) -> d.updateCheck = v, d -> d.updateCheck)
			.add()
			.append(new KeyedCodec<Boolean>("@UpdateChat", Codec.BOOLEAN),
					(d, v) -> d.updateChat = v, d -> d.updateChat)
			.add()
			.append(new KeyedCodec<Boolean>("@Claims", Codec.BOOLEAN), (d, v) -> d.claims = v, d -> d.claims)
			.add()
			.append(new KeyedCodec<Double>("@ClaimMargin", Codec.DOUBLE),
					(d, v) -> d.claimMargin = v, d -> d.claimMargin)
			.add()
			.append(new KeyedCodec<Double>("@ModGap", Codec.DOUBLE), (d, v) -> d.modGap = v, d -> d.modGap)
			.add()
			// Per-entry overrides of the selected structure entry.
			.append(new KeyedCodec<Boolean>("@StructEnabled", Codec.BOOLEAN),
					(d, v) -> d.structEnabled = v, d -> d.structEnabled)
			.add()
			.append(new KeyedCodec<>("@StructChance", Codec.DOUBLE),
					(d, v) -> d.structChance = v, d -> d.structChance)
			.add()
			.append(new KeyedCodec<>("@StructMinBetween", Codec.DOUBLE),
					(d, v) -> d.structMinBetween = v, d -> d.structMinBetween)
			.add()
			.append(new KeyedCodec<>("@StructMinOther", Codec.DOUBLE),
					(d, v) -> d.structMinOther = v, d -> d.structMinOther)
			.add()
			.append(new KeyedCodec<Boolean>("@StructIgnoreOther", Codec.BOOLEAN),
					(d, v) -> d.structIgnoreOther = v, d -> d.structIgnoreOther)
			.add()
			.append(new KeyedCodec<>("@StructMaxBiome", Codec.DOUBLE),
					(d, v) -> d.structMaxBiome = v, d -> d.structMaxBiome)
			.add()
			.append(new KeyedCodec<>("@StructMaxWorld", Codec.DOUBLE),
					(d, v) -> d.structMaxWorld = v, d -> d.structMaxWorld)
			.add()
			.append(new KeyedCodec<Boolean>("@StructTerrain", Codec.BOOLEAN),
					(d, v) -> d.structTerrain = v, d -> d.structTerrain)
			.add()
			.append(new KeyedCodec<Boolean>("@StructSameBiome", Codec.BOOLEAN),
					(d, v) -> d.structSameBiome = v, d -> d.structSameBiome)
			.add()
			.append(new KeyedCodec<Boolean>("@StructWater", Codec.BOOLEAN),
					(d, v) -> d.structWater = v, d -> d.structWater)
			.add()
			.append(new KeyedCodec<>("@StructSlope", Codec.DOUBLE),
					(d, v) -> d.structSlope = v, d -> d.structSlope)
			.add()
			.build();

	/**
	 * Implements PageEvent and returns null when no "Action" value was decoded.
	 */
	@Override
	public @Nullable String action() {
		return this.action;
	}

	@Override
	public @Nullable String tab() {
		return this.tab;
	}
}
