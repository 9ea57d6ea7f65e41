/*
 * Stand-in for the OpenQuests mod (found by StructureV2 as plugin MartelStudios:OpenQuests): while
 * set up it installs the OpenQuestsServices that hold the players' quest states.
 */
package com.martelstudios.openquests;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.martelstudios.openquests.core.OpenQuestsServices;

import javax.annotation.Nonnull;

/** The OpenQuests plugin. */
public final class OpenQuestsPlugin extends JavaPlugin {

    public OpenQuestsPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        OpenQuestsServices.install(new OpenQuestsServices());
    }

    @Override
    protected void shutdown() {
        OpenQuestsServices.install(null);
    }
}
