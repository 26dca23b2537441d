package com.talvero.common.util;

import java.security.SecureRandom;
import java.util.UUID;

public final class Uuid7 {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Uuid7() { }

    public static String next() {
        // 48-bit millisecond timestamp, version 7 nibble, 12 random bits
        long ms = System.currentTimeMillis() & 0xFFFF_FFFF_FFFFL;
        // ms fills the top 48 bits. nextInt(1 << 12) gives 0..4095, which never reaches the
        // version nibble.
        long msb = (ms << 16) | 0x7000L | RANDOM.nextInt(1 << 12);
        // RFC 4122 variant bits followed by 62 random bits
        long lsb = (RANDOM.nextLong() & 0x3FFF_FFFF_FFFF_FFFFL) | 0x8000_0000_0000_0000L;
        return new UUID(msb, lsb).toString();
    }
}
