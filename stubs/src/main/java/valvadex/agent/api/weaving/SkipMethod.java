// Stand-in for the APM agent's weaving API: marks a method that the weaver leaves out.
package valvadex.agent.api.weaving;

public @interface SkipMethod {
}
