/*
 * Immutable order holding its order number and its list of line strings.
 */
package dev.britetec.example.model;

import java.util.List;

public record Order(String orderNumber, List<String> lines) {
}
