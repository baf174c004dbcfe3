/*
 * Starts a Spring Boot web app with the library's security setup imported and exposes one JSON
 * endpoint describing the signed-in caller. The handler takes the user from the required request
 * attribute "user" and the authorities from the Authentication, so a request reaching it without
 * that attribute fails binding instead of running the handler.
 */
package br.gov.soldevel.ecidadao.exemplo;

import br.gov.soldevel.ecidadao.security.Usuario;
import br.gov.soldevel.ecidadao.security.config.SegurancaConfig;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example app: a Spring Boot web app that imports the library's SegurancaConfig.
 */
@SpringBootApplication
@Import(SegurancaConfig.class)
@RestController
public class ExemploApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExemploApplication.class, args);
    }

    @GetMapping("/api/usuario")
    public Map<String, Object> usuario(@RequestAttribute("user") Usuario user, Authentication authentication) {
        // Authorities become a set of their names, so their order is not kept.
        return Map.of("user", user, "autorizacoes", AuthorityUtils.authorityListToSet(authentication.getAuthorities()));
    }

}
