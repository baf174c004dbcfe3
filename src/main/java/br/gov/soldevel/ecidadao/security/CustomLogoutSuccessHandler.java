/*
 * Expires the library's cookies through CookieUtil on a successful logout, then lets the parent
 * redirect to the URL set at construction. Clearing must come first: the redirect commits the
 * response, and cookies added after that are lost.
 */
package br.gov.soldevel.ecidadao.security;

import br.gov.soldevel.ecidadao.security.util.CookieUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class CustomLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    private CookieUtil cookieUtil;

    public CustomLogoutSuccessHandler(CookieUtil cookieUtil, String redirecionaLogoutSucesso) {
        this.cookieUtil = cookieUtil;
        // The parent accepts only a value starting with "/" or an http(s) URL, so a blank setting
        // fails here, when the handler is built.
        super.setDefaultTargetUrl(redirecionaLogoutSucesso);
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request,
                                HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {

        cookieUtil.clear(response);
        super.onLogoutSuccess(request, response, authentication);
    }

}
