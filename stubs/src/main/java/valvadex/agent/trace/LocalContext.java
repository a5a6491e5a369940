// Stand-in for the APM agent's local context type, which the plug-in declares fields of.
package valvadex.agent.trace;

public class LocalContext {
}
