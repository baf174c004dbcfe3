/*
 * Writes, reads and expires the application's cookies, all scoped to one configured domain and the
 * root path.
 */
package br.gov.soldevel.ecidadao.security.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.WebUtils;

public class CookieUtil {

	public enum Parametro {
		TOKEN, JSESSIONID, REDIRECT;
	}

	private String dominio;

	public CookieUtil(String dominio) {
		this.dominio = dominio;
	}

	public void create(HttpServletResponse httpServletResponse, String value, Boolean secure, Integer maxAge) {
		// Only the TOKEN cookie is created here. It is HttpOnly, and the caller supplies its
		// secure flag and lifetime.
		Cookie cookie = new Cookie(Parametro.TOKEN.name(), value);
		cookie.setSecure(secure);
		cookie.setHttpOnly(true);
		cookie.setMaxAge(maxAge);
		cookie.setDomain(dominio);
		cookie.setPath("/");
		httpServletResponse.addCookie(cookie);
	}

	public void clear(HttpServletResponse httpServletResponse) {
		for (Parametro parametro : Parametro.values()) {
			// A max age of 0 deletes the cookie. The domain and path must match those set in
			// create for the browser to replace it.
			Cookie cookie = new Cookie(parametro.name(), null);
			cookie.setMaxAge(0);
			cookie.setHttpOnly(true);
			cookie.setDomain(dominio);
			cookie.setPath("/");
			httpServletResponse.addCookie(cookie);
		}
	}

	public String getDominio() {
		return dominio;
	}

	public String getValue(HttpServletRequest httpServletRequest, Parametro parametro) {
		Cookie cookie = WebUtils.getCookie(httpServletRequest, parametro.name());
		// Returns null when the request has no cookie of that name.
		return cookie != null ? cookie.getValue() : null;
	}

}
