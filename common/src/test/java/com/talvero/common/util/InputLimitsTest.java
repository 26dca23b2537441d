/*
 * Pins InputLimits.text, which measures a string in UTF-8 bytes against a maximum, and
 * InputLimits.structure, which walks nested lists and maps. Structure rejects input with
 * BusinessException once depth, width, key length, key type, element count or total bytes passes
 * its cap.
 */
package com.talvero.common.util;

import static org.assertj.core.api.Assertions.*;

import com.talvero.common.exception.BusinessException;

import java.util.*;

import org.junit.jupiter.api.Test;

class InputLimitsTest {
    private static void refused(Object value) {
        assertThatThrownBy(() -> InputLimits.structure(value)).isInstanceOf(BusinessException.class);
    }

    private static List<Integer> ints(int n) { return Collections.nCopies(n, 1); }

    @Test
    void textCountsUtf8Bytes() {
        // null counts as zero bytes, so it passes even a zero limit.
        assertThat(InputLimits.text(null, 0)).isZero();
        // é is 2 bytes in UTF-8, so three of them make exactly 6.
        assertThat(InputLimits.text("ééé", 6)).isEqualTo(6);
        assertThatThrownBy(() -> InputLimits.text("ééé", 5)).isInstanceOf(BusinessException.class);
        assertThatThrownBy(() -> InputLimits.text("abc", 2)).isInstanceOf(BusinessException.class);
    }

    @Test
    void structureShapeLimits() {
        Object nested = 1;
        // 32 list levels around the scalar pass, and one more level is refused.
        for (int i = 0; i < 32; i++) nested = List.of(nested);
        InputLimits.structure(nested);
        refused(List.of(nested));
        Map<Object, Object> wide = new HashMap<>();
        // A map may hold 1000 entries and a list 1000 elements; one more of either is refused.
        for (int i = 0; i < 1000; i++) wide.put("k" + i, 1);
        InputLimits.structure(wide);
        wide.put("k1000", 1);
        refused(wide);
        InputLimits.structure(ints(1000));
        refused(ints(1001));
        // Keys must be strings of at most 128 characters, and values of an unsupported type such
        // as a plain Object are refused.
        InputLimits.structure(Map.of("k".repeat(128), 1));
        refused(Map.of("k".repeat(129), 1));
        refused(Map.of(1, 1));
        refused(List.of(new Object()));
    }

    @Test
    void structureSizeLimits() {
        List<String> mebibyte = Collections.nCopies(4, "a".repeat(256 * 1024));
        InputLimits.structure(mebibyte);
        // Four 256 KiB strings total exactly 1 MiB and pass.
        refused(Map.of("k", mebibyte)); // key bytes share the 1 MiB total
        List<Object> many = new ArrayList<>(Collections.nCopies(9, ints(1000)));
        many.add(ints(989)); // 1 + 10 + 9,989 = 10,000 elements
        InputLimits.structure(many);
        // At 990 the count reaches 10,001, one past the cap.
        many.set(9, ints(990));
        refused(many);
    }
}
