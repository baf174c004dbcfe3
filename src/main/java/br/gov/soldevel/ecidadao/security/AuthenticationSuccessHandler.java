/*
 * Finishes a successful OAuth2 login by putting the access token into a cookie through CookieUtil
 * and then redirecting the browser. The access token is read from a request attribute. The target
 * URL comes from the REDIRECT cookie when redirecionamentoPermitido accepts it, and otherwise from
 * the configured default. onAuthenticationSuccess writes the cookies first and then hands over to
 * the superclass, which calls determineTargetUrl and sends the redirect.
 */
package br.gov.soldevel.ecidadao.security;

import br.gov.soldevel.ecidadao.security.util.CookieUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.util.StringUtils;

public class AuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    private CookieUtil cookieUtil;

    public AuthenticationSuccessHandler(CookieUtil cookieUtil) {
        this.cookieUtil = cookieUtil;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {

        String token = (String) request.getAttribute(OAuth2AuthenticationDetails.ACCESS_TOKEN_VALUE);
        // Read from the incoming request, so clearing cookies on the response below does not stop
        // determineTargetUrl from reading the same value later.
        String redirect = cookieUtil.getValue(request, CookieUtil.Parametro.REDIRECT);

        if (!StringUtils.isEmpty(redirect)) {
            cookieUtil.clear(response);
        }

        // This must come before the superclass call, because that call sends the redirect and the
        // response can commit.
        cookieUtil.create(response, token, false, -1);
        super.onAuthenticationSuccess(request, response, authentication);
    }

    /**
     * The REDIRECT cookie's URL for this request only, else the default target URL. Only a path on this site,
     * or an http(s) URL on the cookies' domain or one of its subdomains, is followed.
     */
    @Override
    protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response) {
        String redirect = cookieUtil.getValue(request, CookieUtil.Parametro.REDIRECT);
        return redirecionamentoPermitido(redirect) ? redirect : super.determineTargetUrl(request, response);
    }

    private boolean redirecionamentoPermitido(String redirect) {
        if (StringUtils.isEmpty(redirect)) {
            return false;
        }
        if (redirect.startsWith("/")) {
            return !redirect.startsWith("//") && !redirect.startsWith("/\\");
        }
        String dominio = StringUtils.trimLeadingCharacter(cookieUtil.getDominio(), '.');
        try {
            URI uri = new URI(redirect);
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && host != null && StringUtils.hasLength(dominio)
                    && (host.equalsIgnoreCase(dominio) || host.toLowerCase().endsWith("." + dominio.toLowerCase()));
        } catch (URISyntaxException e) {
            // A malformed URL is treated as not allowed, so the default target is used.
            return false;
        }
    }


}
