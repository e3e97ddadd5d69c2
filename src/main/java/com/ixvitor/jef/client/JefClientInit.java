package com.ixvitor.jef.client;

import com.ixvitor.jef.Config;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Central place for client-only config wiring.
 */
public final class JefClientInit {
    private JefClientInit() {
    }

    /**
     * Without this registration the client config never loads, so the config event that rebuilds
     * aliases never fires.
     */
    public static void init() {
        // Register client config (client-side only)
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);
    }
}
