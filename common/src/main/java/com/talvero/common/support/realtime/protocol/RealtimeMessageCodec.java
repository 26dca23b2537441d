/*
 * Converts realtime messages to and from JSON text under one byte-size cap. encode serializes
 * outgoing envelopes. decodePong accepts only a version-1 heartbeat.pong reply and returns its
 * pingId. Oversize or unrecognised input throws IllegalArgumentException.
 */
package com.talvero.common.support.realtime.protocol;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Component
public class RealtimeMessageCodec {

    /**
     * The cap counts UTF-8 bytes, not chars: 6000 CJK characters take 18000 bytes and exceed it.
     */
    public static final int MAX_MESSAGE_BYTES = 16_384;
    private final JsonMapper mapper = JsonMapper.builder().build();

    public String encode(RealtimeServerMessage message) {
        String text = mapper.writeValueAsString(message);
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES)
            throw new IllegalArgumentException("Message too large");
        return text;
    }

    public String decodePong(String text) {
        // Size is checked before readTree, so an oversized frame is never parsed.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES)
            throw new IllegalArgumentException("Message too large");
        var root = mapper.readTree(text);
        // version must be an integer token equal to 1: 1 passes, but 1.0 and "1" fail. For
        // example, {"version":1,"type":"heartbeat.pong","payload":{"pingId":"p1"}} yields p1.
        if (!root.isObject() || !root.path("version").isIntegralNumber()
                || root.path("version").asLong(-1) != 1
                || !"heartbeat.pong".equals(root.path("type").asString())
                || !root.path("payload").isObject() || !isText(root.path("payload").path("pingId")))
            throw new IllegalArgumentException("Unsupported message");
        return root.path("payload").path("pingId").asString();
    }

    // Non-blank string of at most 128 chars without surrounding whitespace.
    private boolean isText(JsonNode value) {
        // A pingId of " p1" fails because it differs from its trimmed form.
        return value.isString() && !value.asString().isBlank()
                && value.asString().length() <= 128
                && value.asString().equals(value.asString().trim());
    }
}
