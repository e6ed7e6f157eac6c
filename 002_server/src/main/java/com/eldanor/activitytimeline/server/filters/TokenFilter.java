/*
 * Servlet filter that logs requests marked as coming from the ActivityTimeline service into Jira,
 * using a username and API token sent as Basic auth. doFilter acts only when the request-origin
 * header matches and no remote user is set. It decodes the header and passes the pair to
 * processTokenLogin, which looks up the user and token and asks ATJiraSessionManager to log the
 * user in. After a successful login the request goes on wrapped in RemoveAuthHeaderRequestWrapper,
 * except a POST to the auth session endpoint, which this filter answers with JSON session and
 * login info. In every other case the request reaches the chain unchanged.
 */
package com.eldanor.activitytimeline.server.filters;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanor.activitytimeline.server.dao.APIToken;
import com.eldanor.activitytimeline.server.dao.impl.APITokenDAO;
import com.eldanor.activitytimeline.server.filters.dto.AuthInfo;
import com.eldanor.activitytimeline.server.filters.dto.Session;
import com.eldanor.activitytimeline.server.filters.wrappers.RemoveAuthHeaderRequestWrapper;
import com.eldanor.activitytimeline.server.service.ATJiraSessionManager;
import com.eldanor.activitytimeline.server.service.ATUserManager;
import com.eldanor.activitytimeline.server.utils.HeaderUtils;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class TokenFilter implements Filter {
	private static final Logger LOGGER = LoggerFactory.getLogger(TokenFilter.class);

	private final APITokenDAO apiTokenDao;
	private final ATUserManager atUserManager;
	private final ATJiraSessionManager atJiraSessionManager;
	@ComponentImport
	private final LoginService loginService;
	private final LoginStore loginStore;

	@Inject
	public TokenFilter(APITokenDAO apiTokenDao, LoginService loginService, ATUserManager atUserManager,
					   ATJiraSessionManager atJiraSessionManager) {
		this.atUserManager = atUserManager;
		this.apiTokenDao = apiTokenDao;
		this.loginService = loginService;
		this.atJiraSessionManager = atJiraSessionManager;

		// LoginStore is fetched from ComponentAccessor at construction instead of being injected;
		// processTokenLogin uses it to record successful logins.
		loginStore = ComponentAccessor.getComponentOfType(LoginStore.class);
	}

	@Override
	public void init(FilterConfig filterConfig) {
		LOGGER.debug("-------ActivityTimeline Token Filter Init----------------");
	}

	@Override
	public void destroy() {
		LOGGER.debug("-------------ActivityTimeline Token Filter Destroy----------------");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		// Non-HTTP requests, requests without the origin header and requests that already have a
		// remote user all fall through to chain.doFilter unchanged.
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			if (isRequestFromATService((HttpServletRequest) request)) {
				HttpServletRequest httpServletRequest = (HttpServletRequest) request;
				HttpServletResponse httpServletResponse = (HttpServletResponse) response;

				String remoteUser = httpServletRequest.getRemoteUser();

				LOGGER.trace("[AT Auth] Remote User exists: {} {}", remoteUser != null, remoteUser);
				// A token login is tried only for anonymous requests, so an already authenticated
				// user is never replaced.
				if (remoteUser == null) {
					TokenAuthDetails usernameTokenPair = null;

					LOGGER.trace("[AT Auth] Basic auth");
					String authHeader = httpServletRequest.getHeader("Authorization");

					// A header with no payload after the scheme is skipped and one with invalid
					// Base64 decodes to nothing, so both pass through unchanged.
					if (StringUtils.isNotEmpty(authHeader) && "basic".equalsIgnoreCase(authHeader.split(" ")[0]) && authHeader.split(" ").length > 1) {
						String decodedAuthHeader;
						try {
							decodedAuthHeader = new String(Base64.getDecoder().decode(authHeader.split(" ")[1]));
						} catch (IllegalArgumentException e) {
							decodedAuthHeader = "";
						}

						LOGGER.trace("[AT Auth] Auth header decoded.");

						// A decoded value "user:abc" gives ["user","abc"]; a value without a colon
						// gives one element and is skipped, and any parts after a second colon are
						// ignored.
						String[] decodedTokenData = decodedAuthHeader.split(":");

						if (decodedTokenData.length < 2) {
							LOGGER.trace("[AT Auth] Invalid format of decoded auth header.");
						} else {
							// Only the token part is trimmed; the username is passed exactly as
							// decoded.
							usernameTokenPair = new TokenAuthDetails(decodedTokenData[0], decodedTokenData[1].trim());
						}
					}

					if (usernameTokenPair == null) {
						LOGGER.trace("[AT Auth] Username and token (password) were not initialized.");
					} else if (!usernameTokenPair.notEmpty()) {
						LOGGER.trace("[AT Auth] Username or token (password) is empty.");
					} else {
						// When the login fails, the chain still receives the original request with
						// its Authorization header.
						boolean loggedIn = processTokenLogin(usernameTokenPair, httpServletRequest, httpServletResponse);
						LOGGER.trace("[AT Auth] User logged in successfully: " + loggedIn);

						if (loggedIn) {
							// Downstream filters and resources see this wrapper, not the original
							// request.
							request = new RemoveAuthHeaderRequestWrapper(httpServletRequest);

							// This filter answers the session endpoint itself and skips the chain,
							// so Jira's own handler never runs for this request.
							if (isSessionEndpoint(httpServletRequest)) {
								composeResponse(httpServletRequest, httpServletResponse, usernameTokenPair.getUsername());
								return;
							}
						}
					}
				}
			}
		}

		chain.doFilter(request, response);
	}

	private static boolean isRequestFromATService(HttpServletRequest request) {
		// The match is exact and case-sensitive, so "ActivityTimeline" would not count.
		boolean isRequestFromATService = "activitytimeline".equals(request.getHeader("request-origin"));

		LOGGER.trace("[AT Auth] Is request from AT Service: {}", isRequestFromATService);

		return isRequestFromATService;
	}

	private boolean processTokenLogin(TokenAuthDetails usernameToken, HttpServletRequest httpServletRequest,
									  HttpServletResponse httpServletResponse) {
		boolean loggedIn = false;
		// The user and the token are both fetched before any check, then tested in order: user
		// exists, user active, token found, token not expired. A session login is tried only when
		// all four pass, and the first failing check decides which warning is logged.
		ApplicationUser user = atUserManager.getUserByName(usernameToken.getUsername());

		LOGGER.trace("[AT Auth] User: " + user);

		APIToken token = apiTokenDao.checkToken(usernameToken.getUsername(), usernameToken.getPassword());

		if (user == null) {
			LOGGER.warn("[AT Auth] User from token not found [" + usernameToken.getUsername() + "]");
		} else if (!user.isActive()) {
			LOGGER.warn("[AT Auth] User from token is not active [" + usernameToken.getUsername() + "]");
		} else if (token == null) {
			LOGGER.warn("[AT Auth] Invalid Token. User [" + user + "] was not logged in.");
		} else if (isTokenExpired(token)) {
			LOGGER.warn("[AT Auth] API Token for [" + user + "] is Expired");
		} else {
			loggedIn = atJiraSessionManager.loginUser(httpServletRequest, httpServletResponse, user);

			if (loggedIn) {
				// Only successful logins are recorded; failures are logged but not passed to
				// LoginStore.
				loginStore.recordLoginAttempt(user, true);
				LOGGER.debug("[AT Auth]" + user + " has been authenticated via API Token.");
			}
		}

		return loggedIn;
	}

	private void composeResponse(HttpServletRequest httpServletRequest,
								 HttpServletResponse httpServletResponse, String username) {
		// An IOException while writing is printed and swallowed, and doFilter still returns
		// without forwarding the request.
		try {
			httpServletResponse.setStatus(HttpServletResponse.SC_OK);
			httpServletResponse.setContentType("application/json");
			httpServletResponse.setCharacterEncoding("UTF-8");

			ObjectMapper mapper = new ObjectMapper();
			String responseBody = mapper.writeValueAsString(createAuthInfo(httpServletRequest, username));

			httpServletResponse.getWriter().write(responseBody);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private AuthInfo createAuthInfo(HttpServletRequest httpServletRequest, String username) {
		// getSession(false) does not create a session, so this depends on the session set up by
		// the login just before it.
		Session session = new Session(HeaderUtils.getSessionCookieName(httpServletRequest),
				httpServletRequest.getSession(false).getId());

		return new AuthInfo(session, loginService.getLoginInfo(username));
	}

	private boolean isSessionEndpoint(final HttpServletRequest servletRequest) {
		// Strips the context path; for example, URI "/jira/rest/auth/1/session" with context
		// "/jira" gives "/rest/auth/1/session". The path and the method are compared
		// case-insensitively.
		String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());

		return ("/rest/auth/1/session".equalsIgnoreCase(path) || "/rest/auth/latest/session".equalsIgnoreCase(path))
				&& "POST".equalsIgnoreCase(servletRequest.getMethod());
	}

	private boolean isTokenExpired(APIToken token) {
		// A null expiration date means the token never expires. For example, expiry at 1,000 ms
		// and now at 1,500 ms gives -500, so the token is expired; an expiry equal to now gives 0
		// and the token still counts as valid.
		Date today = new Date();
		if (token.getExpirationDate() != null) {
			long expirationCounter = token.getExpirationDate().getTime() - today.getTime();
			return expirationCounter < 0L;
		} else {
			return false;
		}
	}
}
