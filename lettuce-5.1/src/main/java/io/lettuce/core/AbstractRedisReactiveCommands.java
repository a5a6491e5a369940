package io.lettuce.core;

import io.lettuce.core.protocol.RedisCommand;

import java.util.function.Supplier;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public abstract class AbstractRedisReactiveCommands<K, V> {
	
	/**
     * Creates a Mono using the given supplier function for the actual execution. Prepares the output and triggers dispatching of
     * the command.
     *
     * @param supplier must not be {@literal null}.
     * @param <T>
     * @return the Mono producing the result.
     */
    public <T> Mono<T> createMono(Supplier<RedisCommand<K, V, T>> supplier) {

    	// The context is read on the calling thread before the publisher is built.
    	TraceContext ctx = TraceContextManager.getLocalContext();
    	Mono mono = OriginMethod.call();    	
    	try {
    		if(ctx != null) {
                // Stores the context in the Reactor subscriber context under "WTP-TXID".
                // RedisPublisher and RedisSubscription look it up there when the subscribing
                // thread has no context attached.
                return mono.subscriberContext(Context.of("WTP-TXID", ctx));
            } else {
            	return mono;
            }
    	} catch(Throwable e) {
        	WeaveConf.logLettuceException(e);
        }    	
    	
    	// Reached only when subscriberContext throws. The unchanged mono is returned so the
    	// command still runs.
    	return mono; 
    }

    /**
     * Creates a Flux using the given supplier function for the actual execution. Prepares the output and triggers dispatching of
     * the command.
     *
     * @param supplier must not be {@literal null}.
     * @param <T>
     * @return the Flux producing the result.
     */
    protected <T> Flux<T> createDissolvingFlux(Supplier<RedisCommand<K, V, T>> supplier) {
    	TraceContext ctx = TraceContextManager.getLocalContext();
    	Flux flux = OriginMethod.call();
        try {
        	if(ctx != null) {
                // Uses the same key and the same fallback as createMono.
                return flux.subscriberContext(Context.of("WTP-TXID", ctx));
            } else {
            	return flux;
            }
        } catch(Throwable e) {
        	WeaveConf.logLettuceException(e);
        }

        return flux;
    }
}
