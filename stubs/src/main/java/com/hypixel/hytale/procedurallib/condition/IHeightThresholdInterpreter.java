/*
 * Stand-in for the Hytale procedural library's height threshold interpreter: what a deep-search
 * prefab pattern hands the chunk generator to find a height between thresholds. The stand-in's
 * patterns never build one (the flat generator has a single surface), so it has no members.
 */
package com.hypixel.hytale.procedurallib.condition;

/** Height thresholds of a deep-search pattern (never built by the stand-in). */
public interface IHeightThresholdInterpreter {
}
