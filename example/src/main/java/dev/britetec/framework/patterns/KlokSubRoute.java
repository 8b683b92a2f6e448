package dev.britetec.framework.patterns;

/**
 * Base of a sub-route that one step of a route hands its model to.
 */
public abstract class KlokSubRoute<IN> {

    public abstract void process(IN model);
}
