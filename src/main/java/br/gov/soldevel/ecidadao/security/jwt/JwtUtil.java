/*
 * Verifies JWTs against the signing keys published at the configured validation URI and derives
 * user data from them. getClaims is the core check. decodeAndVerify returns the same claims as
 * JSON, and getUserInfo either fetches the user from a user-info endpoint or builds it from the
 * claims. Each public method caches its result in autorizacaoCacheManager, keyed by its arguments.
 */
package br.gov.soldevel.ecidadao.security.jwt;

import br.gov.soldevel.ecidadao.security.Usuario;
import br.gov.soldevel.ecidadao.security.config.AutenticacaoProperties;
import br.gov.soldevel.ecidadao.security.exception.EcidadaoGenericException;
import br.gov.soldevel.ecidadao.security.util.Util;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class JwtUtil {

	private AutenticacaoProperties autenticacaoProperties;

	public JwtUtil(AutenticacaoProperties autenticacaoProperties) {
		this.autenticacaoProperties = autenticacaoProperties;
	}

	@Cacheable(value = "decodeAndVerify", cacheManager = "autorizacaoCacheManager")
	public String decodeAndVerify(String token) throws InvalidJwtException {
		return getClaims(token).toJson();
	}

	@Cacheable(value = "getClaims", cacheManager = "autorizacaoCacheManager")
	public JwtClaims getClaims(String token) throws InvalidJwtException {
		HttpsJwks httpsJwks = new HttpsJwks(autenticacaoProperties.getValidacaoUri());
		HttpsJwksVerificationKeyResolver httpsJwksKeyResolver = new HttpsJwksVerificationKeyResolver(httpsJwks);

		// The token must have a sub claim and a signature that verifies with a key from the JWKS.
		// An aud claim is optional, but when present it must include the client id.
		JwtConsumer jwtConsumer = new JwtConsumerBuilder().setRequireSubject().setVerificationKeyResolver(httpsJwksKeyResolver)
				.setExpectedAudience(false, autenticacaoProperties.getClientId()).build();

		try {
			return jwtConsumer.processToClaims(token);
		} catch (InvalidJwtException e) {
			throw new InvalidJwtException("Token inválido", e);
		}
	}

	@Cacheable(value = "userInfo", cacheManager = "autorizacaoCacheManager")
	public Usuario getUserInfo(String token, JwtClaims claims) {
		if (!StringUtils.isEmpty(autenticacaoProperties.getUserInfoUri())) {
			// The raw token is concatenated to the configured URI, and the JSON response is mapped
			// onto Usuario.
			return new RestTemplate().getForObject(autenticacaoProperties.getUserInfoUri() + token, Usuario.class);
		} else {
			try {
				Usuario usuario = new Usuario();
				// Without a user-info URI, the user is built from the name claim and from the
				// subject, formatted by Util.formatarCpf, as the CPF.
				usuario.setNome(claims.getStringClaimValue("name"));
				usuario.setCpf(Util.formatarCpf(claims.getSubject()));
				return usuario;
			} catch (MalformedClaimException e) {
				throw new EcidadaoGenericException("Erro ao validar o claims", e);
			}
		}
	}

}
