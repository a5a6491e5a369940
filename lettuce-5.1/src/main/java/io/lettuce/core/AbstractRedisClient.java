/*
 * Wraps channel initialization so that, when the calling thread has a trace context, a failed
 * connection future reports its throwable to that context's method error stack. The future from
 * OriginMethod.call() is returned unchanged in every case, and errors raised by the tracing code
 * are logged through WeaveConf instead of being thrown.
 */
package io.lettuce.core;

import java.util.function.BiFunction;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class AbstractRedisClient {

	protected  <K, V, T extends RedisChannelHandler<K, V>> ConnectionFuture<T> initializeChannelAsync(ConnectionBuilder connectionBuilder) {

        ConnectionFuture connectionFuture = OriginMethod.call();
        
        try {
        	TraceContext ctx = TraceContextManager.getLocalContext();
            if(connectionFuture != null &&  ctx != null) {
            	// handleAsync returns a new stage that is discarded, and the caller still receives
            	// the original future, so this callback can only observe failures and cannot
            	// change the result.
            	connectionFuture.handleAsync(new BiFunction<Object, Throwable, Object>() {
                    @Override
                    public Object apply(Object o, Throwable throwable) {
                    	try {
                    		if (throwable != null) {
                                ctx.handleMethodErrorStack(throwable);
                            }
                    	} catch(Throwable e) {
                    		WeaveConf.logLettuceException(e);
                    	}
                        return o;
                    }
                });
            }
        } catch(Throwable e) {
        	WeaveConf.logLettuceException(e);
        }

        return connectionFuture;
    }

}
