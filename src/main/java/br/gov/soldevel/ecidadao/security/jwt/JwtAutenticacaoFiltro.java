/*
 * Servlet filter that authenticates each request from a JWT held in the TOKEN cookie. doFilter
 * reads the cookie through CookieUtil. When the cookie has text, getAuthentication has JwtUtil
 * verify the token, stores the user data as the request attribute "user", and builds a Spring
 * Security authentication whose authorities come from the token's "amr" or "auth_factor" claim. A
 * verification or claim failure surfaces as InvalidJwtException, which clears the cookies and
 * answers 401 without running the rest of the chain.
 */
package br.gov.soldevel.ecidadao.security.jwt;

import br.gov.soldevel.ecidadao.security.util.CookieUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

public class JwtAutenticacaoFiltro extends GenericFilterBean {

    private final Logger log = LoggerFactory.getLogger(JwtAutenticacaoFiltro.class);

    /**
     * Claim names for the authorities: amr is read first, and auth_factor only when amr is absent.
     */
    private static final String AUTHORITIES_KEY = "amr";
    private static final String AUTHORITIES_KEY_OLD = "auth_factor";

    private JwtUtil jwtUtil;
    private CookieUtil cookieUtil;

    public JwtAutenticacaoFiltro(JwtUtil jwtUtil, CookieUtil cookieUtil) {
        this.jwtUtil = jwtUtil;
        this.cookieUtil = cookieUtil;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            // This is null when the cookie is absent. hasText then skips authentication, as it
            // does for a blank value, and the request continues unauthenticated.
            String jwt = this.cookieUtil.getValue(httpServletRequest, CookieUtil.Parametro.TOKEN);
            if (StringUtils.hasText(jwt)) {
                Authentication authentication = this.getAuthentication(httpServletRequest, jwt);
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
            // The chain call sits inside the try, so a failed authentication skips the chain
            // entirely. The chain call itself declares no InvalidJwtException.
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (InvalidJwtException e) {
            // Expires TOKEN, JSESSIONID and REDIRECT so the browser stops resending the refused
            // token.
            this.cookieUtil.clear(httpServletResponse);
            this.log.info("Execeção de segurança", e);
            httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * The claims come from JwtUtil's verification. The subject claim, which verification requires,
     * becomes the principal name, and both the User and the token get an empty password.
     */
    public Authentication getAuthentication(HttpServletRequest httpServletRequest, String token) throws InvalidJwtException {
        try {

            JwtClaims claims = this.jwtUtil.getClaims(token);

            httpServletRequest.setAttribute("user", this.jwtUtil.getUserInfo(token, claims));

            List<GrantedAuthority> authorities = transformarAutorizacoes(claims);

            User principal = new User(claims.getSubject(), "", authorities);

            return new UsernamePasswordAuthenticationToken(principal, "", authorities);
        } catch (MalformedClaimException e) {
            // Rewrapping lets doFilter handle a missing or mistyped claim the same way as a token
            // that fails verification.
            throw new InvalidJwtException(e.getMessage(), e);
        }
    }

    private List<GrantedAuthority> transformarAutorizacoes(JwtClaims claims) throws MalformedClaimException {

        // Prefers "amr" and falls back to "auth_factor". A token with neither is refused. A JSON
        // array, the standard form of "amr", is read as its items joined by commas.
        Object valor = claims.hasClaim(AUTHORITIES_KEY) ? claims.getClaimValue(AUTHORITIES_KEY) : claims.getClaimValue(AUTHORITIES_KEY_OLD);
        if (valor == null) {
            throw new MalformedClaimException("Token sem " + AUTHORITIES_KEY + " nem " + AUTHORITIES_KEY_OLD);
        }
        String claimValue = valor instanceof Collection ? StringUtils.collectionToCommaDelimitedString((Collection<?>) valor) : valor.toString();

        // The split does not trim: "pwd,otp" gives the authorities pwd and otp, while "pwd, otp"
        // keeps the leading space in " otp".
        String[] autorizacoesSplited = claimValue.split(",");

        List<GrantedAuthority> autorizacoes = new ArrayList<>();
        for (String autorizacao: autorizacoesSplited) {
            autorizacoes.add(new SimpleGrantedAuthority(autorizacao));
        }

        return autorizacoes;
    }

}
