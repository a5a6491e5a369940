/*
 * Instruments command dispatch on a Redis connection. Each completable command gets an SQL-style
 * profile step pushed onto the trace, plus a callback that finishes the step. If the dispatching
 * thread has no context, the last open context seen on this connection is attached for the
 * original dispatch and detached afterwards. While no endpoint is known, a CLUSTER NODES reply is
 * parsed to learn one, so that later commands can be traced.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import java.util.function.BiConsumer;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
public class StatefulRedisConnectionImpl<K, V> {
	
	/**
	 * Shared by every thread using this connection. Each traced dispatch overwrites it, and it is
	 * cleared once found closed.
	 */
	public TraceContext wCtx;
	/**
	 * Either this field or weaveClusterNode must be non-null for commands to be traced;
	 * attachNodeDetection can fill this one from a CLUSTER NODES reply.
	 */
	public RedisURI weaveRedisURI;
	public RedisClusterNode weaveClusterNode;
	public LocalContext weaveDbcContext;
	public LocalContext weaveMethodContext;
	public String weaveRedisUrl;

    public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
        boolean isCtxAttached = false;
    
    	try {
    		TraceContext ctx = TraceContextManager.getLocalContext();
            //a context attached here has to be detached in finally
            if (ctx == null && wCtx != null) {
                if (!wCtx.closed) {
                    ctx = wCtx;
                    TraceContextManager.attach(ctx);
                    isCtxAttached = true;
                } else {
                    wCtx = null;	//clear closed ctx
                }
            }
	
	    	// Commands are profiled only when there is an open context and a known endpoint;
	    	// otherwise dispatch still proceeds, just untraced.
	    	if(command != null && ctx != null && !ctx.closed 
					&& (weaveRedisURI != null || weaveClusterNode != null)) {
    			//keep lastest ctx
    	    	wCtx = ctx;
    	    	
    	    	// Milliseconds derived from nanoTime. The consumer subtracts this from its own
    	    	// nanoTime reading, so changes to the wall clock don't skew the elapsed time.
    	    	long startMs = System.nanoTime() / 1000000L;
    			SqlStepX sqlStep = null;
	
		        // Other command types get no step, so nothing is pushed without a callback to pop
		        // it.
		        if (command instanceof AsyncCommand) {
		            sqlStep = createAndPushSqlStep(command, ctx);
		            ((AsyncCommand) command).onComplete(new WeaveRedisCommandConsumer<K, V, T>(command, ctx, startMs, sqlStep, this));
		        } else if (command instanceof CompleteableCommand) {
		            sqlStep = createAndPushSqlStep(command, ctx);
		            ((CompleteableCommand) command).onComplete(new WeaveRedisCommandConsumer<K, V, T>(command, ctx, startMs, sqlStep, this));
		        } else if (command instanceof CommandWrapper) {
		            sqlStep = createAndPushSqlStep(command, ctx);
		            ((CommandWrapper) command).onComplete(new WeaveRedisCommandConsumer<K, V, T>(command, ctx, startMs, sqlStep, this));
		        }
	    	}
	    	
	    	//check command for lettuce cluster nodes command
	    	//if node info is null by read node uri from command return value.
	    	if(command.getType() != null 
	    			&& "CLUSTER".equals(command.getType().toString()) 
	    			&& weaveRedisURI == null && weaveClusterNode == null) {
	    		attachNodeDetection(command);
	    	}
    	} catch(Throwable t) {
    		WeaveConf.logLettuceException(t);
    	}
    	
        try {
        	return OriginMethod.call();
        } finally {
            // Only a context attached by this method is detached, so a context the caller already
            // had stays in place.
            if(isCtxAttached) {
                TraceContextManager.detach();
            }
        }        
    }
    
    private <T> SqlStepX createAndPushSqlStep(RedisCommand<?, ?, T> command, TraceContext ctx) {
    	// The command type name, such as GET, becomes the recorded statement text; it is UNKNOWN
    	// when the type is null.
    	String type = "UNKNOWN";
	    if(command.getType() != null) {
	    	type = command.getType().toString();
		}
	    
	    String paramStr = null;
	    // Arguments are captured only when both the global SQL-parameter setting and the Lettuce
	    // flag are on. A failed extraction leaves paramStr null, so no parameters are attached.
	    if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled &&
	    		command.getArgs() != null) {
	    	try {
	    		paramStr = command.getArgs().extractAllParams();
	    	} catch(Throwable t) {
                WeaveConf.logLettuceException(t);
            }
	    }
	    
		SqlStepX sqlStep = new SqlStepX();
        // Hashing the type gives every command of one type, such as all SETs, a single statement
        // entry.
        sqlStep.hash = HashUtil.hash(type);
        DataTextAgent.SQL.add(sqlStep.hash, type);
        sqlStep.xtype = 48;

        if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(paramStr)) {
			//print redis arg values via param bind
			BYTE crc = new BYTE();
			sqlStep.p2 = TraceSQL.toParamBytes(paramStr, crc);
			sqlStep.pcrc = crc.value;
	    }
        
        // Pushed here and popped by WeaveRedisCommandConsumer when the command completes.
        sqlStep.start_time = ctx.getElapsedTime();
		ctx.profile.push(sqlStep);

        return sqlStep;
    }
    
    private <T> void attachNodeDetection(RedisCommand<K, V, T> command) {
		if(command instanceof AsyncCommand) {
			((AsyncCommand) command).onComplete(
				    (BiConsumer<Object, Throwable>) (o, t) -> {
				        if (o != null && command.getArgs() != null) {
				            try {
								if ("NODES".equals(command.getArgs().extractAllParams())) {
									String nodeInfo = o.toString();
									if (nodeInfo.contains("myself")) {
										// parse node info
										String[] nodes = nodeInfo.split("\n");
										for (String node : nodes) {
											if (node.contains("myself")) {
												// resolve ip and port
												String[] nodeDetails = node.split(" ");
												if (nodeDetails.length > 1) {
													String[] ipAndPort = nodeDetails[1].split("@")[0].split(":");
													if (ipAndPort.length == 2) {
														String ip = ipAndPort[0];
														String port = ipAndPort[1];
														weaveRedisURI = RedisURI.create("redis://" + ip + ":" + port);
													}
												}
												break;
											}
										}
									}
								}
							} catch (Throwable ignore) { }
			
			            }
			        }
			    );
		}
	}

}
