/*
 * Answers each incoming order with an acknowledgement that carries the same order number. handle
 * first resolves the direct URI of the parsing sub-route, then accepts when that URI is non-empty
 * and the shop still lists open orders. messageKey supplies the order number as the key for
 * idempotent handling.
 */
package dev.britetec.example.routes;

import dev.britetec.example.model.Order;
import dev.britetec.example.model.OrderAck;
import dev.britetec.example.model.ShopClient;
import dev.britetec.framework.patterns.Idempotent;
import dev.britetec.framework.patterns.KlokIngressRoute;

/**
 * Pulls the open orders from the shop and parses each one in a sub-route.
 */
public class ABC001I01_PULL_ORDERS extends KlokIngressRoute<Order, OrderAck> implements Idempotent {

    private final ShopClient shop;

    public ABC001I01_PULL_ORDERS(ShopClient shop) {
        this.shop = shop;
    }

    @Override
    public OrderAck handle(Order incoming) {
        String next = subRoute(ABC001S01_PARSE_ORDER.class);
        return new OrderAck(incoming.orderNumber(), !next.isEmpty() && !shop.openOrders().isEmpty());
    }

    @Override
    public String messageKey(Object model) {
        // The cast is unchecked, so a model that is not an Order throws ClassCastException.
        return ((Order) model).orderNumber();
    }
}
