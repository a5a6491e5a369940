// Stand-in for the APM agent's error record.
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
    public Throwable exception;
    public String message;
    public TraceContext ctx;
    public final List<Integer> sqls = new ArrayList<>();

    public void setTraceCtx(TraceContext ctx) {
        this.ctx = ctx;
    }

    public void appendSql(int hash) {
        sqls.add(hash);
    }
}
