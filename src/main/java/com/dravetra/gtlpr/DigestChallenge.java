package com.dravetra.gtlpr;

/**
 * One Digest challenge from a WWW-Authenticate header; qop and opaque are null when absent.
 */
public final class DigestChallenge {
    public final String realm;
    public final String nonce;
    public final String algorithm;
    public final String qop;
    public final String opaque;

    public DigestChallenge(String realm, String nonce, String algorithm, String qop,
                           String opaque) {
        this.realm = realm;
        this.nonce = nonce;
        this.algorithm = algorithm;
        this.qop = qop;
        this.opaque = opaque;
    }
}
