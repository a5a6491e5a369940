// Stand-in for the APM agent's weaving API: marks a class that the weaver merges into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
