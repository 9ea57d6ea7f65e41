/*
 * Exposes the action name and tab id that LivePage reads from each event.
 */
package com.jalrator.structurev2.ui.core;

import javax.annotation.Nullable;

/**
 * The two fields every admin page event carries.
 */
public interface PageEvent {

    @Nullable
    String action();

    @Nullable
    String tab();
}
