// Stand-in for the APM agent's per-thread trace: attach and detach come in pairs that can nest.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final ThreadLocal<List<TraceContext>> before = ThreadLocal.withInitial(ArrayList::new);

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static void attach(TraceContext ctx) {
        before.get().add(local.get());
        local.set(ctx);
    }

    /** Gives the thread back what it had before the matching attach. */
    public static void detach() {
        List<TraceContext> saved = before.get();
        local.set(saved.isEmpty() ? null : saved.remove(saved.size() - 1));
    }
}
