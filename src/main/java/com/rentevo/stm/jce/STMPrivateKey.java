package com.rentevo.stm.jce;

import java.security.PrivateKey;

/**
 * handle of a private key held by the signing service, it holds no key material
 */
public class STMPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** keypair id */
    private String id;

    /** key algorithm name */
    private String keyAlg;

    public STMPrivateKey(String id, String keyAlg) {
        this.id = id;
        this.keyAlg = keyAlg;
    }

    /** @return keypair id */
    public String getId() {
        return id;
    }

    @Override
    public String getAlgorithm() {
        return keyAlg;
    }

    @Override
    public String getFormat() {
        // No key material leaves the service, so there is neither format nor encoding; callers
        // must expect null.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
