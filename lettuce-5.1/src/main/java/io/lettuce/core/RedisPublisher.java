/*
 * Carries a trace context from the thread that builds a reactive Redis publisher to the threads
 * that subscribe and dispatch its command. The publisher captures the caller's context when it is
 * constructed. If there is none, it reads the context from the subscriber's Reactor context under
 * "WTP-TXID", which is where createMono and createDissolvingFlux put it. It attaches that context
 * around the subscribe body. The nested subscription repeats the lookup in subscribe and attaches
 * the stored context around dispatchCommand, so subscribe must run first for dispatch to find a
 * context.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.RedisCommand;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.reactivestreams.Subscriber;

import reactor.core.CoreSubscriber;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
class RedisPublisher<K, V, T> {

    /**
     * This initializer runs during construction, so the field holds the constructing thread's
     * context, or null if that thread had none.
     */
    private TraceContext wCtx = TraceContextManager.getLocalContext();

    public RedisPublisher(RedisCommand<K, V, T> command, StatefulConnection<K, V> connection, boolean dissolve, Executor scheduler) {
    }

    public RedisPublisher(Supplier<RedisCommand<K, V, T>> reactiveCommandSupplier, StatefulConnection<K, V> connection, boolean dissolve, Executor scheduler) {
    }

    public void subscribe(Subscriber<? super T> subscriber) {
        if (wCtx == null && subscriber instanceof CoreSubscriber) {
            try {
                // The subscriber's context is read only when construction found no context;
                // getOrDefault yields null when the key is absent.
                wCtx = (TraceContext) ((CoreSubscriber) subscriber).currentContext().getOrDefault(
                        "WTP-TXID", null
                );
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
        }
        
        if(wCtx != null) {
            TraceContextManager.attach(wCtx);
        }
        try {
        	OriginMethod.call();
        } finally {
            // Pairs with the attach above and runs even when the original call throws.
            if(wCtx != null) {
                TraceContextManager.detach();
            }
        }
    }

    @Weaving
    static class RedisSubscription<T> {

        private Executor executor;

        private TraceContext sCtx;

        void subscribe(Subscriber<? super T> subscriber) {
            try {
                sCtx = TraceContextManager.getLocalContext();

                if (sCtx == null && subscriber instanceof CoreSubscriber) {
                    sCtx = (TraceContext) ((CoreSubscriber) subscriber).currentContext().getOrDefault(
                            "WTP-TXID", null
                    );
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
            
            OriginMethod.call();

        }

        void dispatchCommand() {
            try {
                if (sCtx != null) {
                    Thread currentThread = Thread.currentThread();

                    // The context is re-pointed at the dispatching thread so it reflects where the
                    // command actually runs.
                    if (sCtx.threadId != currentThread.getId()) {
                        sCtx.thread = currentThread;
                        sCtx.threadId = currentThread.getId();
                    }
                    
                    TraceContextManager.attach(sCtx);
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
            try {
            	OriginMethod.call();	
            } finally {
            	if (sCtx != null) {
                    TraceContextManager.detach();
                }
            }            
        }
    }
}
