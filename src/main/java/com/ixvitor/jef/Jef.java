package com.ixvitor.jef;

import com.ixvitor.jef.client.JefClientInit;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("jef")
public class Jef {
    public Jef() {
        // The mod only adds client features; a dedicated server registers nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            JefClientInit.init();
        }
    }
}
