/*
 * Request body for issuing a realtime ticket. Bean validation constrains the client id and the
 * platform, and the constructor enforces the topic rules and freezes the set.
 */
package com.talvero.common.support.realtime.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.Set;

public record CreateRealtimeTicketRequest(
        @NotBlank @Pattern(regexp = "[A-Za-z0-9_-]{16,128}") String clientInstanceId,
        @NotBlank @Pattern(regexp = "web|mp-weixin|app") String platform,
        @NotNull Set<String> topics) {
    public CreateRealtimeTicketRequest {
        // A null set is left for @NotNull to report.
        if (topics != null) {
            Set<String> allowed = Set.of("notice", "dict", "presence");
            // Topics must include notice and use only the three names: {notice, dict} passes,
            // while {dict} or {notice, chat} throws.
            if (!topics.contains("notice") || !allowed.containsAll(topics))
                throw new IllegalArgumentException("订阅主题须包含 notice，且仅支持 notice、dict、presence");
            // The record keeps an immutable copy, so later edits to the caller's set do not reach
            // it.
            topics = Set.copyOf(topics);
        }
    }
}
