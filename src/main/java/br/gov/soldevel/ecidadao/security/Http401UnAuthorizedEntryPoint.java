/*
 * Ends every unauthenticated request that reaches it with a 401 error and no redirect; sendError
 * commits the response, so nothing may be written to it afterwards.
 */
package br.gov.soldevel.ecidadao.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Answers 401 to an unauthenticated request on the protected URL pattern.
 */
public class Http401UnAuthorizedEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }

}
