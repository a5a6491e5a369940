// Stand-in for the APM agent's weaving API: the weaver replaces each call with a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static <T> T call() {
        throw new IllegalStateException("OriginMethod.call() runs only inside a woven method");
    }
}
