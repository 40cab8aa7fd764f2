/*
 * SKELETON (to be written): legacy reader_gw.php proxy loop.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.TimeProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class AgentProxyLoop {
    AgentProxyLoop(AgentRuntimeContext ctx, CalypsoOperations calypso, GatewayClient gateway,
                   ReaderCommandProcessor commandProcessor, TimeProvider time, Sleeper sleeper,
                   Consumer<AppService.LoopCallbacks> readerRefresh) {
    }

    void run(AtomicBoolean stopFlag, AppService.LoopCallbacks callbacks) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }
}
