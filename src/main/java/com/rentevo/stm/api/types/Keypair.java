package com.rentevo.stm.api.types;

import java.util.Date;
import java.util.List;

/**
 * keypair held by the signing service
 */
public class Keypair {

    /** keypair id */
    private String id;

    /** keypair alias */
    private String alias;

    /** key algorithm name, one of KeyAlgorithm's constants */
    private String keyAlg;

    /** certificates of the keypair, if any */
    private List<Certificate> certificates;

    /** creation date */
    private Date createdOn;

    /** @return id */
    public String getId() {
        // Returned as held.
        return this.id;
    }

    /** @return alias */
    public String getAlias() {
        return this.alias;
    }

    /** @return key algorithm name */
    public String getKeyAlg() {
        // Returned as received; nothing here checks it against KeyAlgorithm's constants.
        return this.keyAlg;
    }

    /** @return certificates */
    public List<Certificate> getCertificates() {
        // May be null or empty when the keypair has no certificates.
        return this.certificates;
    }

    /** @return creation date */
    public Date getCreatedOn() {
        return this.createdOn;
    }
}
