package dev.britetec.framework.patterns;

/**
 * Processing pattern: a route that handles each message key once.
 */
public interface Idempotent {

    String messageKey(Object model);
}
