// Stand-in for the auth (sign-in) server's client library: it calls no server. validateToken
// answers from the users file auth-users.properties on the classpath.
package com.mivaza.auth.api.client.http;

import com.mivaza.auth.api.client.model.identity.SessionDto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class AuthClient {

    private static final Logger LOG = Logger.getLogger(AuthClient.class.getName());
    private static final String USERS_FILE = "auth-users.properties";

    private final Properties users = new Properties();

    AuthClient(String url) {
        try (InputStream in = AuthClient.class.getClassLoader().getResourceAsStream(USERS_FILE)) {
            users.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOG.info("Auth client stand-in (configured for " + url + ") knows " + users.size() + " tokens");
    }

    public static AuthClientBuilder getBuilder() {
        return new AuthClientBuilder();
    }

    /**
     * The session of a token listed in the users file, null for an unknown or expired one.
     */
    public SessionDto validateToken(String token) {
        String user = token == null ? null : users.getProperty(token);
        if (user == null) {
            return null;
        }
        // user id, user name, tenant, roles separated by ";", expiry (ISO-8601 instant)
        String[] fields = user.split(",");
        Date expiredAt = Date.from(Instant.parse(fields[4]));
        if (expiredAt.before(new Date())) {
            return null;
        }
        return new SessionDto(fields[0], fields[1], fields[2], Arrays.asList(fields[3].split(";")), expiredAt);
    }

    /** The stand-in receives no error responses. */
    public static class AuthClientResponseErrorHandler {
    }

    /** The stand-in signs in nowhere. */
    public static class LoginHandler {
        public LoginHandler(String userName, String password) {
        }
    }
}
