package dev.britetec.brokerclient;

/**
 * Stand-in for the connection settings of the maker's broker client (which can't be had here).
 * The stand-in client uses the service URL and the client credentials; it makes no token
 * exchange, so the sign-in settings, the instance and the route id are taken and not kept.
 */
public final class KlokBrokerClientConfig {

    final String serviceUrl;
    final String authClientId;
    final String authClientSecret;

    private KlokBrokerClientConfig(Builder builder) {
        serviceUrl = builder.serviceUrl;
        authClientId = builder.authClientId;
        authClientSecret = builder.authClientSecret;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String serviceUrl;
        private String authClientId;
        private String authClientSecret;

        public Builder serviceUrl(String serviceUrl) {
            this.serviceUrl = serviceUrl;
            return this;
        }

        public Builder authUrl(String authUrl) {
            return this;
        }

        public Builder authClientId(String authClientId) {
            this.authClientId = authClientId;
            return this;
        }

        public Builder authClientSecret(String authClientSecret) {
            this.authClientSecret = authClientSecret;
            return this;
        }

        public Builder authAudience(String authAudience) {
            return this;
        }

        public Builder klokInstance(String klokInstance) {
            return this;
        }

        public Builder routeId(String routeId) {
            return this;
        }

        public KlokBrokerClientConfig build() {
            return new KlokBrokerClientConfig(this);
        }
    }
}
