package com.mivaza.blogic.common.auth;

import com.google.common.cache.Cache;

import java.security.SecureRandom;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.time.DateUtils;

public abstract class AuthenticationHandler {

    public static final String USER_ID = "USER_ID";

    public static final String USER_NAME = "USER_NAME";

    public static final String USER_ROLE = "USER_ROLE";

    private static final SecureRandom SESSION_GENERATOR = new SecureRandom();

    protected long sessionExpirationSecs = 600;

    protected Cache<String, SessionInfo> sessionCache;

    private ThreadLocal<SessionInfo> currentSession = new ThreadLocal<SessionInfo>();

    @PostConstruct
    protected abstract void init();

    protected abstract SessionInfo sessionNotFound(String tokenHeader);

    /**
     * Returns the {@link SessionInfo} which is extracted from the given {@code tokenHeader}.
     * <p/>
     * The default implementation extracts the userId from the {@code tokenHeader} then looks up
     * the cached session of that user. If the cached sessionId is identical
     * with the {@code sessionId} inside tokenHeader, then the expirationDate in sessionInfo is updated and it is returned.
     * Otherwise {@link #sessionNotFound(String)} is called.
     *
     * @param tokenHeader the base64 encoded token value
     * @return a copy of the SessionInfo for the sessionId inside tokenHeader
     * or null if tokenHeader is invalid or the session isn't found.
     */
    public SessionInfo getSessionInfo(String tokenHeader) {
        Token token = Token.fromHeader( tokenHeader );
        if( token == null ) {
            return null;
        }
        SessionInfo sessionInfo = sessionCache.getIfPresent(token.getUserId());
        if ( sessionInfo != null ) {
            if (sessionInfo.getSessionId().equals(token.getSessionId())) {
                sessionInfo.setExpirationDate(getExpirationTime().getTime());
            } else {
                sessionInfo = null;
            }
        }
        if (sessionInfo == null) {
            sessionInfo = sessionNotFound(tokenHeader);
        }
        return sessionInfo == null ? null : sessionInfo.clone();
    }

    /**
     * Invalidates the cached session of the user in the given {@code tokenHeader}, if one is found
     * with the token's sessionId.
     *
     * @param tokenHeader  the base64 encoded token value
     * @return whether the attempt of invalidating the session succeeded
     */
    public boolean invalidateToken(String tokenHeader){
        Token token = Token.fromHeader( tokenHeader );
        if( token == null ) {
            return false;
        }
        SessionInfo sessionInfo = sessionCache.getIfPresent( token.getUserId() );
        if( sessionInfo != null && sessionInfo.getSessionId().equals( token.getSessionId() ) ){
            sessionCache.invalidate( token.getUserId() );
            return true;
        }
        return false;
    }

    /**
     * Creates a session for the given userId if none is cached, and returns the Token representative.
     * @param userId userId
     * @param userName userName
     * @param roleCodes roleCodes
     * @return Token
     */
    public Token obtainToken( String userId, String userName, String tenantName , String[] roleCodes ){
        if( userId == null || userName == null || roleCodes == null ){
            return null;
        }
        SessionInfo sessionInfo = sessionCache.getIfPresent(userId);
        Date expirationTime = getExpirationTime();
        if ( sessionInfo == null ) {
            sessionInfo = new SessionInfo( userId , userName, tenantName, roleCodes, expirationTime.getTime(), generateSessionId() );
            sessionCache.put(userId, sessionInfo);
        }
        return Token.builder()
                .userId( sessionInfo.getUserId() )
                .sessionId( sessionInfo.getSessionId() )
                .expiredAt( expirationTime )
                .originExpiredAt( String.valueOf( sessionInfo.getExpirationDate() ) )
                .build();
    }

    public SessionInfo getSessionInfo(){
        SessionInfo sessionInfo = currentSession.get();
        return sessionInfo == null ? null : sessionInfo.clone();
    }


    public void associateSession( SessionInfo sessionInfo){
        currentSession.set( sessionInfo );
    }

    /**
     * Returns an expiration time based on {@link #sessionExpirationSecs}
     * @return expiration time
     */
    private Date getExpirationTime(){
        return DateUtils.addSeconds( new Date() , (int) sessionExpirationSecs );
    }

    private static String generateSessionId(){
        byte[] bytes = new byte[16];
        SESSION_GENERATOR.nextBytes( bytes );
        StringBuilder sb = new StringBuilder( bytes.length * 2 );
        for ( byte b : bytes ) {
            sb.append( String.format( "%02x", b & 0xff ) );
        }
        return sb.toString();
    }

    protected void cacheSession( SessionInfo sessionInfo ){
        sessionCache.put(sessionInfo.getUserId(), sessionInfo );
    }
}
