/*
 * Holds the nested system settings bound under AutenticacaoProperties: the cookie domain, the
 * protected URL pattern, and where to send the browser after login and after logout.
 */
package br.gov.soldevel.ecidadao.security.config;

public class SistemaProperties {

    /**
     * Has no default and stays null unless configured.
     */
    private String dominio;

    /**
     * Passed to antMatchers as the only pattern that requires authentication; every other URL is
     * open.
     */
    private String urlPatternProtegido = "algumastringqualquer";

    /**
     * Both redirect targets default to the site root.
     */
    private String redirecionaLoginSucesso = "/";

    private String redirecionaLogoutSucesso = "/";


    public String getDominio() {
        return dominio;
    }

    public String getUrlPatternProtegido() {
        return urlPatternProtegido;
    }

    public String getRedirecionaLoginSucesso() {
        return redirecionaLoginSucesso;
    }

    public String getRedirecionaLogoutSucesso() {
        return redirecionaLogoutSucesso;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }

    public void setUrlPatternProtegido(String urlPatternProtegido) {
        this.urlPatternProtegido = urlPatternProtegido;
    }

    public void setRedirecionaLoginSucesso(String redirecionaLoginSucesso) {
        this.redirecionaLoginSucesso = redirecionaLoginSucesso;
    }

    public void setRedirecionaLogoutSucesso(String redirecionaLogoutSucesso) {
        this.redirecionaLogoutSucesso = redirecionaLogoutSucesso;
    }

}
