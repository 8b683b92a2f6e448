package dev.britetec.framework.patterns;

/**
 * Base of an ingress route: takes an incoming model and answers with a reply model.
 */
public abstract class KlokIngressRoute<IN, OUT> {

    public abstract OUT handle(IN incoming);

    protected String subRoute(Class<?> route) {
        return directUriOf(route);
    }

    protected String directUriOf(Class<?> route) {
        return "direct:" + route.getSimpleName();
    }
}
