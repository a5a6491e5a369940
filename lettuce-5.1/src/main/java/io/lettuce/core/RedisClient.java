/*
 * Wraps the standalone asynchronous connect so that, once the future completes, the new connection
 * stores the URI it was opened with, and any connect failure is recorded on the context captured
 * from the calling thread.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;

import java.time.Duration;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class RedisClient {

	private <K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectStandaloneAsync(RedisCodec<K, V> codec,
			RedisURI redisURI, Duration timeout) {
		
		ConnectionFuture connectionFuture = OriginMethod.call();
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if(connectionFuture != null && redisURI != null) {
				// The future returned by whenComplete is discarded, and the caller still gets
				// connectionFuture.
				connectionFuture.whenComplete((c, e) -> {
					try {
						if (c instanceof StatefulRedisConnectionImpl) {
							StatefulRedisConnectionImpl weaveConn = (StatefulRedisConnectionImpl) c;
							// Setting the URI lets dispatch trace commands on this connection,
							// since it skips any connection that has no URI or cluster node.
							weaveConn.weaveRedisURI = redisURI;
						}
						
						if (e != null && ctx != null) {
							ctx.handleMethodErrorStack(e);
						}
					} catch(Throwable t) {
						WeaveConf.logLettuceException(t);
					}
				});
			}
		} catch(Throwable e) {
			WeaveConf.logLettuceException(e);
		}
		return connectionFuture;
	}
}
