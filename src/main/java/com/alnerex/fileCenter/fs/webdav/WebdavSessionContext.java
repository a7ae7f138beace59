package com.alnerex.fileCenter.fs.webdav;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

// Stand-in: the WebDAV side that registers sessions is not in this version.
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
