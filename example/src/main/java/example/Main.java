package example;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Arrays;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisException;
import io.lettuce.core.api.sync.BaseRedisCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.output.NestedMultiOutput;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandType;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/**
 * The host's part: opens a trace, runs each command on a Lettuce connection, closes the trace and
 * prints the steps it recorded. Arguments: [--cluster] a Redis URI, then commands such as "SET k1 v1".
 */
public class Main {

    public static void main(String[] args) throws InterruptedException {
        boolean cluster = args[0].equals("--cluster");
        String uri = args[cluster ? 1 : 0];
        String[] commands = Arrays.copyOfRange(args, cluster ? 2 : 1, args.length);
        AbstractRedisClient client = cluster ? RedisClusterClient.create(uri) : RedisClient.create(uri);
        TraceContext ctx = new TraceContext();
        TraceContextManager.attach(ctx);
        try {
            BaseRedisCommands<String, String> sync = cluster ? ((RedisClusterClient) client).connect().sync()
                    : ((RedisClient) client).connect().sync();
            for (String command : commands) {
                System.out.println(command + " -> " + run(sync, command));
            }
            awaitSteps(ctx, commands.length);
        } finally {
            TraceContextManager.detach();
            ctx.closed = true;
            client.shutdown();
        }
        for (SqlStepX step : ctx.profile.steps) {
            System.out.printf("%s %s %s %d ms error=%d%n", DataTextAgent.SQL.texts.get(step.hash),
                    step.p2 == null ? "-" : new String(step.p2, UTF_8), DataTextAgent.DBC.texts.get(step.dbc),
                    step.elapsed, step.error);
        }
        System.out.println("sql_count=" + ctx.sql_count + " sql_time=" + ctx.sql_time);
    }

    /** Dispatches one command, its first argument as key and the rest as values; returns the reply or the error. */
    static Object run(BaseRedisCommands<String, String> commands, String command) {
        String[] words = command.trim().split("\\s+");
        CommandArgs<String, String> args = new CommandArgs<>(StringCodec.UTF8);
        if (words.length > 1) {
            args.addKey(words[1]).addValues(Arrays.copyOfRange(words, 2, words.length));
        }
        try {
            return commands.dispatch(CommandType.valueOf(words[0].toUpperCase()), new NestedMultiOutput<>(StringCodec.UTF8), args);
        } catch (RedisException e) {
            return "error: " + e.getMessage();
        }
    }

    /** Steps end in Lettuce's completion callbacks, which may run just after the caller has its reply. */
    static void awaitSteps(TraceContext ctx, int count) throws InterruptedException {
        for (int i = 0; i < 100 && ctx.profile.steps.size() < count; i++) {
            Thread.sleep(50);
        }
    }
}
