/*
 * Shares one application context among all tests, with a JDK HTTP server on a free loopback port
 * registered as the provider before the context reads its properties. Tokens are signed with
 * jose4j: CHAVE is the key the provider publishes, and CHAVE_FORJADA is never published. The keys,
 * the fetch counter and the AutenticacaoProperties bean are shared by all tests, so a test that
 * changes a property puts it back.
 */
package br.gov.soldevel.ecidadao.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.gov.soldevel.ecidadao.security.config.AutenticacaoProperties;
import br.gov.soldevel.ecidadao.security.config.SegurancaConfig;
import br.gov.soldevel.ecidadao.security.jwt.JwtUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Runs each job through SegurancaConfig as a Spring Boot web app imports it, against a provider served by
 * the test itself on localhost (JWK set, token endpoint and user info).
 */
@SpringBootTest(properties = {"ecidadao.client-id=teste", "ecidadao.client-secret=segredo",
        "ecidadao.sistema.dominio=localhost", "ecidadao.sistema.url-pattern-protegido=/api/**",
        "ecidadao.sistema.redireciona-login-sucesso=/inicio", "ecidadao.sistema.redireciona-logout-sucesso=/saida"})
@AutoConfigureMockMvc
class SegurancaConfigTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(SegurancaConfig.class)
    @RestController
    static class Aplicacao {

        @GetMapping("/publico")
        String publico() {
            return "ok";
        }

        @GetMapping("/api/usuario")
        Map<String, Object> usuario(@RequestAttribute("user") Usuario user, Authentication authentication) {
            return Map.of("user", user, "autorizacoes", AuthorityUtils.authorityListToSet(authentication.getAuthorities()));
        }
    }

    private static final RsaJsonWebKey CHAVE = gerarChave();
    // Carries the same key id "chave" as CHAVE, so a token it signs can only be told apart by its
    // signature.
    private static final RsaJsonWebKey CHAVE_FORJADA = gerarChave();
    // Atomic because the server's handler thread increments it while the test thread reads it;
    // counts requests to /jwk.
    private static final AtomicInteger BUSCAS_DE_CHAVES = new AtomicInteger();
    // What the token endpoint hands out for an accepted code: subject "12345678901", audience
    // "teste" equal to the client id, "amr" as the single string "pwd,otp", and an expiry 60
    // minutes after the class is loaded.
    private static final String TOKEN_EMITIDO = token(CHAVE, "12345678901", "teste", "amr", "pwd,otp", 60);

    // Runs before the context is created, so the server is already listening and its URLs are set
    // when SegurancaConfig reads them.
    @DynamicPropertySource
    static void provedor(DynamicPropertyRegistry registro) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/jwk", troca -> {
            BUSCAS_DE_CHAVES.incrementAndGet();
            responder(troca, 200, new JsonWebKeySet(CHAVE).toJson());
        });
        servidor.createContext("/token", troca -> {
            // The code is accepted only when the form body contains "code=bom"; any other code
            // gets 400 invalid_grant, which codigoRecusadoPeloProvedorResponde401 relies on.
            boolean aceito = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("code=bom");
            responder(troca, aceito ? 200 : 400, aceito ? "{\"access_token\":\"" + TOKEN_EMITIDO
                    + "\",\"token_type\":\"bearer\",\"expires_in\":3600}" : "{\"error\":\"invalid_grant\"}");
        });
        // Answers the same body for any token; the upper-case name is what
        // userInfoVemDoProvedorQuandoConfigurado expects back as "Maria Do Provedor".
        servidor.createContext("/userinfo", troca -> responder(troca, 200, "{\"nome\":\"MARIA DO PROVEDOR\",\"cpf\":\"1\"}"));
        servidor.start();
        String uri = "http://localhost:" + servidor.getAddress().getPort();
        registro.add("ecidadao.validacao-uri", () -> uri + "/jwk");
        registro.add("ecidadao.access-token-uri", () -> uri + "/token");
        // Nothing serves /authorize: MockMvc does not follow redirects, and entrar only checks the
        // URL the redirect points to.
        registro.add("ecidadao.user-authorization-uri", () -> uri + "/authorize");
    }

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JwtUtil jwtUtil;

    @Autowired
    private AutenticacaoProperties autenticacaoProperties;

    @Test
    void padraoProtegidoResponde401EOutraUrl200() throws Exception {
        // Without a TOKEN cookie the protected pattern gives 401 rather than a redirect to sign
        // in, while a path outside it needs no credentials.
        mockMvc.perform(get("/api/usuario")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/publico")).andExpect(status().isOk());
    }

    @Test
    void logoutLimpaOsCookiesERedireciona() throws Exception {
        esperarCookiesLimpos(mockMvc.perform(get("/logout").cookie(new Cookie("TOKEN", TOKEN_EMITIDO))))
                .andExpect(redirectedUrl("/saida"));
    }

    @Test
    void loginPeloProvedorGuardaOTokenNoCookie() throws Exception {
        // The TOKEN cookie holds the provider's access token exactly, HttpOnly, on the configured
        // domain "localhost" and path "/".
        entrar("bom")
                .andExpect(redirectedUrl("/inicio"))
                .andExpect(cookie().value("TOKEN", TOKEN_EMITIDO))
                .andExpect(cookie().httpOnly("TOKEN", true))
                .andExpect(cookie().domain("TOKEN", "localhost"))
                .andExpect(cookie().path("TOKEN", "/"));
        // A REDIRECT cookie sends that sign-in there, and only that one.
        entrar("bom", new Cookie("REDIRECT", "/painel"))
                .andExpect(redirectedUrl("/painel"))
                .andExpect(header().stringValues("Set-Cookie", hasItem(startsWith("TOKEN=" + TOKEN_EMITIDO))));
        // MockMvc keeps no cookies between calls and entrar opens a new session, so this sign-in
        // carries no REDIRECT and falls back to "/inicio".
        entrar("bom").andExpect(redirectedUrl("/inicio"));
        // Only a path, or a URL on the cookies' domain, is followed.
        entrar("bom", new Cookie("REDIRECT", "http://app.localhost/painel")).andExpect(redirectedUrl("http://app.localhost/painel"));
        entrar("bom", new Cookie("REDIRECT", "https://externo.example/")).andExpect(redirectedUrl("/inicio"));
    }

    @Test
    void semPropriedadesDoSistemaSobeComOsPadroes() {
        // A separate context built from Aplicacao alone, without the test's fixed or dynamic
        // properties, so it checks that SegurancaConfig starts with no ecidadao properties set.
        new WebApplicationContextRunner().withUserConfiguration(Aplicacao.class)
                .run(contexto -> assertThat(contexto).hasNotFailed());
    }

    @Test
    void codigoRecusadoPeloProvedorResponde401() throws Exception {
        // Code "ruim" makes the token endpoint answer 400, so the callback fails with 401 and no
        // TOKEN cookie is set.
        entrar("ruim")
                .andExpect(status().isUnauthorized())
                .andExpect(cookie().doesNotExist("TOKEN"));
    }

    @Test
    void cookieAutenticaOUsuarioComAsAutorizacoesDoToken() throws Exception {
        // Here "amr" is a JSON array; the name "JOÃO DA silva" comes back as "João Da Silva" and
        // the subject "98765432100" as "987.654.321-00".
        usuario(token(CHAVE, "98765432100", "teste", "amr", List.of("pwd", "otp"), 60))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user.nome").value("João Da Silva"))
                .andExpect(jsonPath("$.user.cpf").value("987.654.321-00"))
                .andExpect(jsonPath("$.autorizacoes", containsInAnyOrder("pwd", "otp")));
        // A token with no audience and its authority in "auth_factor" as a plain string still
        // yields a user, with the one authority "certificado".
        usuario(token(CHAVE, "98765432101", null, "auth_factor", "certificado", 60))
                .andExpect(jsonPath("$.autorizacoes[0]").value("certificado"));
    }

    @Test
    void userInfoVemDoProvedorQuandoConfigurado() throws Exception {
        // Points the user-info URI at the test server by swapping "/jwk" for "/userinfo?token=",
        // so the name comes from the provider instead of from the token.
        String userInfoUri = autenticacaoProperties.getValidacaoUri().replace("/jwk", "/userinfo?token=");
        autenticacaoProperties.setUserInfoUri(userInfoUri);
        try {
            usuario(token(CHAVE, "98765432102", "teste", "amr", "pwd", 60))
                    .andExpect(jsonPath("$.user.nome").value("Maria Do Provedor"));
        } finally {
            // The properties bean is shared by every test in the context, so the URI is reset to
            // null even when the assertion fails.
            autenticacaoProperties.setUserInfoUri(null);
        }
    }

    @Test
    void tokenForjadoExpiradoOuDeOutroClienteResponde401ELimpaOsCookies() throws Exception {
        // Three rejected cases: signed with the unpublished key, expired a minute ago (minutos
        // -1), and audience "outro" instead of the client id "teste"; each must give 401 and
        // expire all three cookies.
        for (String token : new String[] {token(CHAVE_FORJADA, "98765432103", "teste", "amr", "pwd", 60),
                token(CHAVE, "98765432104", "teste", "amr", "pwd", -1),
                token(CHAVE, "98765432105", "outro", "amr", "pwd", 60)}) {
            esperarCookiesLimpos(usuario(token)).andExpect(status().isUnauthorized());
        }
    }

    @Test
    void segundaRequisicaoComOMesmoTokenNaoBuscaChaves() throws Exception {
        String token = token(CHAVE, "98765432106", "teste", "amr", "pwd", 60);
        usuario(token).andExpect(status().isOk());
        // Read after the first call, since earlier tests may already have fetched keys; an
        // unchanged count means the second call made no /jwk request.
        int buscas = BUSCAS_DE_CHAVES.get();
        usuario(token).andExpect(status().isOk());
        assertThat(BUSCAS_DE_CHAVES.get()).isEqualTo(buscas);
    }

    @Test
    void decodeAndVerifyDevolveAsClaimsVerificadas() throws Exception {
        assertThat(jwtUtil.decodeAndVerify(token(CHAVE, "98765432107", "teste", "amr", "pwd", 60)))
                .contains("\"sub\":\"98765432107\"");
    }

    private ResultActions entrar(String codigo, Cookie... cookies) throws Exception {
        // The same session serves both requests, so the state stored when the sign-in starts is
        // there when the callback arrives.
        MockHttpSession sessao = new MockHttpSession();
        // Without a code, /login/openid answers with a redirect to the provider's authorization
        // URL, whose query is checked next.
        String autorizacao = mockMvc.perform(get("/login/openid").session(sessao))
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(autorizacao).startsWith(autenticacaoProperties.getUserAuthorizationUri() + "?")
                .contains("client_id=teste", "response_type=code", "redirect_uri=http://localhost/login/openid", "scope=openid");
        String state = UriComponentsBuilder.fromUriString(autorizacao).build().getQueryParams().getFirst("state");
        MockHttpServletRequestBuilder retorno = get("/login/openid").session(sessao).param("code", codigo).param("state", state);
        // cookie() rejects an empty array, so it is called only when cookies were passed.
        return mockMvc.perform(cookies.length > 0 ? retorno.cookie(cookies) : retorno);
    }

    private ResultActions usuario(String token) throws Exception {
        return mockMvc.perform(get("/api/usuario").cookie(new Cookie("TOKEN", token)));
    }

    // maxAge fails when the named cookie is missing, so each of the three must be sent back as an
    // expired cookie.
    private static ResultActions esperarCookiesLimpos(ResultActions resultado) throws Exception {
        for (String nome : new String[] {"TOKEN", "JSESSIONID", "REDIRECT"}) {
            resultado.andExpect(cookie().maxAge(nome, 0));
        }
        return resultado;
    }

    // A null aud leaves the audience claim out; autorizacoes may be a String or a List, stored
    // under the claim named by claimAutorizacoes, and a negative minutos gives a token already
    // expired.
    private static String token(RsaJsonWebKey chave, String sub, String aud, String claimAutorizacoes, Object autorizacoes, int minutos) {
        try {
            JwtClaims claims = new JwtClaims();
            claims.setSubject(sub);
            if (aud != null) {
                claims.setAudience(aud);
            }
            claims.setClaim("name", "JOÃO DA silva");
            claims.setClaim(claimAutorizacoes, autorizacoes);
            claims.setExpirationTimeMinutesInTheFuture(minutos);
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.toJson());
            jws.setKey(chave.getPrivateKey());
            jws.setKeyIdHeaderValue("chave");
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            return jws.getCompactSerialization();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static RsaJsonWebKey gerarChave() {
        try {
            RsaJsonWebKey chave = RsaJwkGenerator.generateJwk(2048);
            chave.setKeyId("chave");
            return chave;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(status, bytes.length);
        troca.getResponseBody().write(bytes);
        troca.close();
    }
}
