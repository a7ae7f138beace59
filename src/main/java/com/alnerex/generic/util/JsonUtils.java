/*
 * Serialises objects to JSON with fastjson and writes them to a servlet response as UTF-8 JSON.
 */
package com.alnerex.generic.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String toString(Object object) {
        return JSON.toJSONString(object);
    }

    public static void out(HttpServletResponse response, Object object) throws IOException {
        // The content type is set before getWriter is called, so the writer uses UTF-8.
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(toString(object));
    }
}
