/*
 * Checks that RealtimeMessageCodec.decodePong accepts only a heartbeat.pong envelope with integer
 * version 1 and a string pingId of up to 128 characters. Both decoding and encoding enforce a size
 * limit counted in UTF-8 bytes, not characters.
 */
package com.talvero.common.support.realtime.protocol;

import static org.assertj.core.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RealtimeMessageCodecTest {
    private final RealtimeMessageCodec codec = new RealtimeMessageCodec();

    /**
     * Raw JSON is built by concatenation so that malformed shapes, such as a quoted version or a
     * non-object payload, reach the codec unchanged.
     */
    private static String pong(String version, String type, String payload) {
        return "{\"version\":" + version + ",\"type\":\"" + type + "\",\"payload\":" + payload + "}";
    }

    private static String pingId(String quoted) {
        return pong("1", "heartbeat.pong", "{\"pingId\":" + quoted + "}");
    }

    @Test
    void decodePongAcceptsOnlyTheExactShape() {
        assertThat(codec.decodePong(pingId("\"p-1\""))).isEqualTo("p-1");
        assertThat(codec.decodePong(pingId("\"" + "a".repeat(128) + "\""))).hasSize(128);
        // Refused inputs are a string or decimal version, the wrong type, a non-object payload, a
        // blank, space-prefixed, numeric or 129-character pingId, and a top-level array. All of
        // them fail with the same message.
        List<String> refused = List.of(pong("\"1\"", "heartbeat.pong", "{\"pingId\":\"p\"}"),
                pong("1.0", "heartbeat.pong", "{\"pingId\":\"p\"}"),
                pong("1", "heartbeat.ping", "{\"pingId\":\"p\"}"),
                pong("1", "heartbeat.pong", "\"p\""),
                pingId("\"  \""), pingId("\" p\""), pingId("1"),
                pingId("\"" + "a".repeat(129) + "\""), "[1]");
        for (String text : refused)
            assertThatIllegalArgumentException().as(text).isThrownBy(() -> codec.decodePong(text))
                    .withMessage("Unsupported message");
    }

    @Test
    void sizeLimitCountsUtf8Bytes() {
        String pad = "\"pingId\":\"p\",\"pad\":\"";
        // é is two bytes in UTF-8, so 8,000 of them make 16,000 bytes; with the envelope this
        // stays under 16,384.
        assertThat(codec.decodePong(pong("1", "heartbeat.pong", "{" + pad + "é".repeat(8000) + "\"}"))).isEqualTo("p");
        // 8,200 chars but over 16,384 bytes: refused before parsing
        assertThatIllegalArgumentException().isThrownBy(() ->
                codec.decodePong(pong("1", "heartbeat.pong", "{" + pad + "é".repeat(8200) + "\"}")))
                .withMessage("Message too large");
        // Outgoing messages are held to the same byte limit when encoded.
        assertThatIllegalArgumentException().isThrownBy(() ->
                codec.encode(RealtimeServerMessage.create("x", "é".repeat(8200))))
                .withMessage("Message too large");
    }
}
