// Stand-in for Minecraft's client Options: only the advanced tooltips switch.
package net.minecraft.client;

public class Options {
    public boolean f_92125_;
}
