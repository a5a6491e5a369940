// Stand-in for the APM agent's error statistics: errors kept in memory, each with its id.
package valvadex.agent.stat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatError {
    private static final StatError instance = new StatError();

    public final List<ErrorArg> errors = new CopyOnWriteArrayList<>();

    public static StatError getInstance() {
        return instance;
    }

    /** Records the error and returns its id, never 0. */
    public synchronized int addError(ErrorArg error) {
        errors.add(error);
        return errors.size();
    }
}
