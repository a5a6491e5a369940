// Stand-in for the APM agent's profile of a trace: steps are pushed when they start and kept when popped.
package valvadex.agent.trace;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.lang.step.SqlStepX;

public class ProfileCollector {
    public final Set<SqlStepX> open = ConcurrentHashMap.newKeySet();
    /** The popped steps, in the order they ended. */
    public final List<SqlStepX> steps = new CopyOnWriteArrayList<>();

    public void push(SqlStepX step) {
        open.add(step);
    }

    public void pop(SqlStepX step) {
        if (open.remove(step)) {
            steps.add(step);
        }
    }
}
