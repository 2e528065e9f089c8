package com.rentevo.stm.api.types;

/**
 * cert : base64 encoded X509 der encoded
 * chain : [{ blob: base64 encoded X509 DER encoded value}]
 */

public class Certificate {

    /** base64 encoded X509 certificate in DER format */
    private String cert;

    /** chain of certificate, if any */
    private Chain[] chain;

    /** @return string */
    public String getCert() {
        // Returned as stored. Base64 and DER decoding are left to the caller.
        return this.cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    /** @return chain */
    public Chain[] getChain() {
        // Null when no chain was set. The array itself is returned, so changes to its elements
        // show in this object.
        return this.chain;
    }

    public void setChain(Chain[] chain) {
        this.chain = chain;
    }

    /**
     * chain : [{ blob: base64 encoded X509 DER encoded value}]
     */
    public static class Chain {

        /** base64 encoded X509 DER encoded value */
        private String blob;

        /** @return blob */
        public String getBlob() {
            return blob;
        }

        public void setBlob(String blob) {
            this.blob = blob;
        }

    }
}
