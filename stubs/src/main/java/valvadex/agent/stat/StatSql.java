// Stand-in for the APM agent's SQL statistics: count, failures and time for each connection label and text.
package valvadex.agent.stat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatSql {
    private static final StatSql instance = new StatSql();

    /** Keyed by [dbc, sql hash]: {count, error count, time}. */
    public final Map<List<Integer>, long[]> stats = new ConcurrentHashMap<>();

    public static StatSql getInstance() {
        return instance;
    }

    public synchronized void addSqlTime(int service_hash, long txid, int dbc, int sqlHash, int elapsed, boolean error) {
        long[] stat = stats.computeIfAbsent(Arrays.asList(dbc, sqlHash), k -> new long[3]);
        stat[0]++;
        stat[1] += error ? 1 : 0;
        stat[2] += elapsed;
    }
}
