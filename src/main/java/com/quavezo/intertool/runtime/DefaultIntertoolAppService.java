/*
 * Gives access to the current config and starts the proxy loops. Each run method first loads the
 * AID registry from the repository into the shared context. It then builds a fresh
 * ReaderCommandProcessor, time provider and sleeper. Finally it runs AgentProxyLoop or, for the v2
 * transport, AgentProxyLoopV2 on the calling thread until the loop returns.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.ConfigRepository;
import com.quavezo.intertool.spi.DefaultSleeper;
import com.quavezo.intertool.spi.DefaultTimeProvider;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.TimeProvider;
import com.quavezo.intertool.spi.model.AppConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class DefaultIntertoolAppService implements AppService {
    private final AtomicReference<AppConfig> config;
    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final ConfigRepository configRepository;
    private final AgentOptions options;
    private final Consumer<AppService.LoopCallbacks> readerRefresh;

    public DefaultIntertoolAppService(AtomicReference<AppConfig> config,
                                      AgentRuntimeContext ctx,
                                      CalypsoOperations calypso,
                                      GatewayClient gateway,
                                      ConfigRepository configRepository,
                                      AgentOptions options,
                                      Consumer<AppService.LoopCallbacks> readerRefresh) {
        this.config = config;
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.configRepository = configRepository;
        this.options = options;
        this.readerRefresh = readerRefresh;
    }

    @Override
    public AppConfig currentConfig() {
        return config.get();
    }

    @Override
    public void updateConfig(AppConfig newConfig) {
        config.set(newConfig);
    }

    @Override
    public void runProxyLoop(AtomicBoolean stopFlag, AppService.LoopCallbacks callbacks) throws Exception {
        List<String> aids = configRepository.loadAidRegistry();
        ctx.aidRegistryLines = aids;
        ctx.trace("runProxyLoop: ctx.aidRegistryLines assigned, size=" + aids.size());
        // Traces at most the first 8 non-empty lines not starting with '#', while effectiveCount
        // counts all of them; e.g. 11 such lines trace 8 and report 11. The logged index is the
        // raw position in the list, skipped lines included.
        int effectiveCount = 0;
        for (int i = 0; i < aids.size(); i++) {
            String line = aids.get(i);
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            effectiveCount++;
            if (effectiveCount > 8) {
                continue;
            }
            // Lines longer than 96 characters are cut to 96 plus "..." in the trace only; the
            // stored registry is unchanged.
            if (trimmed.length() > 96) {
                trimmed = trimmed.substring(0, 96) + "...";
            }
            ctx.trace("  aidRegistry line[" + i + "]: " + trimmed);
        }
        ctx.trace("runProxyLoop: aid registry effective lines (non-empty, not #) = " + effectiveCount);
        ReaderCommandProcessor processor = new ReaderCommandProcessor(ctx, calypso, gateway, options);
        TimeProvider time = new DefaultTimeProvider();
        Sleeper sleeper = new DefaultSleeper();
        // Every call builds new collaborators, so nothing carries over between runs except what
        // the context holds.
        AgentProxyLoop loop = new AgentProxyLoop(ctx, calypso, gateway, processor, time, sleeper, readerRefresh);
        loop.run(stopFlag, callbacks);
    }

    /** Loop do gateway v2 com a API padrão. */
    public void runProxyLoopV2(AtomicBoolean stopFlag,
                               AppService.LoopCallbacks callbacks,
                               String sessionId,
                               String agentVersion) throws Exception {
        runProxyLoopV2(stopFlag, callbacks, sessionId, agentVersion, new V2GatewayApi());
    }

    /** Variante que permite injetar a API v2 no loop; nulo usa a API padrão. */
    public void runProxyLoopV2(AtomicBoolean stopFlag,
                               AppService.LoopCallbacks callbacks,
                               String sessionId,
                               String agentVersion,
                               V2GatewayApi v2Api) throws Exception {
        // Loads the registry the same way as runProxyLoop but without the per-line trace.
        List<String> aids = configRepository.loadAidRegistry();
        ctx.aidRegistryLines = aids;
        ctx.trace("runProxyLoopV2: ctx.aidRegistryLines assigned, size=" + aids.size());
        ReaderCommandProcessor processor = new ReaderCommandProcessor(ctx, calypso, gateway, options);
        TimeProvider time = new DefaultTimeProvider();
        Sleeper sleeper = new DefaultSleeper();
        AgentProxyLoopV2 loop = new AgentProxyLoopV2(ctx, calypso, gateway, processor, time, sleeper, readerRefresh, v2Api == null ? new V2GatewayApi() : v2Api, sessionId, agentVersion);
        loop.run(stopFlag, callbacks);
    }
}
