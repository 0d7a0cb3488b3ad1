package com.quatatec.screensync.demo.utils;

/**
 * IPv4 subnet checks.
 */
public class IpV4Util {

    private static final String DEFAULT_MASK = "255.255.255.0";

    /** Whether the two addresses share a network under the default mask 255.255.255.0. */
    public static boolean checkSameSegmentByDefault(String ip1, String ip2) {
        int mask = toInt(DEFAULT_MASK);
        try {
            return (toInt(ip1) & mask) == (toInt(ip2) & mask);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int toInt(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException(ip);
        }
        int value = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException(ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }
}
