/*
 * Shared string constants: the plugin identifier, the LANG key and the admin permission node.
 */
package com.jalrator.structurev2.api;

public final class StructureV2Constants {

    public static final String PLUGIN_ID = "exampleauthor:StructureV2";
    public static final String LANG = "structurev2.structurev2";
    public static final String PERMISSION_ADMIN = "structurev2.admin";

    private StructureV2Constants() {}
}
