/*
 * Enforces size limits on user-supplied text and JSON-like object graphs, throwing
 * BusinessException on any breach. structure walks the graph with an explicit stack and calls text
 * for every string value, adding the returned UTF-8 byte count to a running total.
 */
package com.talvero.common.util;

import com.talvero.common.exception.BusinessException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Map;

public final class InputLimits {
    private InputLimits() { }

    /**
     * Returns the UTF-8 byte length, or 0 for null. For example, "é" with maxBytes 1 passes the
     * char check (1 ≤ 1), but it encodes to 2 bytes and throws.
     */
    public static int text(String value, int maxBytes) {
        if (value == null) return 0;
        // Only encode when the char count alone does not already exceed the limit
        int bytes = value.length() <= maxBytes
                ? value.getBytes(StandardCharsets.UTF_8).length
                : value.length();
        if (bytes > maxBytes) throw new BusinessException("内容超过允许大小 " + maxBytes + " 字节");
        return bytes;
    }

    // Iteratively walks JSON-like data, limiting depth, element count and total string size
    public static void structure(Object root) {
        int elements = 0;
        int strings = 0;
        ArrayDeque<Node> stack = new ArrayDeque<>();
        if (root != null) stack.add(new Node(root, 0));
        while (!stack.isEmpty()) {
            Node node = stack.removeLast();
            // Every popped node counts, including the root at depth 0, so up to 33 nesting levels
            // are accepted.
            if (++elements > 10_000 || node.depth > 32) {
                throw new BusinessException("数据嵌套或元素数量超过限制");
            }
            Object value = node.value;
            if (value instanceof Map<?, ?> map) {
                if (map.size() > 1_000) throw new BusinessException("对象字段超过 1000 项");
                // Rejects before pushing by adding already-counted, pending and new children. For
                // example, 9,500 + 400 + 200 = 10,100 throws; null children count here but are
                // never pushed.
                if (elements + stack.size() + map.size() > 10_000) {
                    throw new BusinessException("数据元素数量超过限制");
                }
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (!(entry.getKey() instanceof String k) || k.length() > 128) {
                        throw new BusinessException("字段名无效");
                    }
                    // Key bytes count toward the 1 MiB total but not toward the element count.
                    strings += k.getBytes(StandardCharsets.UTF_8).length;
                    if (entry.getValue() != null) stack.add(new Node(entry.getValue(), node.depth + 1));
                }
            } else if (value instanceof Collection<?> collection) {
                if (collection.size() > 1_000) throw new BusinessException("数组超过 1000 项");
                if (elements + stack.size() + collection.size() > 10_000) {
                    throw new BusinessException("数据元素数量超过限制");
                }
                for (Object item : collection) if (item != null) stack.add(new Node(item, node.depth + 1));
            } else if (value instanceof String s) {
                strings += text(s, 256 * 1024);
            } else if (!(value instanceof Number) && !(value instanceof Boolean)) {
                throw new BusinessException("只允许 JSON 数据类型");
            }
            // Checked after each node, so the walk stops as soon as the running total passes 1
            // MiB.
            if (strings > 1024 * 1024) throw new BusinessException("数据总大小超过 1 MiB");
        }
    }

    private record Node(Object value, int depth) { }
}
