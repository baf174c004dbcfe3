package br.gov.soldevel.ecidadao.security;

import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * With no failure URL set, a failed login at /login/openid gets 401.
 */
public class AuthenticationFailHandler extends SimpleUrlAuthenticationFailureHandler {

}
