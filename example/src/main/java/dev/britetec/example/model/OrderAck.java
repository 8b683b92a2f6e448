/*
 * Reply to an order, holding its order number and whether it was accepted.
 */
package dev.britetec.example.model;

public record OrderAck(String orderNumber, boolean accepted) {
}
