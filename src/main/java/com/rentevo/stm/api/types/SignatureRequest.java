package com.rentevo.stm.api.types;

/**
 * Sent as JSON by Gson with LOWER_CASE_WITH_UNDERSCORES naming, so sigAlg goes out as "sig_alg"
 * and hash as an array of numbers.
 */
public class SignatureRequest {

    /** bytes of hash digest */
    private byte[] hash;

    /** signing algorithm name to be used */
    private String sigAlg;

    /** signing algorithm params, if required */
    private Params params;

    /**
     * params stays null here. Gson skips null fields by default, so no params key is sent.
     */
    public SignatureRequest(byte[] hash, String sigAlg) {
        this.hash = hash;
        this.sigAlg = sigAlg;
    }

    public SignatureRequest(byte[] hash, String sigAlg, Params params) {
        this.hash = hash;
        this.sigAlg = sigAlg;
        this.params = params;
    }

    /** @return hash bytes */
    public byte[] getHash() {
        return this.hash;
    }

    /** @return signing alorithm name */
    public String getSigAlg() {
        return this.sigAlg;
    }

    /** @return algorithm params */
    public Params getParams() {
        return this.params;
    }

    /** signing algorithm params */
    public interface Params {
    }

    /**
     * PSS params
     */
    public static class PSSParams implements Params {

        /** valid MGF1 hash algorithm */
        private String mgf1Algorithm;

        /** valid salt length */
        private Integer saltLength;

        /** @return mgf1 hash name */
        public String getMgf1Algorithm() {
            return this.mgf1Algorithm;
        }

        /** @return salt length */
        public Integer getSaltLength() {
            return this.saltLength;
        }

        /**
         * Serialized through the Params field using its runtime type, which gives "mgf1_algorithm"
         * and "salt_length".
         */
        public PSSParams(String mgf1, Integer saltLength) {
            mgf1Algorithm = mgf1;
            this.saltLength = saltLength;
        }
    }
}
