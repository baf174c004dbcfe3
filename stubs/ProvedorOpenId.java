/*
 * Stand-in for the OpenID Connect provider, for trying the library on this machine only: it is not the
 * provider and keeps nothing past its run. JDK only; start it with `java stubs/ProvedorOpenId.java [port]`
 * (9000 by default). It listens on 127.0.0.1, makes an RSA key pair at start and serves /scp/authorize
 * (a form asking for the user), /scp/token, /scp/jwk and /scp/userinfo?token=.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ProvedorOpenId {

    private static final String KID = UUID.randomUUID().toString().substring(0, 8);
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
    private static final Map<String, Map<String, String>> CODIGOS = new ConcurrentHashMap<>();
    private static KeyPair chaves;

    public static void main(String[] args) throws Exception {
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        gerador.initialize(2048);
        chaves = gerador.generateKeyPair();
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/scp/authorize", ProvedorOpenId::autorizar);
        servidor.createContext("/scp/token", ProvedorOpenId::token);
        servidor.createContext("/scp/jwk", ProvedorOpenId::jwk);
        servidor.createContext("/scp/userinfo", ProvedorOpenId::userInfo);
        servidor.start();
        System.out.println("Provedor OpenID (stand-in) em http://localhost:" + porta + "/scp");
    }

    private static void autorizar(HttpExchange troca) throws IOException {
        Map<String, String> p = parametros(troca);
        if (!Arrays.asList(p.getOrDefault("scope", "").split(" ")).contains("openid")
                || !"code".equals(p.get("response_type")) || p.get("client_id") == null || p.get("redirect_uri") == null) {
            responder(troca, 400, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        String cpf = p.get("cpf");
        // Any eleven digits with any name and amr list are accepted, with no password or other
        // proof, while an OpenID Connect provider authenticates the user before issuing a code.
        if (cpf == null || !cpf.matches("\\d{11}")) {
            StringBuilder form = new StringBuilder("<!DOCTYPE html><html><body><form method=\"post\">");
            for (String nome : new String[] {"response_type", "client_id", "redirect_uri", "state", "scope"}) {
                if (p.containsKey(nome)) {
                    form.append("<input type=\"hidden\" name=\"").append(nome).append("\" value=\"").append(html(p.get(nome))).append("\">");
                }
            }
            form.append("<p>CPF (11 dígitos) <input name=\"cpf\" pattern=\"\\d{11}\" required></p>")
                    .append("<p>Nome <input name=\"nome\" required></p>")
                    .append("<p>Métodos <input name=\"amr\" value=\"pwd\"></p>")
                    .append("<button>Entrar</button></form></body></html>");
            responder(troca, 200, "text/html; charset=utf-8", form.toString());
            return;
        }
        String codigo = UUID.randomUUID().toString();
        // A code stays usable until exchanged, with no time limit, whereas OAuth 2.0 requires
        // codes to expire shortly after issue.
        CODIGOS.put(codigo, p);
        String destino = p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + codigo
                + (p.containsKey("state") ? "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8) : "");
        troca.getResponseHeaders().set("Location", destino);
        troca.sendResponseHeaders(302, -1);
        troca.close();
    }

    private static void token(HttpExchange troca) throws IOException {
        Map<String, String> p = parametros(troca);
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        String cliente = null;
        // Only the client id is taken from the Basic header and the secret is ignored, unlike an
        // OAuth 2.0 token endpoint, which authenticates a confidential client; without the header
        // the code is refused.
        if (autorizacao != null && autorizacao.startsWith("Basic ")) {
            String credenciais = new String(Base64.getDecoder().decode(autorizacao.substring(6)), StandardCharsets.UTF_8);
            cliente = URLDecoder.decode(credenciais.split(":", 2)[0], StandardCharsets.UTF_8);
        }
        Map<String, String> pedido = p.get("code") == null ? null : CODIGOS.remove(p.get("code"));
        if (pedido == null || !"authorization_code".equals(p.get("grant_type")) || !pedido.get("client_id").equals(cliente)
                || !pedido.get("redirect_uri").equals(p.get("redirect_uri"))) {
            responder(troca, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        long agora = System.currentTimeMillis() / 1000;
        String claims = "{\"sub\":" + json(pedido.get("cpf")) + ",\"name\":" + json(pedido.getOrDefault("nome", ""))
                + ",\"aud\":" + json(cliente) + ",\"amr\":["
                + Arrays.stream(pedido.getOrDefault("amr", "pwd").split(",")).map(ProvedorOpenId::json).collect(Collectors.joining(",")) + "]"
                + ",\"iat\":" + agora + ",\"exp\":" + (agora + 3600) + "}";
        // The response has no id_token, which an OpenID Connect token response for the openid
        // scope includes.
        responder(troca, 200, "application/json",
                "{\"access_token\":\"" + assinar(claims) + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    private static void jwk(HttpExchange troca) throws IOException {
        RSAPublicKey chave = (RSAPublicKey) chaves.getPublic();
        responder(troca, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"" + KID
                + "\",\"alg\":\"RS256\",\"use\":\"sig\",\"n\":\"" + base64url(chave.getModulus())
                + "\",\"e\":\"" + base64url(chave.getPublicExponent()) + "\"}]}");
    }

    private static void userInfo(HttpExchange troca) throws IOException {
        String claims = verificar(parametros(troca).getOrDefault("token", ""));
        if (claims == null) {
            responder(troca, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        responder(troca, 200, "application/json",
                "{\"nome\":" + json(claim(claims, "name")) + ",\"cpf\":" + json(claim(claims, "sub")) + "}");
    }

    private static String assinar(String claims) {
        String cabecalho = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KID + "\"}";
        String conteudo = BASE64URL.encodeToString(cabecalho.getBytes(StandardCharsets.UTF_8)) + "."
                + BASE64URL.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Signature assinatura = Signature.getInstance("SHA256withRSA");
            assinatura.initSign(chaves.getPrivate());
            assinatura.update(conteudo.getBytes(StandardCharsets.US_ASCII));
            return conteudo + "." + BASE64URL.encodeToString(assinatura.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a token that this provider signed and that has not expired, else null. */
    private static String verificar(String token) {
        String[] partes = token.split("\\.");
        if (partes.length != 3) {
            return null;
        }
        try {
            Signature assinatura = Signature.getInstance("SHA256withRSA");
            assinatura.initVerify(chaves.getPublic());
            assinatura.update((partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII));
            if (!assinatura.verify(Base64.getUrlDecoder().decode(partes[2]))) {
                return null;
            }
            String claims = new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8);
            return Long.parseLong(claim(claims, "exp")) > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A claim of the JSON that this provider wrote itself: a string or a number. */
    private static String claim(String claims, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))").matcher(claims);
        if (!m.find()) {
            return null;
        }
        return m.group(3) != null ? m.group(3) : m.group(2).replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> parametros(HttpExchange troca) throws IOException {
        Map<String, String> p = new HashMap<>();
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String texto : new String[] {troca.getRequestURI().getRawQuery(), corpo}) {
            if (texto == null || texto.isEmpty()) {
                continue;
            }
            for (String par : texto.split("&")) {
                String[] chaveValor = par.split("=", 2);
                p.put(URLDecoder.decode(chaveValor[0], StandardCharsets.UTF_8),
                        chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    private static void responder(HttpExchange troca, int status, String tipo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(status, bytes.length);
        troca.getResponseBody().write(bytes);
        troca.close();
    }

    private static String base64url(BigInteger numero) {
        byte[] bytes = numero.toByteArray();
        return BASE64URL.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static String json(String texto) {
        return "\"" + texto.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String texto) {
        return texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
