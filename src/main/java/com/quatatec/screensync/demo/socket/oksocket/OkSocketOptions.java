package com.quatatec.screensync.demo.socket.oksocket;

/**
 * 连接参数
 */
public class OkSocketOptions {
    private NoneReconnect reconnectionManager;
    private int pulseFeedLoseTimes;
    private long pulseFrequency;
    private int connectTimeout;

    /**
     * @return 连接超时(毫秒)
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static class Builder {
        private final OkSocketOptions options = new OkSocketOptions();

        public Builder setReconnectionManager(NoneReconnect reconnectionManager) {
            options.reconnectionManager = reconnectionManager;
            return this;
        }

        public Builder setPulseFeedLoseTimes(int times) {
            options.pulseFeedLoseTimes = times;
            return this;
        }

        public Builder setPulseFrequency(long millis) {
            options.pulseFrequency = millis;
            return this;
        }

        public Builder setConnectTimeout(int millis) {
            options.connectTimeout = millis;
            return this;
        }

        public OkSocketOptions build() {
            return options;
        }
    }
}
