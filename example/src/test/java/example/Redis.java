package example;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Starts redis-server processes on loopback ports for the tests; the caller stops them. */
final class Redis {

    static Process start(int port, Path dir, String... options) throws IOException {
        // An empty --save and appendonly no keep the server from writing RDB or AOF files; dir
        // also receives the server's log.
        List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.toString()));
        command.addAll(List.of(options));
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("redis-" + port + ".log").toFile()).start();
        // A cli failure returns exception text, which lacks PONG, so startup errors just lead to
        // another try until await gives up.
        await(() -> cli(port, "PING").contains("PONG"));
        return server;
    }

    /** Three masters joined into a cluster; Lettuce 5.1 cannot read Redis 7's COMMAND reply, so it is renamed away. */
    static List<Process> startCluster(Path dir, int... ports) throws IOException {
        List<Process> servers = new ArrayList<>();
        List<String> create = new ArrayList<>(List.of("--cluster", "create"));
        for (int port : ports) {
            Path nodeDir = Files.createDirectories(dir.resolve("node-" + port));
            // Each node gets its own directory and nodes.conf, so the servers never share cluster
            // state.
            servers.add(start(port, nodeDir, "--cluster-enabled", "yes", "--cluster-config-file",
                    nodeDir.resolve("nodes.conf").toString(), "--rename-command", "COMMAND", ""));
            create.add("127.0.0.1:" + port);
        }
        // Zero replicas makes every node a master; --cluster-yes accepts the proposed slot layout
        // without a prompt.
        create.addAll(List.of("--cluster-replicas", "0", "--cluster-yes"));
        cli(ports[0], create.toArray(new String[0]));
        for (int port : ports) {
            // Each node must report cluster_state:ok before startCluster returns, so tests never
            // send commands to an unformed cluster.
            await(() -> cli(port, "CLUSTER", "INFO").contains("cluster_state:ok"));
        }
        return servers;
    }

    static String cli(int port, String... args) {
        List<String> command = new ArrayList<>(List.of("redis-cli", "-h", "127.0.0.1", "-p", String.valueOf(port)));
        command.addAll(List.of(args));
        try {
            Process cli = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            cli.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            // Failures come back as text so an await condition on the output simply reads false.
            return e.toString();
        }
    }

    /** A port that is free, as is the cluster bus port 10000 above it. */
    static int freePort() {
        Random random = new Random();
        while (true) {
            // The range 20000 to 49999 keeps the bus port, port + 10000, at most 59999.
            int port = 20000 + random.nextInt(30000);
            // Both sockets are closed on return, so the ports are only known free at the moment of
            // the check.
            try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 10000)) {
                return port;
            } catch (IOException taken) {
                // try another
            }
        }
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on; the loop still ends after
                // 200 tries.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in 10 s");
    }
}
