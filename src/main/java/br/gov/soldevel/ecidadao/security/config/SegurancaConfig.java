/*
 * Configures web security. URLs matching the configured protected pattern require authentication
 * and all other URLs are open. Unauthenticated access is answered by
 * Http401UnAuthorizedEntryPoint, and /logout is handled by CustomLogoutSuccessHandler. Two filters
 * are inserted: an OAuth2 client filter on /login/openid, which exchanges the authorization code
 * with the provider and reads the token as a JWT, and JwtAutenticacaoFiltro, which runs before the
 * username/password filter. The success handler, the logout handler and the JWT filter all receive
 * the same CookieUtil bean, built with the configured domain.
 */
package br.gov.soldevel.ecidadao.security.config;

import br.gov.soldevel.ecidadao.security.AuthenticationFailHandler;
import br.gov.soldevel.ecidadao.security.AuthenticationSuccessHandler;
import br.gov.soldevel.ecidadao.security.CustomLogoutSuccessHandler;
import br.gov.soldevel.ecidadao.security.Http401UnAuthorizedEntryPoint;
import br.gov.soldevel.ecidadao.security.jwt.ECidadaoJwtAccessTokenConverter;
import br.gov.soldevel.ecidadao.security.jwt.JwtAutenticacaoFiltro;
import br.gov.soldevel.ecidadao.security.jwt.JwtUtil;
import br.gov.soldevel.ecidadao.security.util.CookieUtil;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.filter.OAuth2ClientContextFilter;
import org.springframework.security.oauth2.client.filter.OAuth2ClientAuthenticationProcessingFilter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * Registers AutenticacaoProperties as a bean, which is what lets it be autowired below.
 */
@EnableConfigurationProperties(AutenticacaoProperties.class)
@Configuration
@EnableOAuth2Client
@EnableCaching
public class SegurancaConfig extends WebSecurityConfigurerAdapter {

    @Autowired
    private OAuth2ClientContext oauth2ClientContext;

    @Autowired
    private AutenticacaoProperties autenticacaoProperties;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The specific matcher has to precede anyRequest, because matchers are tried in order and
        // anyRequest().permitAll() would otherwise match everything first.
        http.
                authorizeRequests().
                antMatchers(autenticacaoProperties.getSistema().getUrlPatternProtegido()).
                authenticated().
                anyRequest().
                permitAll().
                and().
                exceptionHandling().authenticationEntryPoint(new Http401UnAuthorizedEntryPoint()).
                and().
                logout().logoutUrl("/logout").
                logoutSuccessHandler(customLogoutSuccessHandler()).
                and().
                csrf().disable().
                addFilterBefore(ssoFilter(), BasicAuthenticationFilter.class).
                addFilterBefore(new JwtAutenticacaoFiltro(jwtUtil(), cookieUtil()), UsernamePasswordAuthenticationFilter.class);
    }

    /**
     * Runs the filter that turns the redirect to the provider into a response before Spring Security's chain.
     */
    @Bean
    public FilterRegistrationBean<OAuth2ClientContextFilter> oauth2ClientContextFilterRegistration(OAuth2ClientContextFilter filter) {
        FilterRegistrationBean<OAuth2ClientContextFilter> registration = new FilterRegistrationBean<>(filter);
        // A lower order runs earlier, so placing this filter 10 before the security chain's
        // default order puts it outside the chain and lets it catch what the chain throws.
        registration.setOrder(SecurityProperties.DEFAULT_FILTER_ORDER - 10);
        return registration;
    }

    @Bean
    public CacheManager autorizacaoCacheManager() {
        // Creates each named cache on first use and never evicts its entries.
        return new ConcurrentMapCacheManager();
    }

    @Bean
    public CustomLogoutSuccessHandler customLogoutSuccessHandler() {
        return new CustomLogoutSuccessHandler(cookieUtil(), autenticacaoProperties.getSistema().getRedirecionaLogoutSucesso());
    }

    private Filter ssoFilter() {
        // Only requests to /login/openid trigger the code exchange; other paths pass through this
        // filter.
        OAuth2ClientAuthenticationProcessingFilter ecidadaoFilter = new OAuth2ClientAuthenticationProcessingFilter("/login/openid");
        OAuth2RestTemplate ecidadaoTemplate = new OAuth2RestTemplate(autenticacaoProperties, oauth2ClientContext);
        ecidadaoFilter.setRestTemplate(ecidadaoTemplate);
        ecidadaoFilter.setAuthenticationSuccessHandler(authenticationSuccessHandler());
        ecidadaoFilter.setAuthenticationFailureHandler(authenticationFailHandler());

        // With a JwtTokenStore, the authentication is read back from the token itself through the
        // converter rather than from a server-side store.
        DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
        defaultTokenServices.setTokenStore(jwtTokenStore());
        ecidadaoFilter.setTokenServices(defaultTokenServices);

        return ecidadaoFilter;
    }

    @Bean
    public JwtTokenStore jwtTokenStore() {
        return new JwtTokenStore(customJwtAccessTokenConverter());
    }

    @Bean
    public AuthenticationSuccessHandler authenticationSuccessHandler() {
        // Calls such as cookieUtil() inside this configuration class return the single
        // container-managed bean, so every component shares one CookieUtil.
        AuthenticationSuccessHandler authenticationSuccessHandler = new AuthenticationSuccessHandler(cookieUtil());
        // Used whenever the REDIRECT cookie is absent or rejected.
        authenticationSuccessHandler.setDefaultTargetUrl(autenticacaoProperties.getSistema().getRedirecionaLoginSucesso());
        return authenticationSuccessHandler;
    }

    @Bean
    public AuthenticationFailHandler authenticationFailHandler() {
        return new AuthenticationFailHandler();
    }

    @Bean
    public CookieUtil cookieUtil() {
        return new CookieUtil(autenticacaoProperties.getSistema().getDominio());
    }

    @Bean
    public JwtUtil jwtUtil() {
        return new JwtUtil(autenticacaoProperties);
    }

    @Bean
    public ECidadaoJwtAccessTokenConverter customJwtAccessTokenConverter() {
        return new ECidadaoJwtAccessTokenConverter();
    }

}
