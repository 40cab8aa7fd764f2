/*
 * Holds the state shared by the service, the proxy loops and the command processor: the config
 * reference, card snapshot, transport, SAM details, AID registry lines and lock flag. Mutable
 * fields are volatile or atomic, so reads from other threads see the latest value.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CardSnapshot;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.model.AppConfig;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class AgentRuntimeContext {
    public final AtomicReference<AppConfig> config;
    /** Destino opcional das linhas de trace; nulo desativa o trace. */
    public volatile Consumer<String> traceSink;
    public final CardSnapshot card = new CardSnapshot();
    public final SmartcardTransport transport;
    public volatile String samSerialHex = "";
    /** Linhas do registro de AIDs carregadas no início do {@code runProxyLoop}. */
    public volatile List<String> aidRegistryLines = Collections.emptyList();
    /** Versão empacotada do agente. */
    public final int agentVersionPacked;
    /**
     * Read by the proxy loop as the 4 value of the presence flags.
     */
    public volatile boolean samLocked;

    public AgentRuntimeContext(AtomicReference<AppConfig> config, SmartcardTransport transport, int agentVersionPacked) {
        this.config = config;
        this.transport = transport;
        this.agentVersionPacked = agentVersionPacked;
    }

    public void trace(String line) {
        // Read once into a local, so a concurrent change to null between the check and the call
        // cannot cause a NullPointerException.
        Consumer<String> sink = traceSink;
        if (sink != null) {
            sink.accept(line);
        }
    }
}
