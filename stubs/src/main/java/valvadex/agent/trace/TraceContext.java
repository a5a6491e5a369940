// Stand-in for the APM agent's trace: what the agent would send to its collector stays here in memory.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {
    private static final AtomicLong lastTxid = new AtomicLong();

    private final long startTime = System.currentTimeMillis();

    public volatile boolean closed;
    public Thread thread = Thread.currentThread();
    public long threadId = thread.getId();
    public int service_hash;
    public long txid = lastTxid.incrementAndGet();
    public volatile int sql_count;
    public volatile long sql_time;
    public final ProfileCollector profile = new ProfileCollector();
    /** The errors recorded on this trace. */
    public final List<Object> errors = new CopyOnWriteArrayList<>();

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public void handleMethodErrorStack(Object error) {
        errors.add(error);
    }

    public void handleSqlErrorStack(Throwable error) {
        errors.add(error);
    }
}
