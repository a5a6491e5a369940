/*
 * Finishes the profile step of one Redis command when its future completes, on whichever thread
 * delivers the result. It computes elapsed time from the start captured at dispatch and labels the
 * step with a connection string. It records any error, feeds the meter and statistics collectors,
 * adds to the trace totals and pops the step. All of this runs inside a catch-all, so a failure
 * here is logged and never reaches the command's completion chain.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.RedisCommand;

import java.util.function.BiConsumer;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;

public class WeaveRedisCommandConsumer<K, V, T> implements BiConsumer<T, Throwable> {

    private final RedisCommand<K, V, ?> command;
    private final TraceContext ctx;
    private final long startTime;
	private final SqlStepX sqlStep;
	/**
	 * Either a StatefulRedisConnectionImpl, which is read for its endpoint, or a String used
	 * as-is; anything else is labeled unknown.
	 */
	private final Object connection;

    public WeaveRedisCommandConsumer(RedisCommand<K, V, ?> command, TraceContext ctx, long startTime, SqlStepX sqlStep, Object connection) {
        this.command = command;
        this.ctx = ctx;
        this.startTime = startTime;
		this.sqlStep = sqlStep;
		this.connection = connection;
    }

    @Override
    public void accept(T t, Throwable throwable) {
        try {
            // For example, a start of 5000 ms and a completion at 5012 ms give 12.
            int elapsed = (int) ((System.nanoTime() / 1000000L) - startTime);
            String dbStr = buildDbString();

			// A null step means nothing was pushed, so no statistics or pop are attempted.
			if (sqlStep != null && ctx != null) {
		        int dbc = HashUtil.hash(dbStr);
		        DataTextAgent.dbc(dbc, dbStr);

                sqlStep.dbc = dbc;
                sqlStep.elapsed = elapsed;

                if (throwable != null) {
                    ErrorArg errorArg = new ErrorArg();
                    errorArg.exception = throwable;
                    errorArg.message = throwable.getMessage();
                    errorArg.setTraceCtx(ctx);
                    errorArg.appendSql(sqlStep.hash);
                    // The step's error becomes whatever addError returns, and the calls below
                    // treat any nonzero value as a failure.
                    sqlStep.error = StatError.getInstance().addError(errorArg);
                    ctx.handleSqlErrorStack(throwable);
                }

                //gather sql meters
                MeterSQL.getInstance().add(sqlStep.dbc, sqlStep.elapsed, sqlStep.error != 0);

                //gather sql time statistics
                StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, sqlStep.dbc, sqlStep.hash, sqlStep.elapsed, sqlStep.error != 0);

                ctx.sql_count++;
                ctx.sql_time += sqlStep.elapsed;
                // Pops the same step that createAndPushSqlStep pushed, closing it in the trace
                // profile.
                ctx.profile.pop(sqlStep);
            }
        } catch (Throwable e) {
            WeaveConf.logLettuceException(e);
        }
    }

    private String buildDbString() {

		if(connection == null) {
			return "redis://unknown";
		}

        if (connection instanceof StatefulRedisConnectionImpl) {
            StatefulRedisConnectionImpl weaveConn = (StatefulRedisConnectionImpl) connection;

			if (weaveConn.weaveClusterNode != null && weaveConn.weaveClusterNode.getUri() != null) {
				//cluster mode return node info
				RedisClusterNode clusterNode = weaveConn.weaveClusterNode;

				//construct string value
				StringBuilder sb = new StringBuilder();
				sb.append("redis://");
				sb.append(clusterNode.getUri().getHost());
				sb.append(":");
				sb.append(clusterNode.getUri().getPort());
				sb.append("/");
				sb.append(clusterNode.getUri().getDatabase());

				if (clusterNode.getFlags() != null && !clusterNode.getFlags().isEmpty()) {
					//append flags value
					sb.append(" (");
					// isFirst places a comma only between flags, never before the first one.
					boolean isFirst = true;
					for(Object f : clusterNode.getFlags()) {
						if (!isFirst) {
							sb.append(",");
						}
						sb.append(f.toString());
						isFirst = false;
					}
					sb.append(")");
				}

				return sb.toString();
			} else if(weaveConn.weaveRedisURI != null){
				RedisURI wRedisURI = weaveConn.weaveRedisURI;
				return "redis://"+ wRedisURI.getHost() 
					+ ":" + wRedisURI.getPort() + "/" + wRedisURI.getDatabase();
			}
		} else if(connection instanceof String) {
			return (String)connection;
		}

		return "redis://unknown";
    }
}
