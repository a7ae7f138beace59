package com.alnerex.generic.security;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

// Stand-in for the sign-in service: the user is the request's remote user, signed in by the container.
public class Helper {

    public static String getCurrentUserId() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes)
            return ((ServletRequestAttributes) attributes).getRequest().getRemoteUser();
        return null;
    }
}
