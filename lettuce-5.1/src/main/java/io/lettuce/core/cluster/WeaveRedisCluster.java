/*
 * Attaches the cluster node chosen for a slot to the connection a future yields. Both methods
 * register a whenComplete action that writes the node into the connection's weaveClusterNode field
 * and return the resulting future, so the tag is set before any later stage of that future runs. A
 * null future or node returns the input future untouched.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import valvadex.lettuce5_1.WeaveConf;

public class WeaveRedisCluster<K, V> {

	public CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnectionWrapper(
		final CompletableFuture<StatefulRedisConnection<K, V>> conn,
		final int slot,
		final RedisClusterNode redisClusterNode) {

		if (conn == null || redisClusterNode == null) {
			return conn;
		}

		// whenComplete returns a new future with the same result or exception as conn. The action
		// also runs on failure, but then connection is null and the instanceof check skips it.
		return conn.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable throwable) {
				try {
					// Only StatefulRedisConnectionImpl has the field. Other implementations are
					// left untagged without error.
					if (connection instanceof StatefulRedisConnectionImpl) {
						((StatefulRedisConnectionImpl) connection).weaveClusterNode = redisClusterNode;
					}
				}
				catch (Throwable t) {
					WeaveConf.logLettuceException(t);
				}
			}
		});
	}

	/**
	 * Same tagging as the write path. Read and write connections are treated identically here.
	 */
	public CompletableFuture<StatefulRedisConnection<K, V>> getReadConnectionWrapper(
		final CompletableFuture<StatefulRedisConnection<K, V>> conn,
		final int slot,
		final RedisClusterNode redisClusterNode) {

		if (conn == null || redisClusterNode == null) {
			return conn;
		}

		return conn.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable throwable) {
				try {
					if (connection instanceof StatefulRedisConnectionImpl) {
						((StatefulRedisConnectionImpl) connection).weaveClusterNode = redisClusterNode;
					}
				}
				catch (Throwable t) {
					WeaveConf.logLettuceException(t);
				}
			}
		});
	}
}
