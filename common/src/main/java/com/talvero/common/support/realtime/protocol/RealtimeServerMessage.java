/*
 * Outgoing envelope; create stamps protocol version 1 and a fresh random UUID as the id.
 */
package com.talvero.common.support.realtime.protocol;

import java.util.UUID;

public record RealtimeServerMessage(int version, String id, String type, Object payload) {
    public static RealtimeServerMessage create(String type, Object payload) {
        return new RealtimeServerMessage(1, UUID.randomUUID().toString(), type, payload);
    }
}
