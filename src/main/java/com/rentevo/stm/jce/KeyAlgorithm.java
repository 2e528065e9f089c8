package com.rentevo.stm.jce;

/**
 * kinda enum related to keys
 */
public enum KeyAlgorithm {

    /** RSA */
    RSA("RSA"),

    /** ECDSA */
    EC("EC"),

    /** ECDSA */
    ECDSA("EC"),

    /** EdDSA */
    EDDSA("EdDSA"),

    /** EdDSA */
    EdDSA("EdDSA"),

    /** ML-DSA */
    MLDSA("MLDSA"),

    /** SLH-DSA */
    SLHDSA("SLHDSA");

    /** key algorithm name */
    private String keyAlgName;

    /**
     * construtor
     *
     * @param keyAlgName key algorithm name.
     */
    KeyAlgorithm(String keyAlgName) {
        this.keyAlgName = keyAlgName;
    }

    /**
     * get key algorithm name
     */
    public String getKeyAlgName() {
        // EC and ECDSA both give "EC", and EDDSA and EdDSA both give "EdDSA". Either constant
        // spelling therefore resolves to one JCA name.
        return keyAlgName;
    }
}
