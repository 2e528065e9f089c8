/*
 * Registers a JCE provider that maps a pass-through NONE message digest, a DIGICERT key store
 * type, and RSA, RSASSA-PSS, ECDSA and Ed25519 signature names to the classes that implement them.
 * The constructor first fills the algorithm table inside a privileged block, then calls
 * Configuration.build. That call reads the SM_* environment variables once per JVM, sets up
 * logging and TLS, and creates the shared REST client. Because build throws a RuntimeException
 * when SM_API_KEY or SM_HOST is unset, constructing the provider fails without them.
 */
package com.rentevo.jce;

import com.rentevo.stm.jce.Configuration;
import com.rentevo.stm.jce.NoneDigest;
import com.rentevo.stm.jce.STMKeyStore;
import com.rentevo.stm.jce.STMSignature;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * STM Provider for JCE
 */
public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = -5856884149784485170L;

    /** Provider version */
    public final static String VERSION = "1.0";

    private final static String PROVIDER_NAME = "DIGICERT";

    private final static String INFO = "DigiCert Security Provider " + VERSION;

    /**
     * Falls back to 1.0F if the static block below cannot parse VERSION; the block runs before any
     * constructor, so super always sees the final value.
     */
    private static float F_VERSION = 1.0F;

    static {
        try {
            // Float.valueOf("1.0") yields 1.0f; a malformed VERSION throws NumberFormatException,
            // which is swallowed to keep the default.
            F_VERSION = Float.valueOf(VERSION);
        } catch (Exception e) {
            // can continue with default version
        }
    }

    public Provider() {
        // The super call must come first in a constructor, which is why name, version and info are
        // all static fields.
        super(PROVIDER_NAME, F_VERSION, INFO);

        // use privileged functionality
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                // Calls to put on a java.security.Provider may be checked against security
                // permissions, so the whole table is filled under this provider's own privileges.
                addAlgorithms();
                return null; // nothing to return
            }
        });

        // initialize configuration
        Configuration.build();
    }

    private void addAlgorithms() {
        // NoneDigest returns the bytes fed to it unchanged, so a NONE digest is the raw input
        // itself.
        put("MessageDigest.NONE", NoneDigest.class.getName());
        put("Alg.Alias.MessageDigest.NONE", "NONE");

        // The key store type name matches PROVIDER_NAME, so KeyStore.getInstance("DIGICERT")
        // resolves to STMKeyStore.
        put("KeyStore.DIGICERT", STMKeyStore.class.getName());

        put("Signature.NONEwithRSA", STMSignature.Rsa.None.class.getName());
        put("Signature.SHA1withRSA", STMSignature.Rsa.Sha1.class.getName());
        put("Signature.SHA224withRSA", STMSignature.Rsa.Sha224.class.getName());
        put("Signature.SHA256withRSA", STMSignature.Rsa.Sha256.class.getName());
        put("Signature.SHA384withRSA", STMSignature.Rsa.Sha384.class.getName());
        put("Signature.SHA512withRSA", STMSignature.Rsa.Sha512.class.getName());
        put("Signature.SHA3-224withRSA", STMSignature.Rsa.Sha3_224.class.getName());
        put("Signature.SHA3-256withRSA", STMSignature.Rsa.Sha3_256.class.getName());
        put("Signature.SHA3-384withRSA", STMSignature.Rsa.Sha3_384.class.getName());
        put("Signature.SHA3-512withRSA", STMSignature.Rsa.Sha3_512.class.getName());

        put("Alg.Alias.Signature.NONEwithRSA", "NONEwithRSA");
        put("Alg.Alias.Signature.SHA1withRSA", "SHA1withRSA");
        put("Alg.Alias.Signature.SHA224withRSA", "SHA224withRSA");
        put("Alg.Alias.Signature.SHA256withRSA", "SHA256withRSA");
        put("Alg.Alias.Signature.SHA384withRSA", "SHA384withRSA");
        put("Alg.Alias.Signature.SHA512withRSA", "SHA512withRSA");
        put("Alg.Alias.Signature.SHA3-224withRSA", "SHA3-224withRSA");
        put("Alg.Alias.Signature.SHA3-256withRSA", "SHA3-256withRSA");
        put("Alg.Alias.Signature.SHA3-384withRSA", "SHA3-384withRSA");
        put("Alg.Alias.Signature.SHA3-512withRSA", "SHA3-512withRSA");

        put("Signature.RSASSA-PSS", STMSignature.Rsa.PSS.class.getName());
        put("Alg.Alias.Signature.RSASSA-PSS", "RSASSA-PSS");

        put("Signature.NONEwithECDSA", STMSignature.Ecdsa.None.class.getName());
        put("Signature.SHA1withECDSA", STMSignature.Ecdsa.Sha1.class.getName());
        put("Signature.SHA224withECDSA", STMSignature.Ecdsa.Sha224.class.getName());
        put("Signature.SHA256withECDSA", STMSignature.Ecdsa.Sha256.class.getName());
        put("Signature.SHA384withECDSA", STMSignature.Ecdsa.Sha384.class.getName());
        put("Signature.SHA512withECDSA", STMSignature.Ecdsa.Sha512.class.getName());

        put("Alg.Alias.Signature.NONEwithECDSA", "NONEwithECDSA");
        put("Alg.Alias.Signature.SHA1withECDSA", "SHA1withECDSA");
        put("Alg.Alias.Signature.SHA224withECDSA", "SHA224withECDSA");
        put("Alg.Alias.Signature.SHA256withECDSA", "SHA256withECDSA");
        put("Alg.Alias.Signature.SHA384withECDSA", "SHA384withECDSA");
        put("Alg.Alias.Signature.SHA512withECDSA", "SHA512withECDSA");

        // Only the Ed25519 curve is registered; EdECSTMPrivateKey reports ED25519 parameters for
        // EdDSA keys.
        put("Signature.Ed25519", STMSignature.Eddsa.Ed25519.class.getName());
        put("Signature.Ed25519ph", STMSignature.Eddsa.Ed25519ph.class.getName());
        
        put("Alg.Alias.Signature.Ed25519ph", "Ed25519ph");
        put("Alg.Alias.Signature.Ed25519", "Ed25519");
    }
}
