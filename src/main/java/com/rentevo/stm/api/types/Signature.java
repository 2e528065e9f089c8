package com.rentevo.stm.api.types;

/**
 * signature : base64 encoded signature
 */
public class Signature {

    /** base64 encoded signature */
    private String signature;

    /** @return signature */
    public String getSignature() {
        // Still base64 text; nothing here decodes it.
        return this.signature;
    }
}
