/*
 * IOException for a 401 reply to the camera control handshake; it keeps the full reply header in
 * responseHeader.
 */
package com.dravetra.gtlpr;

import java.io.IOException;

public final class CameraAuthException extends IOException {
    public final String responseHeader;

    public CameraAuthException(String responseHeader) {
        super("카메라 제어 인증 실패");
        this.responseHeader = responseHeader;
    }
}
