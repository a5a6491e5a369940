/*
 * Runs three tests against one cluster that is started once for the class. startCluster launches
 * three masters and a shared cluster client, and stopCluster shuts the client down before
 * destroying the server processes. Each test opens a trace with StandaloneTracingTest.begin,
 * issues commands, closes the trace with end, then waits for the recorded steps. It checks the
 * connection label registered in DataTextAgent.DBC against the URI of the master that owns the
 * key's hash slot, as the client's partition table reports it.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.SlotHash;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

/** Jobs 8 to 10 against a real three-master Redis cluster, through Lettuce as woven by the stand-in agent. */
class ClusterTracingTest {

    @TempDir
    static Path dir;
    /**
     * Three ports from Redis.freePort, each also free at port + 10000 for the cluster bus;
     * ports[0] is the seed URI for every client in this class.
     */
    static int[] ports;
    static List<Process> servers;
    static RedisClusterClient client;

    @BeforeAll
    static void startCluster() throws IOException {
        ports = new int[] {Redis.freePort(), Redis.freePort(), Redis.freePort()};
        servers = Redis.startCluster(dir, ports);
        client = RedisClusterClient.create("redis://127.0.0.1:" + ports[0]);
    }

    @AfterAll
    static void stopCluster() {
        client.shutdown();
        servers.forEach(Process::destroy);
    }

    /**
     * Turns a step's dbc hash back into the connection text it was registered under.
     */
    static String label(SqlStepX step) {
        return DataTextAgent.DBC.texts.get(step.dbc);
    }

    static String nodeOf(String key) {
        return "redis://127.0.0.1:" + client.getPartitions().getPartitionBySlot(SlotHash.getSlot(key)).getUri().getPort() + "/0";
    }

    @Test
    void commandsAreLabelledWithTheirNode() throws Exception {
        List<String> keys = List.of("a", "b", "c");
        try (StatefulRedisClusterConnection<String, String> connection = client.connect()) {
            // The keys are written before the trace opens, so only the three GETs below become
            // steps.
            keys.forEach(key -> connection.sync().set(key, "1"));
            TraceContext ctx = StandaloneTracingTest.begin();
            keys.forEach(key -> connection.sync().get(key));
            StandaloneTracingTest.end(ctx);
            List<SqlStepX> steps = StandaloneTracingTest.steps(ctx, 3);
            for (int i = 0; i < 3; i++) {
                String label = label(steps.get(i));
                // Step i belongs to keys[i]; only the prefix up to " (" is compared, and the rest
                // of the label is only required to contain MASTER.
                assertTrue(label.startsWith(nodeOf(keys.get(i)) + " (") && label.contains("MASTER"), label);
            }
        }
    }

    @Test
    void commandWrittenWhenNodeConnectionOpensIsTraced() throws Exception {
        // A new client with no node connections yet, so the SET is written while its node
        // connection is still being opened.
        RedisClusterClient fresh = RedisClusterClient.create("redis://127.0.0.1:" + ports[0]);
        try (StatefulRedisClusterConnection<String, String> connection = fresh.connect()) {
            TraceContext ctx = StandaloneTracingTest.begin();
            connection.sync().set("x", "1");
            StandaloneTracingTest.end(ctx);
            SqlStepX step = StandaloneTracingTest.steps(ctx, 1).get(0);
            assertEquals("SET", DataTextAgent.SQL.texts.get(step.hash));
            assertTrue(label(step).startsWith(nodeOf("x") + " ("), label(step));
        } finally {
            fresh.shutdown();
        }
    }

    @Test
    void clusterNodesReplyLabelsUnlabelledConnection() throws Exception {
        try (StatefulRedisClusterConnection<String, String> connection = client.connect()) {
            // A direct connection to the second master, taken from the cluster connection rather
            // than opened through the cluster routing.
            StatefulRedisConnection<String, String> node = connection.getConnection("127.0.0.1", ports[1]);
            // The CLUSTER NODES reply is what labels this connection; await polls the public
            // weaveRedisURI field by reflection until it is set, for up to 10 s.
            node.sync().clusterNodes();
            Redis.await(() -> {
                try {
                    return node.getClass().getField("weaveRedisURI").get(node) != null;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            TraceContext ctx = StandaloneTracingTest.begin();
            node.sync().ping();
            StandaloneTracingTest.end(ctx);
            // The label here is the bare URI, with no " (role)" suffix as in the other two tests.
            assertEquals("redis://127.0.0.1:" + ports[1] + "/0", label(StandaloneTracingTest.steps(ctx, 1).get(0)));
        }
    }
}
