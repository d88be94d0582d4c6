package com.dravetra.gtlpr;

/**
 * A camera job run on the worker; it returns the message shown on success.
 */
public interface ThrowingStringSupplier {
    String run() throws Exception;
}
