/*
 * Wraps a remote authentication client: after Spring injects host, port, protocol, context path
 * and credentials from properties, init builds the client once, and validateToken forwards a token
 * header to it and returns the resulting session description.
 */
package com.mivaza.blogic.common.auth;

import com.mivaza.auth.api.client.http.AuthClient;
import com.mivaza.auth.api.client.http.AuthClientBuilder;
import com.mivaza.auth.api.client.model.identity.SessionDto;
import com.sun.jersey.spi.resource.Singleton;

import javax.annotation.PostConstruct;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Singleton
@Service("auth-client-service")
public class AuthClientService {

    protected AuthClient client;

    @Value("${rest.client.auth.port}")
    protected Integer port;
    @Value("${rest.client.auth.host}")
    protected String host;
    @Value("${rest.client.auth.applicationContext}")
    protected String applicationContext;
    @Value("${rest.client.auth.protocol}")
    protected String protocol;
    @Value("${rest.client.user}")
    protected String userName;
    @Value("${rest.client.password}")
    protected String password;

    /**
     * Runs after property injection, so every builder input is set; until it has run, client is
     * null and validateToken cannot be used.
     */
    @PostConstruct
    protected void init(){
        AuthClientBuilder builder = AuthClient.getBuilder();
        client = builder
                .port( port )
                .protocol( protocol )
                .host(host)
                .applicationContext( applicationContext )
                .registerClientComponent( JacksonJsonProvider.class )
                .errorHandler( new AuthClient.AuthClientResponseErrorHandler() )
                .loginHandler( new AuthClient.LoginHandler( userName ,password ) )
                .build();
    }

    /**
     * Passes the header string unchanged; AuthenticationHandlerImpl treats a null result as an
     * invalid token.
     */
    public SessionDto validateToken(String token){
        return client.validateToken( token );
    }
}
