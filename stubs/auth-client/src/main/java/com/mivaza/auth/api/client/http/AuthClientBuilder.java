// Stand-in for the auth (sign-in) server's client library: the URL built from the settings is
// only recorded; the components and handlers are accepted and not used.
package com.mivaza.auth.api.client.http;

public class AuthClientBuilder {

    private Integer port;
    private String protocol;
    private String host;
    private String applicationContext;

    public AuthClientBuilder port(Integer port) {
        this.port = port;
        return this;
    }

    public AuthClientBuilder protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public AuthClientBuilder host(String host) {
        this.host = host;
        return this;
    }

    public AuthClientBuilder applicationContext(String applicationContext) {
        this.applicationContext = applicationContext;
        return this;
    }

    public AuthClientBuilder registerClientComponent(Class<?> component) {
        return this;
    }

    public AuthClientBuilder errorHandler(AuthClient.AuthClientResponseErrorHandler errorHandler) {
        return this;
    }

    public AuthClientBuilder loginHandler(AuthClient.LoginHandler loginHandler) {
        return this;
    }

    public AuthClient build() {
        return new AuthClient(protocol + "://" + host + ":" + port + "/" + applicationContext);
    }
}
