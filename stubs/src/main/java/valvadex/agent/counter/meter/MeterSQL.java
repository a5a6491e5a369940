// Stand-in for the APM agent's SQL meter: counts, failures and time, kept in memory.
package valvadex.agent.counter.meter;

public class MeterSQL {
    private static final MeterSQL instance = new MeterSQL();

    public int count;
    public int errorCount;
    public long time;

    public static MeterSQL getInstance() {
        return instance;
    }

    public synchronized void add(int dbc, int elapsed, boolean error) {
        count++;
        time += elapsed;
        if (error) {
            errorCount++;
        }
    }
}
