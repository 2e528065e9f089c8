/*
 * Lists the signature algorithms the provider handles. Each pairs the name sent to the STM service
 * with the hash applied locally before signing. getPSSAlgorithmByHashAlgorithm maps a digest name
 * from PSS parameters to a PSS constant.
 */
package com.rentevo.stm.jce;

public enum SignatureAlgorithm {

    NONEwithRSA("noneWithRSA", HashAlgorithm.NONE),
    SHA1withRSA("sha1WithRSA", HashAlgorithm.SHA1),
    SHA224withRSA("sha224WithRSA", HashAlgorithm.SHA224),
    SHA256withRSA("sha256WithRSA", HashAlgorithm.SHA256),
    SHA384withRSA("sha384WithRSA", HashAlgorithm.SHA384),
    SHA512withRSA("sha512WithRSA", HashAlgorithm.SHA512),
    SHA3_224withRSA("sha3-224WithRSA", HashAlgorithm.SHA3_224),
    SHA3_256withRSA("sha3-256WithRSA", HashAlgorithm.SHA3_256),
    SHA3_384withRSA("sha3-384WithRSA", HashAlgorithm.SHA3_384),
    SHA3_512withRSA("sha3-512WithRSA", HashAlgorithm.SHA3_512),

    RSASSA_PSS("RSASSA-PSS", HashAlgorithm.NONE),
    SHA1withRSAPSS("sha1WithRSA/PSS", HashAlgorithm.SHA1),
    SHA224withRSAPSS("sha224WithRSA/PSS", HashAlgorithm.SHA224),
    SHA256withRSAPSS("sha256WithRSA/PSS", HashAlgorithm.SHA256),
    SHA384withRSAPSS("sha384WithRSA/PSS", HashAlgorithm.SHA384),
    SHA512withRSAPSS("sha512WithRSA/PSS", HashAlgorithm.SHA512),

    NONEwithECDSA("noneWithECDSA", HashAlgorithm.NONE),
    SHA1withECDSA("sha1WithECDSA", HashAlgorithm.SHA1),
    SHA224withECDSA("sha224WithECDSA", HashAlgorithm.SHA224),
    SHA256withECDSA("sha256WithECDSA", HashAlgorithm.SHA256),
    SHA384withECDSA("sha384WithECDSA", HashAlgorithm.SHA384),
    SHA512withECDSA("sha512WithECDSA", HashAlgorithm.SHA512),

    Ed25519("Ed25519", HashAlgorithm.NONE),
    Ed25519ph("Ed25519ph", HashAlgorithm.NONE);

    /**
     * Used both as the algorithm name in sign requests and as the AlgorithmParameters name that
     * STMSignature looks up.
     */
    private String camelCaseName;
    private HashAlgorithm hashAlg;

    /**
     * Scans the constants in declaration order and returns the first whose hash matches and whose
     * constant name contains PSS. A name mapping to NONE yields RSASSA_PSS. A hash with no PSS
     * constant, such as SHA3_256, yields null.
     */
    public static SignatureAlgorithm getPSSAlgorithmByHashAlgorithm(String hashAlg) {
        HashAlgorithm hl = HashAlgorithm.getByName(hashAlg);
        for (SignatureAlgorithm sl : SignatureAlgorithm.values()) {
            if (sl.hashAlg == hl && sl.name().contains("PSS")) {
                return sl;
            }
        }
        return null;
    }

    SignatureAlgorithm(String camelCaseName, HashAlgorithm hashAlg) {
        this.camelCaseName = camelCaseName;
        this.hashAlg = hashAlg;
    }

    public HashAlgorithm getHashAlg() {
        return hashAlg;
    }

    public String getCamelCaseName() {
        return camelCaseName;
    }
}
