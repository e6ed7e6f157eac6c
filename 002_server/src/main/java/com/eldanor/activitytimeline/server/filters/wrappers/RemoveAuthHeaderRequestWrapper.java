/*
 * Wraps a servlet request so that downstream code sees no Authorization header and always reads
 * the os_authstatus attribute as "success". The header stays visible only while a method named
 * shouldEnforceWebSudoProtection is on the current thread's call stack. All other headers and
 * attributes come from the wrapped request.
 */
package com.eldanor.activitytimeline.server.filters.wrappers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Arrays;

public class RemoveAuthHeaderRequestWrapper extends HttpServletRequestWrapper {
    
    public RemoveAuthHeaderRequestWrapper(HttpServletRequest request) {
        super(request);
    }
    
    @Override
    public String getHeader(String name) {
        HttpServletRequest request = (HttpServletRequest) getRequest();
        // The header name is matched case-insensitively, so any casing of Authorization is hidden.
        return "Authorization".equalsIgnoreCase(name) && !isItWebSudoCheck() ? null : request.getHeader(name);
    }
    
    @Override
    public Object getAttribute(String name) {
        if ("os_authstatus".equals(name)) {
            return "success";
        }
        
        return super.getAttribute(name);
    }

    /**
     * Walks the whole current stack on every Authorization lookup and matches by method name only,
     * whatever its class.
     */
    private boolean isItWebSudoCheck() {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        return Arrays.stream(stacktrace).map(StackTraceElement::getMethodName).anyMatch(methodName -> "shouldEnforceWebSudoProtection".equals(methodName));
    }
}
