// Stand-in for the APM agent's weaving API: marks a declaration that only lets the plug-in compile.
package valvadex.agent.api.weaving;

public @interface SkipLoad {
}
