// Stand-in for the monitoring agent: the marker that the weaver replaces by a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only inside a woven method");
    }
}
