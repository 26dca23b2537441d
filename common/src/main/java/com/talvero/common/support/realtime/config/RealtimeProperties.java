/*
 * Binds the realtime.* settings: a master switch (on by default), a cluster switch (off by
 * default), a channel name and the allowed browser origins.
 */
package com.talvero.common.support.realtime.config;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties("realtime")
public class RealtimeProperties {

    private boolean enabled = true;
    private boolean clusterEnabled;
    private String channel = "fass:realtime:events";
    /**
     * The list is empty by default, so cross-origin browser handshakes are refused.
     */
    private List<String> allowedOrigins = List.of();
}
