// Stand-in for the host platform: the request context.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }
}
