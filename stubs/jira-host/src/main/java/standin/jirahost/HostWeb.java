/*
 * Three filters run in order for every path. An XSRF cookie is set, the plugin's before-login
 * filters run, and then the user is taken from the session or a Basic header and held in the
 * thread's authentication context for the rest of the chain. Unlike Jira, failed logins are not
 * recorded, web actions get no request parameters bound to them, and web-item conditions see an
 * empty helper.
 */
package standin.jirahost;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The host's own web parts: the XSRF cookie, the login (form at /login.jsp, HTTP Basic, and the
 * user kept in the session), the plugin's before-login filters, its web actions and the page of
 * its web items.
 */
final class HostWeb {

    private final JiraHost host;

    HostWeb(JiraHost host) {
        this.host = host;
    }

    /** Gives the browser an XSRF token cookie when it has none; the request sees it at once. */
    Filter requestFilter() {
        return (ServletRequest request, ServletResponse response, FilterChain chain) -> {
            HttpServletRequest http = (HttpServletRequest) request;
            host.authentication.setLoggedInUser(null);
            if (cookie(http, JiraHost.XSRF_COOKIE) == null) {
                Cookie cookie = new Cookie(JiraHost.XSRF_COOKIE, JiraHost.newXsrfToken());
                cookie.setPath("/");
                ((HttpServletResponse) response).addCookie(cookie);
                request = new HttpServletRequestWrapper(http) {
                    @Override
                    public Cookie[] getCookies() {
                        Cookie[] cookies = http.getCookies() == null ? new Cookie[0] : http.getCookies();
                        Cookie[] withToken = Arrays.copyOf(cookies, cookies.length + 1);
                        withToken[cookies.length] = cookie;
                        return withToken;
                    }
                };
            }
            chain.doFilter(request, response);
        };
    }

    /** Runs the plugin's before-login filters, in their order, ahead of the host's login. */
    Filter beforeLoginFilters() {
        return (request, response, chain) -> new FilterChain() {
            private int next;

            @Override
            public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
                if (next < host.beforeLoginFilters.size()) {
                    host.beforeLoginFilters.get(next++).doFilter(request, response, this);
                } else {
                    chain.doFilter(request, response);
                }
            }
        }.doFilter(request, response);
    }

    /**
     * The request's user: the one kept in the session, else the one of a valid HTTP Basic header.
     * Inactive users are never logged in.
     */
    Filter loginFilter() {
        return (request, response, chain) -> {
            HttpServletRequest http = (HttpServletRequest) request;
            ApplicationUser user = null;
            HttpSession session = http.getSession(false);
            if (session != null && session.getAttribute(JiraHost.SESSION_USER_KEY) instanceof ApplicationUser sessionUser
                    && sessionUser.isActive()) {
                user = sessionUser;
            }
            String authorization = http.getHeader("Authorization");
            if (user == null && authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] credentials = decode(authorization.substring(6)).split(":", 2);
                ApplicationUser basicUser = host.users.getUserByName(credentials[0]);
                if (credentials.length == 2 && basicUser != null && basicUser.isActive()
                        && host.users.checkPassword(credentials[0], credentials[1])) {
                    user = basicUser;
                }
            }
            try {
                host.authentication.setLoggedInUser(user);
                chain.doFilter(user == null ? request : asUser(http, user), response);
            } finally {
                host.authentication.setLoggedInUser(null);
            }
        };
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static HttpServletRequest asUser(HttpServletRequest request, ApplicationUser user) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return user.getName();
            }

            @Override
            public Principal getUserPrincipal() {
                return user::getName;
            }
        };
    }

    /** GET shows the login form; POST checks the password and goes on to os_destination. */
    HttpServlet loginServlet() {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                form(req, resp, null);
            }

            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String username = req.getParameter("os_username");
                ApplicationUser user = host.users.getUserByName(username);
                if (user == null || !user.isActive() || !host.users.checkPassword(username, req.getParameter("os_password"))) {
                    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    form(req, resp, "Sorry, your username and password are incorrect.");
                    return;
                }
                req.getSession(true).setAttribute(JiraHost.SESSION_USER_KEY, user);
                // Only a successful login is recorded; Jira's login manager also records failed
                // attempts, which this servlet simply answers with 401 and the form.
                host.logins.recordLoginAttempt(user, true);
                String destination = req.getParameter("os_destination");
                boolean local = destination != null && destination.startsWith("/") && !destination.startsWith("//");
                // Without a local destination the user lands on this host's web-item page, where
                // Jira would go to its dashboard.
                resp.sendRedirect(req.getContextPath() + (local ? destination : "/webitems"));
            }

            private void form(HttpServletRequest req, HttpServletResponse resp, String error) throws IOException {
                resp.setContentType("text/html;charset=UTF-8");
                String destination = StringUtils.defaultString(req.getParameter("os_destination"));
                resp.getWriter().write("<html><head><title>Log in - Jira stand-in</title></head><body><h1>Log in</h1>"
                        + (error == null ? "" : "<p id=\"login-error\">" + escape(error) + "</p>")
                        + "<form method=\"post\" action=\"" + req.getContextPath() + "/login.jsp\">"
                        + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escape(destination) + "\"/>"
                        + "<label>Username <input name=\"os_username\"/></label> "
                        + "<label>Password <input type=\"password\" name=\"os_password\"/></label> "
                        + "<button type=\"submit\">Log in</button></form></body></html>");
            }
        };
    }

    /**
     * /secure/{alias}.jspa runs the web action of that alias, a new one for each request, and renders
     * the view its result names with the action as $action.
     */
    HttpServlet actionServlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String path = req.getServletPath();
                String alias = path.startsWith("/secure/") ? path.substring("/secure/".length(), path.length() - ".jspa".length()) : null;
                PluginDescriptor.Action action = host.runtime == null ? null : host.runtime.action(alias);
                if (action == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                JiraWebActionSupport instance = (JiraWebActionSupport) host.runtime.newInstance(action.className());
                JiraWebActionSupport.setHttpRequest(req);
                try {
                    // Execute runs on a fresh instance with no request parameters set on it,
                    // whereas Jira's WebWork binds them to the action's setters first.
                    String result = instance.execute();
                    String view = action.views().get(result);
                    if (view == null) {
                        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result);
                        return;
                    }
                    Map<String, Object> context = new HashMap<>();
                    context.put("action", instance);
                    context.put("req", req);
                    context.put("atl_token", cookie(req, JiraHost.XSRF_COOKIE));
                    resp.setContentType("text/html;charset=UTF-8");
                    host.runtime.bean(TemplateRenderer.class).render(view.startsWith("/") ? view.substring(1) : view, context, resp.getWriter());
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    JiraWebActionSupport.setHttpRequest(null);
                }
            }
        };
    }

    /** Lists the plugin's web items whose condition passes for the current user. */
    HttpServlet webItemServlet() {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                ApplicationUser user = host.authentication.getLoggedInUser();
                StringBuilder page = new StringBuilder("<html><head><title>Jira stand-in</title></head><body><h1>Jira stand-in</h1>")
                        .append(user == null ? "<p>Not logged in. <a href=\"" + req.getContextPath() + "/login.jsp\">Log in</a></p>"
                                : "<p>Logged in as " + escape(user.getName()) + "</p>")
                        .append("<ul id=\"web-items\">");
                if (host.runtime != null) {
                    for (PluginDescriptor.WebItem item : host.runtime.webItems()) {
                        if (item.conditionClass() == null
                                || ((AbstractWebCondition) host.runtime.newInstance(item.conditionClass())).shouldDisplay(user, new JiraHelper())) {
                            page.append("<li id=\"").append(escape(item.key())).append("\" data-section=\"").append(escape(item.section()))
                                    .append("\"><a href=\"").append(req.getContextPath()).append(escape(item.link())).append("\">")
                                    .append(escape(item.label())).append("</a></li>");
                        }
                    }
                }
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write(page.append("</ul></body></html>").toString());
            }
        };
    }

    static String cookie(HttpServletRequest request, String name) {
        return request.getCookies() == null ? null : Arrays.stream(request.getCookies())
                .filter(cookie -> name.equals(cookie.getName())).map(Cookie::getValue).findFirst().orElse(null);
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
