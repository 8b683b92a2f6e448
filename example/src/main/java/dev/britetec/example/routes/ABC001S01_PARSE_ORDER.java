/*
 * Rejects an order whose line list is empty by throwing IllegalArgumentException with its number;
 * an order with lines passes unchanged.
 */
package dev.britetec.example.routes;

import dev.britetec.example.model.Order;
import dev.britetec.framework.patterns.KlokSubRoute;

/**
 * Checks that an order has lines.
 */
public class ABC001S01_PARSE_ORDER extends KlokSubRoute<Order> {

    @Override
    public void process(Order model) {
        if (model.lines().isEmpty()) {
            throw new IllegalArgumentException("Order " + model.orderNumber() + " has no lines");
        }
    }
}
