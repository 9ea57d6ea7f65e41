/*
 * A command builder whose clearing, removing, appending and inserting calls all do nothing. Each
 * returns this instead of calling super, so call chains on the builder keep working while none of
 * those calls reach the base builder.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;

/** UICommandBuilder that keeps values but drops document lifecycle operations. */
final class ValueOnlyCommandBuilder extends UICommandBuilder {
    @Override @Nonnull public UICommandBuilder clear(String s) { return this; }
    @Nonnull public UICommandBuilder remove(String s) { return this; }
    @Override @Nonnull public UICommandBuilder append(String d) { return this; }
    @Override @Nonnull public UICommandBuilder append(String s, String d) { return this; }
    @Nonnull public UICommandBuilder appendInline(String s, String d) { return this; }
    @Nonnull public UICommandBuilder insertBefore(String s, String d) { return this; }
    @Nonnull public UICommandBuilder insertBeforeInline(String s, String d) { return this; }
}
