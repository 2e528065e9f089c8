/*
 * Stand-in of the remote signing service, for the tests and for trying the provider here: the
 * real service can't be had. It serves the two calls of com.rentevo.stm.api.client.rest.feign.STM
 * from the key entries of a PKCS#12 key store, over HTTPS on 127.0.0.1 with a client certificate,
 * and signs with those keys through the JDK and bcprov.
 *
 * java stm.SigningService PORT API_KEY KEYPAIRS.p12 SERVER.p12 PASSWORD
 */
package stm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.signers.Ed25519phSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SigningService {

    private static final String KEYPAIRS = "/signingmanager/api/v1/keypairs";

    private static final Gson gson = new Gson();

    private static final BouncyCastleProvider bc = new BouncyCastleProvider();

    private final String apiKey;

    /** items of the key list, as the client reads them, in alias order */
    private final List<Map<String, Object>> items = new ArrayList<>();

    /** private keys by keypair id */
    private final Map<String, PrivateKey> keys = new LinkedHashMap<>();

    private SigningService(String apiKey, KeyStore ks, char[] password) throws Exception {
        this.apiKey = apiKey;
        List<String> aliases = Collections.list(ks.aliases());
        Collections.sort(aliases);
        for (String alias : aliases) {
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            PrivateKey key = (PrivateKey) ks.getKey(alias, password);
            Certificate[] chain = ks.getCertificateChain(alias);
            List<Map<String, String>> issuers = new ArrayList<>();
            for (int i = 1; i < chain.length; i++) {
                issuers.add(Map.of("blob", base64(chain[i].getEncoded())));
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", UUID.nameUUIDFromBytes(alias.getBytes(StandardCharsets.UTF_8)).toString());
            item.put("alias", alias);
            item.put("key_alg", key.getAlgorithm());
            item.put("certificates", List.of(Map.of("cert", base64(chain[0].getEncoded()), "chain", issuers)));
            item.put("created_on", ks.getCreationDate(alias).toInstant().toString());
            items.add(item);
            keys.put((String) item.get("id"), key);
        }
    }

    /**
     * Starts the service on 127.0.0.1:port.
     */
    public static HttpsServer start(int port, String apiKey, File keypairs, File server, char[] password)
            throws Exception {
        SigningService service = new SigningService(apiKey, KeyStore.getInstance(keypairs, password), password);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(server, password), password);
        // any client certificate will do
        TrustManager anyClient = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] c, String t) {
            }

            public void checkServerTrusted(X509Certificate[] c, String t) {
            }
        };
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sc) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = sc.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        https.createContext(KEYPAIRS, service::handle);
        https.start();
        return https;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], new File(args[2]), new File(args[3]), args[4].toCharArray());
        System.out.println("signing service stand-in listening on https://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
                send(ex, 401, Map.of("error", "invalid API key"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals(KEYPAIRS) && ex.getRequestMethod().equals("GET")) {
                list(ex);
            } else if (path.endsWith("/sign") && ex.getRequestMethod().equals("POST")) {
                sign(ex, path.substring(KEYPAIRS.length() + 1, path.length() - "/sign".length()));
            } else {
                send(ex, 404, Map.of("error", "not found"));
            }
        } catch (Exception e) {
            send(ex, 400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /** one page of the items that every filter parameter lets through */
    private void list(HttpExchange ex) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int idx = pair.indexOf('=');
            String name = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), StandardCharsets.UTF_8);
            String value = idx < 0 ? null : URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        int offset = Integer.parseInt(query.remove("offset").get(0));
        int limit = Integer.parseInt(query.remove("limit").get(0));

        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (query.entrySet().stream().allMatch(q -> q.getValue().contains(String.valueOf(item.get(q.getKey()))))) {
                kept.add(item);
            }
        }
        int from = Math.min(offset * limit, kept.size());
        send(ex, 200, Map.of("items", kept.subList(from, Math.min(from + limit, kept.size())), "total", kept.size()));
    }

    private void sign(HttpExchange ex, String id) throws Exception {
        PrivateKey key = keys.get(id);
        if (key == null) {
            send(ex, 404, Map.of("error", "no keypair " + id));
            return;
        }
        JsonObject request = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8),
                JsonObject.class);
        JsonArray jsonHash = request.getAsJsonArray("hash");
        byte[] hash = new byte[jsonHash.size()];
        for (int i = 0; i < hash.length; i++) {
            hash[i] = jsonHash.get(i).getAsByte();
        }
        byte[] signature = sign(key, request.get("sig_alg").getAsString(), hash, request.getAsJsonObject("params"));
        if (signature == null) {
            send(ex, 400, Map.of("error", "unknown sig_alg"));
        } else {
            send(ex, 200, Map.of("signature", base64(signature)));
        }
    }

    /**
     * Signs the bytes received as the named algorithm asks, or gives null for an unknown name.
     */
    private static byte[] sign(PrivateKey key, String sigAlg, byte[] hash, JsonObject params) throws Exception {
        if (sigAlg.equals("Ed25519")) {
            return jdkSign("Ed25519", key, hash);
        }
        if (sigAlg.equals("Ed25519ph")) {
            Ed25519phSigner signer = new Ed25519phSigner(new byte[0]);
            signer.init(true, PrivateKeyFactory.createKey(key.getEncoded()));
            signer.update(hash, 0, hash.length);
            return signer.generateSignature();
        }
        int with = sigAlg.indexOf("With");
        if (with < 0) {
            return null;
        }
        // "sha256" -> "SHA256", "sha3-256" -> "SHA3-256", as bcprov names digests
        String digest = sigAlg.substring(0, with).toUpperCase();
        boolean none = digest.equals("NONE");
        ASN1ObjectIdentifier oid = DigestFactory.getOID(digest);
        if (!none && oid == null) {
            return null;
        }
        switch (sigAlg.substring(with + "With".length())) {
        case "RSA":
            return jdkSign("NONEwithRSA", key,
                    none ? hash : new DigestInfo(new AlgorithmIdentifier(oid), hash).getEncoded(ASN1Encoding.DER));
        case "RSA/PSS":
            if (none) {
                return null;
            }
            Signature pss = Signature.getInstance("RAWRSASSA-PSS", bc);
            pss.initSign(key);
            pss.setParameter(new PSSParameterSpec(digest, "MGF1",
                    new MGF1ParameterSpec(params.get("mgf1_algorithm").getAsString()),
                    params.get("salt_length").getAsInt(), PSSParameterSpec.TRAILER_FIELD_BC));
            pss.update(hash);
            return pss.sign();
        case "ECDSA":
            return jdkSign("NONEwithECDSA", key, hash);
        default:
            return null;
        }
    }

    private static byte[] jdkSign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] json = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, json.length);
        ex.getResponseBody().write(json);
        ex.close();
    }
}
