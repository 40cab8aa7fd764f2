/*
 * Immutable agent flag set; both presets keep app discovery off, defaultIntertoolAgent enabling
 * verbose and debug, quiet enabling nothing.
 */
package com.quavezo.intertool.spi;

public record AgentOptions(boolean verbose, boolean debug, boolean appDiscoveryEnable) {

    public static AgentOptions defaultIntertoolAgent() {
        return new AgentOptions(true, true, false);
    }

    public static AgentOptions quiet() {
        return new AgentOptions(false, false, false);
    }
}
