// Stand-in for the APM agent's text registry: hashes and their texts, kept in memory.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
    public static final DataTextAgent SQL = new DataTextAgent();
    public static final DataTextAgent DBC = new DataTextAgent();

    public final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public void add(int hash, String text) {
        texts.putIfAbsent(hash, text);
    }

    public static void dbc(int hash, String text) {
        DBC.add(hash, text);
    }
}
