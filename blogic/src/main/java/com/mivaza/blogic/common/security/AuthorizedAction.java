package com.mivaza.blogic.common.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// annotation to define the action permission required to invoke a method
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthorizedAction
{
    /**
     * Read through reflection by AuthorizationInterceptor, which is why retention is RUNTIME.
     */
    ActionPermission action();
}
