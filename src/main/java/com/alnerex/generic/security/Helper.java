package com.alnerex.generic.security;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: the signed-in user is the user that
 * the servlet container signed in for the current request (its remote user). See the README.
 */
public class Helper {

    /**
     * The signed-in user of the current request; null outside a request or when nobody is signed in.
     */
    public static String getCurrentUserId() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes)
            return ((ServletRequestAttributes) attributes).getRequest().getRemoteUser();
        return null;
    }
}
