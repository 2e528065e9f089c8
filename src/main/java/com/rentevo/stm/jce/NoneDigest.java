/*
 * Digest engine that buffers every updated byte and returns them unchanged as the digest, so NONE
 * carries raw data.
 */
package com.rentevo.stm.jce;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;

//
// NoneDigest is used to format final byte array
//
public class NoneDigest extends MessageDigestSpi {

    // in-memory stream to hold final byte array
    private ByteArrayOutputStream os = new ByteArrayOutputStream();

    @Override
    protected void engineUpdate(byte input) {
        os.write(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        os.write(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        byte[] digest = os.toByteArray();
        // Clearing after digest lets the same instance start a fresh message.
        os.reset();
        return digest;
    }

    @Override
    protected void engineReset() {
        os.reset();
    }

    @Override
    protected int engineGetDigestLength() {
        // The length is the current buffer size, e.g. 32 after 32 bytes, or 0 when empty.
        return os.size();
    }
}
