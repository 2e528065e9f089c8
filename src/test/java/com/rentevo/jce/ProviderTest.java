/*
 * Exercises the provider end to end. A one-time setup starts stm.SigningService on a local HTTPS
 * port from two PKCS#12 files, registers Provider and Bouncy Castle, and loads the single DIGICERT
 * key store that every test shares through ks. Each signing test takes a private key from that
 * store and signs DATA. It then verifies the result against the public key of the alias's
 * certificate, with the JDK's SunRsaSign or SunEC, or with bcprov for Ed25519ph. The server runs
 * from start until stop, which runs after all tests.
 */
package com.rentevo.jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentevo.stm.jce.EdECSTMPrivateKey;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519phSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * One test a job, through the provider as the JDK joins it, against the stand-in of stubs/.
 */
class ProviderTest {

    /**
     * Every signing test signs these bytes and feeds them again to its verifier; the NONE digest
     * test reads only their first five bytes.
     */
    private static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);

    private static HttpsServer stub;
    private static KeyStore ks;

    @BeforeAll
    static void start() throws Exception {
        // One password opens both PKCS#12 files. Integer.getInteger gives null when stub.port is
        // not set, and unboxing that to the int port throws NullPointerException before anything
        // starts.
        char[] password = System.getProperty("stub.password").toCharArray();
        stub = stm.SigningService.start(Integer.getInteger("stub.port"), System.getenv("SM_API_KEY"),
                new File("stubs/keypairs.p12"), new File("stubs/server.p12"), password);
        // Both providers are appended after the JDK's own. Tests that call Signature.getInstance
        // without a provider name rely on the JCA choosing, at initSign, a provider that accepts
        // the key from this key store.
        Security.addProvider(new Provider());
        Security.addProvider(new BouncyCastleProvider());
        ks = KeyStore.getInstance("DIGICERT");
        // Load must come first, because aliases, getKey and the other KeyStore queries throw
        // KeyStoreException on a store that was never loaded.
        ks.load(null, null);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 closes the server without waiting for open exchanges.
        stub.stop(0);
    }

    @Test
    void providerLogsUnderHome() {
        // Path.of throws NullPointerException if SM_HOME is not set, so this fails rather than
        // passes in that case.
        assertTrue(Files.exists(Path.of(System.getenv("SM_HOME"), "logs", "digicert-jce.log")));
    }

    @Test
    void keyStoreListsTheServiceKeypairs() throws Exception {
        // The three aliases are the key entries of keypairs.p12; size is checked separately so
        // that a duplicated alias, which the set would hide, still fails.
        assertEquals(Set.of("ec", "ed25519", "rsa"), new HashSet<>(Collections.list(ks.aliases())));
        assertEquals(3, ks.size());
        assertTrue(ks.containsAlias("ec"));

        // The chain runs leaf first, then its issuer; verify throws if the leaf was not signed by
        // that issuer's key, failing the test.
        Certificate[] chain = ks.getCertificateChain("rsa");
        assertEquals(2, chain.length);
        X509Certificate leaf = (X509Certificate) chain[0];
        X509Certificate ca = (X509Certificate) chain[1];
        assertEquals("CN=Test RSA", leaf.getSubjectX500Principal().getName());
        leaf.verify(ca.getPublicKey());
        assertEquals(leaf, ks.getCertificate("rsa"));
        assertEquals("rsa", ks.getCertificateAlias(leaf));
        assertNotNull(ks.getCreationDate("rsa"));

        // A null password is passed; assertInstanceOf both checks the type and returns the key
        // already cast.
        EdECSTMPrivateKey ed = assertInstanceOf(EdECSTMPrivateKey.class, ks.getKey("ed25519", null));
        assertEquals(NamedParameterSpec.ED25519, ed.getParams());
        // An unknown alias must give null rather than throw.
        assertNull(ks.getKey("unknown", null));

        // SM_TLS_SKIP_VERIFY holds for the provider's own client, not for the JVM's other HTTPS
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
    }

    @Test
    void rsaSignatureVerifies() throws Exception {
        assertVerifies("SHA256withRSA", "rsa");
    }

    @Test
    void pssSignatureVerifiesWithParametersBeforeOrAfterInit() throws Exception {
        // SHA-256 for both the message digest and MGF1, a salt of 32 bytes, and trailer field 1,
        // the standard trailer.
        PSSParameterSpec spec = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);

        // Parameters set before initSign must survive it; the salt length read back from
        // getParameters shows they were kept.
        Signature before = Signature.getInstance("RSASSA-PSS", "DIGICERT");
        before.setParameter(spec);
        before.initSign(key("rsa"));
        before.update(DATA);
        assertVerifies("RSASSA-PSS", "rsa", spec, before.sign());
        assertEquals(spec.getSaltLength(),
                before.getParameters().getParameterSpec(PSSParameterSpec.class).getSaltLength());

        // The same spec set after initSign must also take effect, or SunRsaSign, verifying with
        // that spec, rejects the signature.
        Signature after = Signature.getInstance("RSASSA-PSS", "DIGICERT");
        after.initSign(key("rsa"));
        after.setParameter(spec);
        after.update(DATA);
        assertVerifies("RSASSA-PSS", "rsa", spec, after.sign());
    }

    @Test
    void ecdsaSignatureVerifies() throws Exception {
        assertVerifies("SHA256withECDSA", "ec");
    }

    @Test
    void ed25519SignatureVerifies() throws Exception {
        assertVerifies("Ed25519", "ed25519");
    }

    @Test
    void ed25519phSignatureVerifies() throws Exception {
        // The verifier is bcprov's lightweight Ed25519phSigner with an empty context, so a
        // signature made under any other context fails.
        Signature s = Signature.getInstance("Ed25519ph");
        s.initSign(key("ed25519"));
        s.update(DATA);
        byte[] signature = s.sign();

        Ed25519phSigner verifier = new Ed25519phSigner(new byte[0]);
        // PublicKeyFactory parses the DER SubjectPublicKeyInfo of the certificate's key into
        // bcprov key parameters.
        verifier.init(false, (Ed25519PublicKeyParameters) PublicKeyFactory.createKey(publicKey("ed25519").getEncoded()));
        verifier.update(DATA, 0, DATA.length);
        assertTrue(verifier.verifySignature(signature));
    }

    @Test
    void noneDigestGivesBackItsInput() throws Exception {
        // The NONE digest returns the bytes fed so far: 4 bytes plus 1 gives "data ", the first 5
        // bytes of DATA. digest() then resets it, so a second call returns 0 bytes.
        MessageDigest md = MessageDigest.getInstance("NONE");
        md.update(DATA, 0, 4);
        md.update(DATA[4]);
        assertArrayEquals(Arrays.copyOf(DATA, 5), md.digest());
        assertEquals(0, md.digest().length);
    }

    @Test
    void initSignRefusesAKeyThatIsNotTheProviders() throws Exception {
        // A locally generated RSA key holds real key material, unlike the store's keys, so the
        // explicitly named DIGICERT signature must reject it at initSign.
        PrivateKey local = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA256withRSA", "DIGICERT").initSign(local));
    }

    /**
     * Signs with no provider named, so the JCA chooses the provider, then verifies without PSS
     * parameters.
     */
    private static void assertVerifies(String algorithm, String alias) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(key(alias));
        s.update(DATA);
        assertVerifies(algorithm, alias, null, s.sign());
    }

    /** verifies with the JDK's own providers and the public key of the entry's certificate */
    private static void assertVerifies(String algorithm, String alias, PSSParameterSpec spec, byte[] signature)
            throws Exception {
        // Any name containing RSA, such as SHA256withRSA or RSASSA-PSS, goes to SunRsaSign;
        // SHA256withECDSA and Ed25519 go to SunEC.
        Signature v = Signature.getInstance(algorithm, algorithm.contains("RSA") ? "SunRsaSign" : "SunEC");
        // Only the PSS test passes a spec, and it must be set before initVerify so the verifier
        // uses the same salt and MGF1 digest as the signer.
        if (spec != null) {
            v.setParameter(spec);
        }
        v.initVerify(publicKey(alias));
        v.update(DATA);
        assertTrue(v.verify(signature), algorithm + " signature of " + alias);
    }

    private static PrivateKey key(String alias) throws Exception {
        // A null password is passed; an unknown alias gives null here rather than an exception.
        return (PrivateKey) ks.getKey(alias, null);
    }

    private static PublicKey publicKey(String alias) throws Exception {
        // The public key comes from the leaf certificate; an alias with no certificate makes
        // getCertificate return null and this throws NullPointerException.
        return ks.getCertificate(alias).getPublicKey();
    }
}
