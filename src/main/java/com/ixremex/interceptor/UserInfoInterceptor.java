/*
 * Holds the caller's remote address in a per-thread slot for the length of one request. preHandle
 * stores it, getClientIp reads it back on the same thread, and afterCompletion clears it. On any
 * other thread, or outside a request, the result is null.
 */
package com.ixremex.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 记下每个请求的来源地址, 供审计日志使用.
 */
public class UserInfoInterceptor extends HandlerInterceptorAdapter {

    private static final ThreadLocal<String> clientIp = new ThreadLocal<String>();

    public static String getClientIp() {
        return clientIp.get();
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        clientIp.set(request.getRemoteAddr());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Servlet threads are reused between requests; without this removal, a later request on
        // the same thread could read a stale address.
        clientIp.remove();
    }
}
