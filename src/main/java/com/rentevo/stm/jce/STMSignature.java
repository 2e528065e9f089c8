/*
 * Signs data with keys held by the STM service: input is hashed locally and only the digest goes
 * to the service. engineInitSign accepts an STMPrivateKey and creates the digest for the current
 * algorithm, and engineUpdate feeds data into it. engineSign finishes the digest, sends it under
 * the key id with the algorithm name and any PSS parameters, and base64-decodes the returned
 * signature. PSS parameters may be set before or after init; they swap the algorithm and the
 * digest. The nested classes only fix the starting algorithm for each variant.
 */
package com.rentevo.stm.jce;

import com.rentevo.stm.api.types.Signature;
import com.rentevo.stm.api.types.SignatureRequest;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;

public abstract class STMSignature extends SignatureSpi {

    private static final String METHOD_NOT_IMPLEMENTED_EXCEPTION = "This method is not implemented";

    /**
     * Null until engineInitSign runs, so an update or sign before init fails with a
     * NullPointerException.
     */
    private MessageDigest md;
    private SignatureAlgorithm sigAlg;
    private STMPrivateKey privateKey;
    /**
     * Stays null unless PSS parameters are set, and is passed as is in every sign request.
     */
    private SignatureRequest.Params params;
    /**
     * Null until PSS parameters are set; this is what engineGetParameters returns.
     */
    private AlgorithmParameters ap;

    protected STMSignature(SignatureAlgorithm sigAlg) {
        this.sigAlg = sigAlg;
    }

    protected byte[] decorateHash(byte[] digest) {
        return digest;
    }

    protected byte[] decorateSignature(byte[] signature) {
        return signature;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new RuntimeException(METHOD_NOT_IMPLEMENTED_EXCEPTION);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof STMPrivateKey)) {
            throw new InvalidKeyException("provided PrivateKey must be of type " + STMPrivateKey.class.getSimpleName());
        }
        this.privateKey = (STMPrivateKey) privateKey;

        try {
            // The digest comes from the hash algorithm at init time. PSS parameters set afterwards
            // change sigAlg and replace this digest.
            this.md = sigAlg.getHashAlg().createDigest();

        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("failed to create digester", ex);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        this.md.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        this.md.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {

        // digest() also resets md, so the same instance can sign again after further updates
        // without a new init.
        byte[] digest = this.md.digest();

        // The name sent is the current sigAlg's camel-case name, which after a PSS switch is the
        // PSS variant's name.
        SignatureRequest request = new SignatureRequest(digest, sigAlg.getCamelCaseName(), this.params);

        Signature response =
                Configuration.getSTMClient().sign(request, privateKey.getId());

        // The service returns the signature as base64; the caller gets the raw bytes.
        return Base64.getDecoder().decode(response.getSignature());
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return false;
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new RuntimeException(METHOD_NOT_IMPLEMENTED_EXCEPTION);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // A null or non-PSS spec is ignored without error and leaves every field unchanged.
        if (params == null || !(params instanceof PSSParameterSpec)) {
            return;
        }

        PSSParameterSpec pssParams = (PSSParameterSpec) params;

        try {
            // The parameters are refused if no PSS variant matches the digest name.
            SignatureAlgorithm pssAlg = SignatureAlgorithm.getPSSAlgorithmByHashAlgorithm(pssParams.getDigestAlgorithm());
            if (pssAlg == null) {
                // This exception is not in the catch below, so it reaches the caller unwrapped and
                // sigAlg stays unchanged.
                throw new InvalidAlgorithmParameterException("no PSS variant for digest: " + pssParams.getDigestAlgorithm());
            }

            // The parameters object is looked up from the provider named BC, under the name of the
            // algorithm in use before the switch. If the lookup or init fails, the exception is
            // wrapped and sigAlg stays as it was.
            this.ap = AlgorithmParameters.getInstance(sigAlg.getCamelCaseName(), "BC");
            this.ap.init(params);
            sigAlg = pssAlg;
            // Before init, md is still null and engineInitSign later creates it from the new
            // sigAlg. After init, the digest is replaced, and any data already fed to it is
            // dropped.
            if (this.md != null) {
                this.md = sigAlg.getHashAlg().createDigest();
            }
            // Only the digest name and the salt length are taken from the spec.
            this.params = new SignatureRequest.PSSParams(pssParams.getDigestAlgorithm(), pssParams.getSaltLength());

        } catch(NoSuchAlgorithmException | NoSuchProviderException | InvalidParameterSpecException ex) {
            throw new RuntimeException("failed to set parameters", ex);
        }

    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new RuntimeException(METHOD_NOT_IMPLEMENTED_EXCEPTION);
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return ap;
    }

    /**
     * Each subclass has a public no-argument constructor, so the JCA can create the variant by
     * class name; the constructor only fixes the initial SignatureAlgorithm.
     */
    public static class Rsa extends STMSignature {

        public Rsa(SignatureAlgorithm sigAlg) {
            super(sigAlg);
        }

        public static class PSS extends Rsa {
            /**
             * Starts as RSASSA_PSS, whose hash is NONE. A PSSParameterSpec switches it to the PSS
             * constant for the spec's digest.
             */
            public PSS() {
                super(SignatureAlgorithm.RSASSA_PSS);
            }
        }

        public static class None extends Rsa {
            public None() {
                super(SignatureAlgorithm.NONEwithRSA);
            }
        }

        public static class Sha1 extends Rsa {
            public Sha1() {
                super(SignatureAlgorithm.SHA1withRSA);
            }
        }

        public static class Sha224 extends Rsa {
            public Sha224() {
                super(SignatureAlgorithm.SHA224withRSA);
            }
        }

        public static class Sha256 extends Rsa {
            public Sha256() {
                super(SignatureAlgorithm.SHA256withRSA);
            }
        }

        public static class Sha384 extends Rsa {
            public Sha384() {
                super(SignatureAlgorithm.SHA384withRSA);
            }
        }

        public static class Sha512 extends Rsa {
            public Sha512() {
                super(SignatureAlgorithm.SHA512withRSA);
            }
        }

        public static class Sha3_224 extends Rsa {
            public Sha3_224() {
                super(SignatureAlgorithm.SHA3_224withRSA);
            }
        }

        public static class Sha3_256 extends Rsa {
            public Sha3_256() {
                super(SignatureAlgorithm.SHA3_256withRSA);
            }
        }

        public static class Sha3_384 extends Rsa {
            public Sha3_384() {
                super(SignatureAlgorithm.SHA3_384withRSA);
            }
        }

        public static class Sha3_512 extends Rsa {
            public Sha3_512() {
                super(SignatureAlgorithm.SHA3_512withRSA);
            }
        }
    }

    /**
     * ECDSA variants, each fixing the hash used for the local digest.
     */
    public static class Ecdsa extends STMSignature {

        public Ecdsa(SignatureAlgorithm sigAlg) {
            super(sigAlg);
        }

        public static class None extends Ecdsa {
            public None() {
                super(SignatureAlgorithm.NONEwithECDSA);
            }
        }

        public static class Sha1 extends Ecdsa {
            public Sha1() {
                super(SignatureAlgorithm.SHA1withECDSA);
            }
        }

        public static class Sha224 extends Ecdsa {
            public Sha224() {
                super(SignatureAlgorithm.SHA224withECDSA);
            }
        }

        public static class Sha256 extends Ecdsa {
            public Sha256() {
                super(SignatureAlgorithm.SHA256withECDSA);
            }
        }

        public static class Sha384 extends Ecdsa {
            public Sha384() {
                super(SignatureAlgorithm.SHA384withECDSA);
            }
        }

        public static class Sha512 extends Ecdsa {
            public Sha512() {
                super(SignatureAlgorithm.SHA512withECDSA);
            }
        }
    }

    /**
     * Both EdDSA variants carry hash NONE, so their local digest is whatever HashAlgorithm.NONE
     * creates.
     */
    public static class Eddsa extends STMSignature {

        public Eddsa(SignatureAlgorithm sigAlg) {
            super(sigAlg);
        }

        public static class Ed25519 extends Eddsa {
            public Ed25519() {
                super(SignatureAlgorithm.Ed25519);
            }
        }

        public static class Ed25519ph extends Eddsa {
            public Ed25519ph() {
                super(SignatureAlgorithm.Ed25519ph);
            }
        }
    }
}
