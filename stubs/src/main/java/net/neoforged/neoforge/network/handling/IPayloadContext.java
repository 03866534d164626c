// Stand-in for NeoForge's payload handling context (host not served by any registry).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    /** Runs the work on the client's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
