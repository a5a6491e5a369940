/*
 * Records each Redis cluster command as a profile step in the trace context of the thread that
 * issued it. doWrite stores the caller's context on the command, and getCommandToSend copies it
 * onto a differently wrapped command when the original lookup returns one. writeCommand then reads
 * that context back, pushes a step carrying the command name and, when enabled, its arguments, and
 * attaches a completion consumer. The original behaviour always runs through OriginMethod.call(),
 * and failures in the tracing code are logged so they never stop the write.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.WeaveRedisCommandConsumer;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
@SuppressWarnings({ "rawtypes", "unchecked" })
class ClusterDistributionChannelWriter {

	// Captures the context here, before the original write, because writeCommand may later run on
	// a thread whose local context is not the caller's.
	private <K, V, T> RedisCommand<K, V, T> doWrite(RedisCommand<K, V, T> command) {
		if (command instanceof ClusterCommand) {
			((ClusterCommand) command)._ctx_ = TraceContextManager.getLocalContext();
		}
		return OriginMethod.call();
	}

	// The original lookup may return the same command or a new ClusterCommand around it. Only a
	// new instance lacks the context that doWrite stored, so it is set again in that case.
	private <K, V, T> ClusterCommand<K, V, T> getCommandToSend(RedisCommand<K, V, T> command) {
		ClusterCommand clusterCommand = OriginMethod.call();
		try {
			if (clusterCommand != command) {
				clusterCommand._ctx_ = TraceContextManager.getLocalContext();
			}
		}
		catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return clusterCommand;
	}

	// A command that is not a ClusterCommand, or whose context is null or closed, gets no step. It
	// is still written by the OriginMethod.call() at the end.
	private static <K, V> void writeCommand(RedisCommand<K, V, ?> command,
		final boolean forceWrite,
		StatefulRedisConnection<K, V> connection,
		Throwable throwable) {

		TraceContext ctx = null;
		try {
			if (command instanceof ClusterCommand) {
				ctx = ((ClusterCommand<K, V, ?>) command)._ctx_;
			}

			// Wall-clock milliseconds, from nanoTime divided by 1,000,000, passed to the
			// completion consumer together with the step.
			long startTime = System.nanoTime() / 1_000_000L;
			if (ctx != null && !ctx.closed) {
				try {

					String cmdName = (command != null && command.getType() != null) ?
						command.getType().toString() : "UNKNOWN";

					// 파라미터 추출
					String params = null;
					// Arguments are read only when both the global SQL parameter flag and the
					// Lettuce argument flag are on. An extraction failure leaves params null and
					// the step is still recorded.
					if (ConfTrace.trace_sql_param_enabled &&
						WeaveConf.trace_redis_lettuce_args_enabled &&
						command != null && command.getArgs() != null) {
						try {
							params = command.getArgs().extractAllParams();
						} catch (Throwable e) {
							WeaveConf.logLettuceException(e);
						}
					}

					SqlStepX step = new SqlStepX();
					// The command name is hashed and registered with the hash, so the step holds
					// only the hash.
					step.hash = HashUtil.hash(cmdName);
					DataTextAgent.SQL.add(step.hash, cmdName);
					step.xtype = 48;

					if (ConfTrace.trace_sql_param_enabled &&
						StringUtil.isNotEmpty(params)) {
						BYTE pcrc = new BYTE();
						step.p2 = TraceSQL.toParamBytes(params, pcrc);
						step.pcrc = pcrc.value;
					}
					// The step start is relative to the trace context, unlike the absolute
					// startTime above.
					step.start_time = ctx.getElapsedTime();
					ctx.profile.push(step);

					// The branches are checked in order and only the first matching type gets the
					// consumer. A command of none of these types stays pushed on the profile with
					// no consumer attached.
					if (command instanceof AsyncCommand) {
						((AsyncCommand) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, startTime, step, connection));
					}
					// CompleteableCommand 타입 처리
					else if (command instanceof CompleteableCommand) {
						((CompleteableCommand) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, startTime, step, connection));
					}
					// CommandWrapper 타입 처리 (기타 경우)
					else if (command instanceof CommandWrapper) {
						((CommandWrapper) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, startTime, step, connection));
					}
				} catch (Throwable e) {
					WeaveConf.logLettuceException(e);
				}
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}

		 // Runs last and outside both try blocks, so the command is written even if every tracing
		 // step failed.
		 OriginMethod.call();
	}

}
