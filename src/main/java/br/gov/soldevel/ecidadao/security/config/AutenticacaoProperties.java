/*
 * Binds the "ecidadao" configuration prefix onto Spring's authorization-code client details and
 * supplies fallbacks for anything left unset. The token, authorization and validation URIs fall
 * back to fixed defaults, and the scope falls back to "openid". Nested system settings sit in a
 * SistemaProperties instance.
 */
package br.gov.soldevel.ecidadao.security.config;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;

@ConfigurationProperties("ecidadao")
public class AutenticacaoProperties extends AuthorizationCodeResourceDetails {

    private final String DEFAULT_URI = "https://scp.brasilcidadao.gov.br/scp";
    private final String DEFAULT_ACCESS_TOKEN_URI = DEFAULT_URI + "/token";
    private final String DEFAULT_USER_AUTHORIZATION_URI = DEFAULT_URI + "/authorize";
    private final String DEFAULT_VALIDACAO_URI = DEFAULT_URI + "/jwk";

    private String validacaoUri;
    /**
     * Starts as an empty instance, so getSistema is non-null unless setSistema is given null.
     */
    private SistemaProperties sistema = new SistemaProperties();
    private String userInfoUri;

    public String getValidacaoUri() {
        return getValorOuPadrao(validacaoUri, DEFAULT_VALIDACAO_URI);
    }

    @Override
    public String getAccessTokenUri() {
        return getValorOuPadrao(super.getAccessTokenUri(), DEFAULT_ACCESS_TOKEN_URI);
    }

    @Override
    public String getUserAuthorizationUri() {
        return getValorOuPadrao(super.getUserAuthorizationUri(), DEFAULT_USER_AUTHORIZATION_URI);
    }

    @Override
    public List<String> getScope() {
        // With no configured scope, the single-element list ["openid"] is returned. Arrays.asList
        // makes it fixed-size, so callers cannot add to it.
        return getValorOuPadrao(super.getScope(), Arrays.asList("openid"));
    }

    @Override
    public boolean isScoped() {
        // Overridden to follow getScope, so the "openid" default makes this true even when no
        // scope is configured.
        return !getScope().isEmpty();
    }

    /**
     * Only null selects the default; an empty string or an empty list is kept as it is.
     */
    private <T> T getValorOuPadrao(T valor, T valorPadrao) {
        return valor != null ? valor : valorPadrao;
    }

    public void setValidacaoUri(String validacaoUri) {
        this.validacaoUri = validacaoUri;
    }

    public void setSistema(SistemaProperties sistema) {
        this.sistema = sistema;
    }

    public SistemaProperties getSistema() {
        return sistema;
    }

    public String getUserInfoUri() {
        return userInfoUri;
    }

    public void setUserInfoUri(String userInfoUri) {
        this.userInfoUri = userInfoUri;
    }
}
