// Stand-in for the APM agent's trace settings, set by Configure.
package valvadex.agent.conf;

public class ConfTrace {
    public static boolean trace_sql_param_enabled = false;
}
