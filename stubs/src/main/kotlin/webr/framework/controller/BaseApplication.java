// Stand-in for the host web framework's access to the current HTTP request (null outside a request).
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;

public final class BaseApplication {
    public static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private BaseApplication() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }
}
