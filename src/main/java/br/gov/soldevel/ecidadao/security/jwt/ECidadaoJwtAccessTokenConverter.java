package br.gov.soldevel.ecidadao.security.jwt;

import java.util.Map;

import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.util.JsonParserFactory;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

/**
 * Reads the access token that OAuth2RestTemplate has just received from the provider's token endpoint
 * into the authentication, with the subject as the user name. Its signature is not checked here: the
 * token came straight from the token endpoint, and JwtAutenticacaoFiltro verifies it against the JWK set
 * on each later request.
 */
public class ECidadaoJwtAccessTokenConverter extends JwtAccessTokenConverter {

    public ECidadaoJwtAccessTokenConverter() {
        DefaultUserAuthenticationConverter userAuthenticationConverter = new DefaultUserAuthenticationConverter();
        userAuthenticationConverter.setUserClaimName("sub");
        ((DefaultAccessTokenConverter) getAccessTokenConverter()).setUserTokenConverter(userAuthenticationConverter);
    }

    @Override
    protected Map<String, Object> decode(String token) {
        try {
            Map<String, Object> claims = JsonParserFactory.create().parseMap(JwtHelper.decode(token).getClaims());
            // DefaultAccessTokenConverter reads "exp" as a Long.
            if (claims.get(EXP) instanceof Integer) {
                claims.put(EXP, ((Integer) claims.get(EXP)).longValue());
            }
            return claims;
        } catch (RuntimeException e) {
            throw new InvalidTokenException("Token inválido", e);
        }
    }

}
