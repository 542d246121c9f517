/*
 * Keeps sessions in a local cache and asks the remote auth service when a token's session is not
 * cached.
 */
package com.mivaza.blogic.common.auth;

import com.mivaza.auth.api.client.model.identity.SessionDto;
import com.mivaza.blogic.common.cache.LocalCacheImpl;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class AuthenticationHandlerImpl extends AuthenticationHandler {

    @Autowired
    private AuthClientService authClientService;

    @Override
    @PostConstruct
    protected void init() {
        // Entries expire sessionExpirationSecs after their put, not after last access, so
        // refreshing a session's expirationDate does not extend its cache life.
        sessionCache = new LocalCacheImpl<String, SessionInfo>( sessionExpirationSecs , TimeUnit.SECONDS , LocalCacheImpl.CacheType.EXPIRED_AFTER_WRITE );
    }

    @Override
    protected SessionInfo sessionNotFound(String tokenHeader) {
        SessionDto sessionDto = authClientService.validateToken( tokenHeader );
        SessionInfo sessionInfo = null;
        Token token = Token.fromHeader(tokenHeader);
        // User data comes from the service and the session id from the token, so both are
        // required; caching under the user id keeps the next lookup local.
        if ( sessionDto != null && token != null ) {
            sessionInfo = new SessionInfo(
                    sessionDto.getUserId(),
                    sessionDto.getUserName(),
                    sessionDto.getTenantName(),
                    sessionDto.getUserRoles().toArray(new String[0]),
                    sessionDto.getExpiredAt().getTime(),
                    token.getSessionId());
            cacheSession(sessionInfo);
        }
        return sessionInfo;
    }
}
