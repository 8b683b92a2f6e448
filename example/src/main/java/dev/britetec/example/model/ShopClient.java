/*
 * Interface for a source that returns the shop's current open orders as a list.
 */
package dev.britetec.example.model;

import java.util.List;

public interface ShopClient {

    List<Order> openOrders();
}
