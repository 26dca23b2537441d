/*
 * Holds an issued ticket; toString leaves the ticket value out.
 */
package com.talvero.common.support.realtime.model;

public record RealtimeTicketResponse(String ticket) {
    @Override
    public String toString() {
        return "RealtimeTicketResponse[REDACTED]";
    }
}
