/*
 * Online user and connection counts reported by one node, with time.
 */
package com.talvero.common.support.realtime.model;

public record PresenceSnapshot(int onlineUsers, int onlineConnections, String nodeId, String observedAt) {}
