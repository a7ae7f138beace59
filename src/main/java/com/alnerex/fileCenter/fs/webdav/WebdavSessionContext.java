package com.alnerex.fileCenter.fs.webdav;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The WebDAV sessions by access token. The WebDAV side that registers sessions is not in this
 * version, so no token has a session here.
 */
public class WebdavSessionContext {
    private static final WebdavSessionContext INSTANCE = new WebdavSessionContext();

    private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    public static WebdavSessionContext getInstance() {
        return INSTANCE;
    }

    public HttpSession getSession(String token) {
        return sessions.get(token);
    }
}
