/*
 * Wraps the cluster provider's connection lookups so each returned connection learns which cluster
 * node owns the requested slot. Both getters run the original lookup first, look up the node for
 * the slot in the partitions, and hand the future to WeaveRedisCluster to tag the connection when
 * it completes. If partitions is null or any step throws, the original future is returned
 * unchanged.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
class PooledClusterConnectionProvider<K, V> {

	/**
	 * Read as set by the provider; null before the topology is loaded.
	 */
	private Partitions partitions;

	private CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnection(int slot) {
		CompletableFuture<StatefulRedisConnection<K, V>> conn = OriginMethod.call();
		try {

			// Without a partition table there is no node to attach, so the untagged future is
			// returned.
			if (partitions == null) {
				return conn;
			}
			RedisClusterNode partition = partitions.getPartitionBySlot(slot);
			// A fresh stateless helper is created per call; nothing is cached between lookups.
			WeaveRedisCluster<K, V> redisCluster = new WeaveRedisCluster();

			return redisCluster.getWriteConnectionWrapper(conn,
				slot,
				partition);
		}
		catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		// Reached only after an exception, so callers always get a usable future.
		return conn;
	}

	private CompletableFuture<StatefulRedisConnection<K, V>> getReadConnection(int slot) {
		CompletableFuture<StatefulRedisConnection<K, V>> conn = OriginMethod.call();
		try {

			if (partitions == null) {
				return conn;
			}
			RedisClusterNode partition = partitions.getPartitionBySlot(slot);
			WeaveRedisCluster<K, V> redisCluster = new WeaveRedisCluster();
			return redisCluster.getReadConnectionWrapper(conn,
				slot,
				partition);
		}
		catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return conn;
	}

}
