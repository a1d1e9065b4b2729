package com.solvalor.barcelona.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * A Jackson node with accessors that refuse missing or mistyped values with an
 * IllegalArgumentException naming the path, so parsers need no checked exceptions.
 */
public final class DecoratedJsonNode {

    private final JsonNode node;
    private final String name;

    private DecoratedJsonNode(final JsonNode node, final String name) {
        // A null node becomes MissingNode, so path() and isPresent() need no null checks.
        this.node = node == null ? MissingNode.getInstance() : node;
        this.name = name;
    }

    public static DecoratedJsonNode decorate(final JsonNode node) {
        return new DecoratedJsonNode(node, "");
    }

    public DecoratedJsonNode path(final String field) {
        // The root is named "", so the path reads "a.b" rather than ".a.b" for
        // decorate(n).path("a").path("b").
        return new DecoratedJsonNode(node.path(field), name.isEmpty() ? field : name + "." + field);
    }

    /** False when the value is missing or JSON null. */
    public boolean isPresent() {
        return !node.isMissingNode() && !node.isNull();
    }

    public String asTextOrThrow() {
        // Numbers, booleans and JSON null are refused along with missing values; no conversion is
        // made.
        if (!node.isTextual()) {
            throw new IllegalArgumentException("Expected text at '" + name + "', found " + node.getNodeType());
        }
        return node.textValue();
    }

    /** Absent when missing or null; text otherwise (any other kind of value is refused). */
    public Optional<String> asOptionalText() {
        return isPresent() ? Optional.of(asTextOrThrow()) : Optional.<String>absent();
    }

    /** The items of an array; empty when missing or null (any other kind of value is refused). */
    public ImmutableList<DecoratedJsonNode> elements() {
        if (!isPresent()) {
            return ImmutableList.of();
        }
        if (!node.isArray()) {
            throw new IllegalArgumentException("Expected an array at '" + name + "', found " + node.getNodeType());
        }
        final ImmutableList.Builder<DecoratedJsonNode> items = ImmutableList.builder();
        for (int i = 0; i < node.size(); i++) {
            // Items are named by index, e.g. "sections[2]"; at the root, just "[2]".
            items.add(new DecoratedJsonNode(node.get(i), name + "[" + i + "]"));
        }
        return items.build();
    }
}
