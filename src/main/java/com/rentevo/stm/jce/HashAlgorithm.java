package com.rentevo.stm.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash computed locally before signing, by its JCA digest name
 */
public enum HashAlgorithm {

    /** the bytes as they are, see NoneDigest */
    NONE("NONE"),
    SHA1("SHA-1"),
    SHA224("SHA-224"),
    SHA256("SHA-256"),
    SHA384("SHA-384"),
    SHA512("SHA-512"),
    SHA3_224("SHA3-224"),
    SHA3_256("SHA3-256"),
    SHA3_384("SHA3-384"),
    SHA3_512("SHA3-512");

    /** JCA digest name */
    private String name;

    HashAlgorithm(String name) {
        this.name = name;
    }

    /**
     * @return the hash algorithm of a JCA digest name, or null if unknown
     */
    public static HashAlgorithm getByName(String name) {
        // Exact, case-sensitive match on the JCA name, so "sha-256" or "SHA256" gives null.
        for (HashAlgorithm hl : HashAlgorithm.values()) {
            if (hl.name.equals(name)) {
                return hl;
            }
        }
        return null;
    }

    /**
     * @return a new digest of this algorithm
     */
    public MessageDigest createDigest() throws NoSuchAlgorithmException {
        // Each call gives a new digest; NONE resolves only where a provider registers a "NONE"
        // digest, else this throws.
        return MessageDigest.getInstance(name);
    }
}
