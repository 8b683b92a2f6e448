package dev.britetec.brokerclient;

/**
 * Stand-in for the connection settings of the maker's broker client (which can't be had here).
 * Only the service URL and the client credentials are used by the stand-in client; the rest is
 * kept as given.
 */
public final class KlokBrokerClientConfig {

    final String serviceUrl;
    final String authUrl;
    final String authClientId;
    final String authClientSecret;
    final String authAudience;
    final String klokInstance;
    final String routeId;

    private KlokBrokerClientConfig(Builder builder) {
        serviceUrl = builder.serviceUrl;
        authUrl = builder.authUrl;
        authClientId = builder.authClientId;
        authClientSecret = builder.authClientSecret;
        authAudience = builder.authAudience;
        klokInstance = builder.klokInstance;
        routeId = builder.routeId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String serviceUrl;
        private String authUrl;
        private String authClientId;
        private String authClientSecret;
        private String authAudience;
        private String klokInstance;
        private String routeId;

        public Builder serviceUrl(String serviceUrl) {
            this.serviceUrl = serviceUrl;
            return this;
        }

        public Builder authUrl(String authUrl) {
            this.authUrl = authUrl;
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
            this.authAudience = authAudience;
            return this;
        }

        public Builder klokInstance(String klokInstance) {
            this.klokInstance = klokInstance;
            return this;
        }

        public Builder routeId(String routeId) {
            this.routeId = routeId;
            return this;
        }

        public KlokBrokerClientConfig build() {
            return new KlokBrokerClientConfig(this);
        }
    }
}
