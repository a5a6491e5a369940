/*
 * Drives one redis-server, started for the class, through Lettuce connections and checks what
 * tracing records: steps in ctx.profile, statement and connection texts in DataTextAgent, counters
 * in MeterSQL, per-statement stats in StatSql and errors in StatError. begin attaches a new
 * TraceContext to the calling thread, and end detaches it and marks it closed. steps then waits
 * for the expected number of ended steps, since they end in completion callbacks.
 * ClusterTracingTest reuses begin, end and steps. Counters shared by all tests are read before and
 * compared after rather than checked as absolute values.
 */
package example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.CompressionCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import reactor.core.publisher.Mono;
import valvadex.agent.Configure;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/** Jobs 1 to 7 against a real redis-server, through Lettuce as woven by the stand-in agent. */
class StandaloneTracingTest {

    @TempDir
    static Path dir;
    static int port;
    static Process server;
    static RedisClient client;

    @BeforeAll
    static void startRedis() throws IOException {
        port = Redis.freePort();
        server = Redis.start(port, dir);
        client = RedisClient.create("redis://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopRedis() {
        client.shutdown();
        server.destroy();
    }

    /**
     * Attaches to the calling thread only; commands issued on other threads must reach the trace
     * another way, as the later tests check.
     */
    static TraceContext begin() {
        TraceContext ctx = new TraceContext();
        TraceContextManager.attach(ctx);
        return ctx;
    }

    /**
     * Detaching comes before closed = true; a closed trace takes no further commands, as
     * closedTraceIsNotReused checks.
     */
    static void end(TraceContext ctx) {
        TraceContextManager.detach();
        ctx.closed = true;
    }

    /** The trace's steps, once count of them have ended. */
    static List<SqlStepX> steps(TraceContext ctx, int count) throws InterruptedException {
        // Waits up to 100 × 50 ms; the exact size check then also catches extra steps, and an
        // empty open list means no step was left unended.
        Main.awaitSteps(ctx, count);
        assertEquals(count, ctx.profile.steps.size());
        assertTrue(ctx.profile.open.isEmpty());
        return ctx.profile.steps;
    }

    /**
     * p2 holds the captured arguments as UTF-8 bytes, or null when none were captured.
     */
    static String params(SqlStepX step) {
        return step.p2 == null ? null : new String(step.p2, UTF_8);
    }

    /**
     * StatSql is keyed by the pair of connection hash and statement hash; the tests read index 0
     * after a successful command and index 1 after a failing one.
     */
    static long[] stat(SqlStepX step) {
        return StatSql.getInstance().stats.get(List.of(step.dbc, step.hash));
    }

    @Test
    void commandInTraceBecomesSqlStep() throws Exception {
        // The meter is shared by all tests, so only the increase by one is asserted.
        int metered = MeterSQL.getInstance().count;
        TraceContext ctx = begin();
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            connection.sync().set("k1", "v1");
        }
        end(ctx);
        SqlStepX step = steps(ctx, 1).get(0);
        assertEquals("SET", DataTextAgent.SQL.texts.get(step.hash));
        assertEquals(48, step.xtype);
        assertEquals("redis://127.0.0.1:" + port + "/0", DataTextAgent.DBC.texts.get(step.dbc));
        assertEquals(0, step.error);
        assertEquals(1, ctx.sql_count);
        // With one step, the trace's total SQL time equals that step's elapsed time.
        assertEquals(step.elapsed, ctx.sql_time);
        assertEquals(metered + 1, MeterSQL.getInstance().count);
        // At least one, since other tests send SET to the same server and add to the same key.
        assertTrue(stat(step)[0] >= 1);
    }

    @Test
    void failingCommandMarksStepWithError() throws Exception {
        int meterErrors = MeterSQL.getInstance().errorCount;
        TraceContext ctx = begin();
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            connection.sync().set("text", "abc");
            // INCR on a non-numeric value makes the server reply with an error, which the sync API
            // throws.
            assertThrows(RedisCommandExecutionException.class, () -> connection.sync().incr("text"));
        }
        end(ctx);
        SqlStepX incr = steps(ctx, 2).get(1);
        assertEquals("INCR", DataTextAgent.SQL.texts.get(incr.hash));
        // step.error is a 1-based index into StatError's list; 0 means no error, as the first test
        // asserts.
        Throwable error = StatError.getInstance().errors.get(incr.error - 1).exception;
        assertTrue(error instanceof RedisCommandExecutionException);
        // The same exception object must appear once in the trace's errors.
        assertEquals(List.of(error), ctx.errors);
        assertEquals(meterErrors + 1, MeterSQL.getInstance().errorCount);
        // Exactly one, because no other test sends INCR to this server.
        assertEquals(1, stat(incr)[1]);
    }

    @Test
    void failedConnectIsRecordedOnTrace() {
        // The port was only checked free and nothing listens there, so connect fails.
        RedisClient nowhere = RedisClient.create("redis://127.0.0.1:" + Redis.freePort());
        TraceContext ctx = begin();
        try {
            assertThrows(RedisConnectionException.class, nowhere::connect);
        } finally {
            end(ctx);
            nowhere.shutdown();
        }
        // The error may be recorded after connect has thrown and the trace has been closed, so it
        // is polled rather than asserted at once.
        Redis.await(() -> !ctx.errors.isEmpty());
    }

    @Test
    void commandWithoutTraceJoinsLastOpenTraceOfConnection() throws Exception {
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            TraceContext ctx = begin();
            connection.sync().set("k4", "v4");
            // Detaching without closing leaves ctx open; the GET on a pool thread has no attached
            // trace and must join ctx, the last open trace used on this connection.
            TraceContextManager.detach();
            CompletableFuture.runAsync(() -> connection.sync().get("k4")).join();
            // closed is set only after the GET has run, so that GET still joins the trace.
            ctx.closed = true;
            assertEquals("GET", DataTextAgent.SQL.texts.get(steps(ctx, 2).get(1).hash));
        }
    }

    @Test
    void closedTraceIsNotReused() throws Exception {
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            TraceContext ctx = begin();
            connection.sync().set("k4", "v4");
            end(ctx);
            // After end, GETs from this thread and from a pool thread must both stay out;
            // steps(ctx, 1) fails if any was added.
            connection.sync().get("k4");
            CompletableFuture.runAsync(() -> connection.sync().get("k4")).join();
            steps(ctx, 1);
        }
    }

    @Test
    void reactiveCommandSubscribedOnAnotherThreadIsTraced() throws Exception {
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            connection.sync().set("k5", "v5");
            TraceContext ctx = begin();
            // The Mono is created while the trace is attached but subscribed by block() on a
            // common-pool thread.
            Mono<String> get = connection.reactive().get("k5");
            assertEquals("v5", CompletableFuture.supplyAsync(get::block).join());
            end(ctx);
            assertEquals("GET", DataTextAgent.SQL.texts.get(steps(ctx, 1).get(0).hash));
        }
    }

    @Test
    void commandArgumentsAreCaptured() throws Exception {
        TraceContext ctx = begin();
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            connection.sync().set("k1", "v1");
            connection.sync().get("k1");
        }
        end(ctx);
        List<SqlStepX> steps = steps(ctx, 2);
        // Arguments are joined with commas, key first.
        assertEquals("k1,v1", params(steps.get(0)));
        assertEquals("k1", params(steps.get(1)));
    }

    @Test
    void settingsAreReadAgainOnConfigurationChange() throws Exception {
        Path conf = dir.resolve("changed.conf");
        String original = System.getProperty("valvadex.config");
        TraceContext ctx = begin();
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            // With these settings, max_count 2 keeps only k7 and the value, dropping EX and 100,
            // and length 5 leaves abc of the quoted value, giving "k7,abc".
            Files.writeString(conf, "trace_sql_param_enabled=true\ntrace_redis_lettuce_args_enabled=true\n"
                    + "trace_redis_lettuce_args_count=20\ntrace_redis_lettuce_args_max_count=2\n"
                    + "trace_redis_lettuce_args_length=5\n");
            // The system property names the file Configure reads; reload re-reads it and runs the
            // registered observers.
            System.setProperty("valvadex.config", conf.toString());
            Configure.getInstance().reload();
            connection.sync().set("k7", "\"abcdefghij\"", SetArgs.Builder.ex(100));
            // The second reload turns argument capture off before the GET, so that step's p2 is
            // null.
            Files.writeString(conf, "trace_sql_param_enabled=true\ntrace_redis_lettuce_args_enabled=false\n");
            Configure.getInstance().reload();
            connection.sync().get("k7");
        } finally {
            // Restores the previous file and reloads, so later tests see the original settings.
            System.setProperty("valvadex.config", original);
            Configure.getInstance().reload();
            end(ctx);
        }
        List<SqlStepX> steps = steps(ctx, 2);
        assertEquals("k7,abc", params(steps.get(0)));
        assertNull(params(steps.get(1)));
    }

    @Test
    void argumentKindsAreShownAsText() throws Exception {
        // A 102-character quoted value and a 100-character plain one, both longer than what the
        // steps keep.
        String quoted = "\"" + "q".repeat(100) + "\"";
        String plain = "p".repeat(100);
        TraceContext ctx = begin();
        try (StatefulRedisConnection<String, String> strings = client.connect();
             StatefulRedisConnection<byte[], byte[]> bytes = client.connect(ByteArrayCodec.INSTANCE);
             StatefulRedisConnection<ByteBuffer, ByteBuffer> buffers = client.connect(new BufferCodec());
             StatefulRedisConnection<String, String> zipped = client.connect(
                     CompressionCodec.valueCompressor(StringCodec.UTF8, CompressionCodec.CompressionType.GZIP))) {
            strings.sync().set("quoted", quoted);
            strings.sync().set("plain", plain);
            // The expected texts show byte values as [Binary] and [Serialized] labels rather than
            // as text.
            bytes.sync().set("bin".getBytes(UTF_8), new byte[] {0, 1, 2});
            bytes.sync().set("ser".getBytes(UTF_8), new byte[] {(byte) 0xAC, (byte) 0xED, 0, 5});
            // wrap(array, 1, 3) leaves position 1 and limit 4, so only "buf" is sent; likewise
            // "whole" for the value, as the GET below confirms.
            buffers.sync().set(ByteBuffer.wrap("-buf".getBytes(UTF_8), 1, 3), ByteBuffer.wrap("-whole".getBytes(UTF_8), 1, 5));
            assertEquals("whole", strings.sync().get("buf"));
            // A GET through a gzip value codec; steps index 5 is the GET of buf and is not
            // checked.
            zipped.sync().get("zip");
        }
        end(ctx);
        List<SqlStepX> steps = steps(ctx, 7);
        // The quoted value keeps 78 characters against 80 for the plain one, two fewer.
        assertEquals("quoted," + "q".repeat(78), params(steps.get(0)));
        assertEquals("plain," + "p".repeat(80), params(steps.get(1)));
        assertEquals("bin,[Binary]", params(steps.get(2)));
        assertEquals("ser,[Serialized]", params(steps.get(3)));
        assertEquals("buf,whole", params(steps.get(4)));
        assertEquals("zip", params(steps.get(6)));
    }

    /** A codec whose keys and values are ByteBuffers, handed to Lettuce as they are. */
    static class BufferCodec implements RedisCodec<ByteBuffer, ByteBuffer> {
        public ByteBuffer decodeKey(ByteBuffer bytes) {
            return decodeValue(bytes);
        }

        /**
         * Copies the remaining bytes and flips the copy so it reads from position 0; the source
         * buffer's position is advanced by put.
         */
        public ByteBuffer decodeValue(ByteBuffer bytes) {
            ByteBuffer copy = ByteBuffer.allocate(bytes.remaining());
            return copy.put(bytes).flip();
        }

        /**
         * The caller's buffer is returned as is, so its position and limit decide which bytes are
         * sent.
         */
        public ByteBuffer encodeKey(ByteBuffer key) {
            return key;
        }

        public ByteBuffer encodeValue(ByteBuffer value) {
            return value;
        }
    }
}
