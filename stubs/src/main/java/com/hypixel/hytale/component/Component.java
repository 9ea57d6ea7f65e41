/*
 * Stand-in for the Hytale server's Component interface: a piece of data attached to an entity of
 * a Store (or held by a detached Holder). Here it only promises a copy for Holder.clone().
 */
package com.hypixel.hytale.component;

import javax.annotation.Nullable;

/** A component of entities of the ECS store type {@code ECS_TYPE}. */
public interface Component<ECS_TYPE> {

    /** A copy of this component (used when a Holder is cloned); null when it cannot be copied. */
    @Nullable
    Component<ECS_TYPE> clone();
}
