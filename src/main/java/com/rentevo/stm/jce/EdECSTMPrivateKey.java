/*
 * Private key handle that reports ED25519 parameters only when getAlgorithm returns EdDSA or
 * EDDSA, otherwise null, and never exposes key bytes, since getBytes always returns an empty
 * Optional.
 */
package com.rentevo.stm.jce;

import java.security.interfaces.EdECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.util.Optional;

/**
 * EdDSA key
 */
public class EdECSTMPrivateKey extends STMPrivateKey implements EdECPrivateKey {

    private static final long serialVersionUID = 3772223191260701702L;

    public EdECSTMPrivateKey(String id, String keyAlg) {
        super(id, keyAlg);
    }

    @Override
    public NamedParameterSpec getParams() {
        if ("EdDSA".equals(getAlgorithm()) || "EDDSA".equals(getAlgorithm()))
            return NamedParameterSpec.ED25519;
        return null;
    }

    @Override
    public Optional<byte[]> getBytes() {
        return Optional.empty();
    }
}
