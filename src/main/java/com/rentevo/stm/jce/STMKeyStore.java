/*
 * Exposes keypairs held by a remote STM service as a read-only JCA key store. engineLoad pulls the
 * keypairs page by page through the STM client, turns each keypair's first API certificate and its
 * chain blobs into X.509 objects, and fills the maps that all later lookups read. The key getter
 * returns key objects that carry only the keypair id and algorithm name, so signing goes back to
 * the service by id. Loading must happen before any lookup; until then the maps are empty and
 * lookups return null, false or zero.
 */
package com.rentevo.stm.jce;

import com.rentevo.stm.api.types.Keypair;
import com.rentevo.stm.api.types.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class STMKeyStore extends KeyStoreSpi {

    private static final String NOT_IMPLEMENTED = "not implemented";

    private static final Logger logger = Configuration.getLogger();

    private static final Base64.Decoder b64Decoder = Base64.getDecoder();

    /**
     * Pairs an API keypair with its parsed chain: index 0 is the end-entity certificate and later
     * entries are issuers in the order the API lists them. The chain is empty when the keypair has
     * no certificate or the end-entity certificate fails to parse.
     */
    private static class KSKeypair {
        private Keypair keypair;
        private List<Certificate> chain = new ArrayList<>();
    }

    /**
     * Keyed by API alias; a later keypair with the same alias replaces the earlier one. Only these
     * entries are reported as aliases or key entries.
     */
    private Map<String, KSKeypair> ksKeypairs = new HashMap<>();
    /**
     * Holds both end-entity and issuer certificates. Lookup uses Certificate equality, which
     * compares encoded bytes, so an equal certificate parsed elsewhere still finds its alias.
     */
    private Map<Certificate, String> aliasByCert = new HashMap<>();
    private Map<String, Certificate> certByAlias = new HashMap<>();

    private List<String> issuers = new ArrayList<>();

    private void loadKeypairs() {

        int offset = 0;
        int limit = 100;
        int fetched = 0;

        Configuration config = Configuration.getInstance();

        CertificateFactory cf;
        try {
            // One factory parses every certificate on every page; nothing can be parsed without
            // it, so failure here aborts the whole load.
            cf = CertificateFactory.getInstance("X.509");
        } catch (Exception ex) {
            throw new RuntimeException("failed to initialize mandatory X.509 certificate factory", ex);
        }

        while (true) {

            // Each request asks for up to limit items. The loop stops only when the running count
            // of items equals the total the response reports: a total of 250 gives counts 100,
            // 200, 250 and ends after the third request.
            Response<Keypair> response = Configuration.getSTMClient().keypairs(offset, limit, config.getQueryParams());

            // Rebuilt for each page. An issuer shared by keypairs on one page is parsed and given
            // an alias once, but the same issuer on a later page is parsed again and gets a fresh
            // alias.
            Map<String, Certificate> certByBase64String = new HashMap<>();

            response.getItems().forEach(kp -> {

                KSKeypair kskp = new KSKeypair();
                kskp.keypair = kp;

                // Only the first API certificate is used. The keypair is stored further down even
                // when it has none.
                if (kp.getCertificates() != null && kp.getCertificates().size() > 0) {

                    com.rentevo.stm.api.types.Certificate apiCert = kp.getCertificates().get(0);

                    try {
                        // If this parse fails, the whole chain is skipped and the keypair is still
                        // stored with no certificates.
                        Certificate x509Cert = cf.generateCertificate(new ByteArrayInputStream(b64Decoder.decode(apiCert.getCert())));

                        kskp.chain.add(x509Cert);
                        aliasByCert.put(x509Cert, kp.getAlias());
                        certByAlias.put(kp.getAlias(), x509Cert);

                        com.rentevo.stm.api.types.Certificate.Chain[] chain = apiCert.getChain();
                        if (chain != null && chain.length > 0) {

                            for (int i = 0; i < chain.length; i++) {
                                try {
                                    String strB64Issuer = chain[i].getBlob();

                                    Certificate x509Issuer = certByBase64String.get(strB64Issuer);

                                    if (x509Issuer != null) {
                                        kskp.chain.add(x509Issuer);

                                    } else {

                                        // A bad issuer blob is logged and left out, while later
                                        // issuers in the chain are still tried, so one failure
                                        // does not drop the rest.
                                        x509Issuer = cf.generateCertificate(new ByteArrayInputStream(b64Decoder.decode(strB64Issuer)));
                                        certByBase64String.put(strB64Issuer, x509Issuer);

                                        kskp.chain.add(x509Issuer);

                                        // generate an ephemeral alias for the issuer,
                                        //  but only add it to the in-memory map for lookup
                                        //  of certs within the keystore
                                        String issuerAlias = UUID.randomUUID().toString();

                                        issuers.add(issuerAlias);

                                        // Issuer aliases go only into the certificate maps, not
                                        // into ksKeypairs. engineGetCertificateAlias can therefore
                                        // return an alias that engineAliases and
                                        // engineContainsAlias never report.
                                        aliasByCert.put(x509Issuer, issuerAlias);
                                        certByAlias.put(issuerAlias, x509Issuer);
                                    }


                                } catch (CertificateException issuerEx) {
                                    logger.log(Level.WARNING, "failed to parse x509 issuer certificate for alias: " + kp.getAlias(), issuerEx);
                                }
                            }
                        }

                    } catch (CertificateException certEx) {
                        logger.log(Level.WARNING, "failed to parse x509 end entity certificate for alias: " + kp.getAlias(), certEx);
                    }
                }

                ksKeypairs.put(kp.getAlias(), kskp);
            });

            fetched += response.getItems().size();

            if (response.getTotal() == fetched) {
                break;
            }

            offset += 1;
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        logger.finer(String.format("STMKeyStore.engineGetKey for alias: %s, password: ********", alias));
        KSKeypair kskp = ksKeypairs.get(alias);
        // The password is never checked; an unknown alias gives null.
        if (kskp == null) {
            return null;
        }

        // valueOf needs the stored algorithm string to match a constant name exactly, and throws
        // IllegalArgumentException otherwise.
        KeyAlgorithm keyAlgEnum = KeyAlgorithm.valueOf(kskp.keypair.getKeyAlg());

        if (keyAlgEnum == KeyAlgorithm.EDDSA || keyAlgEnum == KeyAlgorithm.EdDSA) {
            // This probes for the EdEC interfaces before building the EdEC key class, so older
            // JVMs fall through to the generic key instead of failing to link. Both keys are built
            // from the keypair id.
            try {
                Class.forName("java.security.interfaces.EdECPrivateKey");
                return new EdECSTMPrivateKey(kskp.keypair.getId(), keyAlgEnum.getKeyAlgName());

            } catch (ClassNotFoundException e) {
                // EdEC key interfaces unavailable on this JVM, fall back to the generic key
            }
        }

        // The returned key holds only the id and algorithm name, with no key material.
        // STMSignature accepts it and signs by that id.
        return new STMPrivateKey(kskp.keypair.getId(), keyAlgEnum.getKeyAlgName());
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        logger.finer(String.format("STMKeyStore.engineCertificateChain for alias: %s", alias));

        KSKeypair kskp = ksKeypairs.get(alias);
        Certificate[] certs = null;

        // Returns null, not an empty array, when the alias is unknown or no certificate parsed.
        if (kskp != null && kskp.chain.size() > 0) {

            certs = kskp.chain.toArray(new Certificate[kskp.chain.size()]);
        }

        return certs;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        logger.finer(String.format("STMKeyStore.engineGetCertificate for alias: %s", alias));

        KSKeypair kskp = ksKeypairs.get(alias);

        if (kskp != null && kskp.chain.size() > 0) {
            // Element 0 is the end-entity certificate.
            return kskp.chain.get(0);
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        logger.finer(String.format("STMKeyStore.engineGetCreationDate for alias: %s", alias));
        KSKeypair kskp = ksKeypairs.get(alias);
        if (kskp == null) {
            return null;
        }
        return kskp.keypair.getCreatedOn();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        logger.finer(String.format("STMKeySTore.engineSetKeyEntry - %s", NOT_IMPLEMENTED));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        logger.finer(String.format("STMKeySTore.engineSetKeyEntry - %s", NOT_IMPLEMENTED));
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        logger.finer(String.format("STMKeySTore.engineSetCertificateEntry - %s", NOT_IMPLEMENTED));
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        logger.finer(String.format("STMKeySTore.engineDeleteEntry - %s", NOT_IMPLEMENTED));
    }

    @Override
    public Enumeration<String> engineAliases() {
        logger.finer("STMKeyStore.engineAliases");
        // Copies aliases into a new list, so the enumeration is a snapshot; issuer aliases are not
        // in it.
        return Collections.enumeration(
                ksKeypairs.values().stream().map(kskp -> kskp.keypair.getAlias()).collect(Collectors.toList())
        );
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        logger.finer(String.format("STMKeyStore.engineContainsAlias for alias: %s", alias));
        return ksKeypairs.containsKey(alias);
    }

    @Override
    public int engineSize() {
        logger.finer("STMKeyStore.engineSize");
        return ksKeypairs.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        logger.finer(String.format("STMKeyStore.engineIsKeyEntry for alias: %s", alias));
        // Every stored alias counts as a key entry, and engineIsCertificateEntry answers false for
        // all of them, since ksKeypairs holds only keypairs.
        return ksKeypairs.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        logger.finer(String.format("STMKeyStore.engineIsCertificateEntry for alias: %s", alias));
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        logger.finer("STMKeyStore.engineGetCertificateAlias");
        // Returns null for a certificate that was never loaded.
        return aliasByCert.get(cert);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        logger.finer(String.format("STMKeySTore.engineStore - %s", NOT_IMPLEMENTED));
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        logger.finer("STMKeyStore.engineLoad");
        // The stream and password are ignored. Each call fetches again and adds to the maps
        // without clearing them, so a reload keeps entries the service no longer returns.
        loadKeypairs();
    }

}
