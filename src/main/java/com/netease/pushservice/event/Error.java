/*
 * Carries one push-service error as an integer code plus a text description, with the known codes
 * as constants: 200 for success, the 400s for verification failures, the 500s for connection, send
 * and heartbeat failures, and 600 for a server error.
 */
package com.netease.pushservice.event;

public class Error {

    public static final int SUCCESS = 200;

    public static final int VERIFICATION_SERVER_ERROR = 400;
    public static final int VERIFICATION_ILLEAGAL_ARGUMENTS = 401;
    public static final int VERIFICATION_PRODUCTKEY_DOMAIN_NOT_MATCH = 420;
    public static final int VERIFICATION_SIGNATURE_FAIL = 450;
    public static final int VERIFICATION_SIGNATURE_FAIL_SERVER_ERROR = 460;
    public static final int VERIFICATION_SIGNATURE_NOT_EXIST = 470;
    public static final int VERIFICATION_SIGNATURE_OUT_OF_DATE = 480;

    public static final int SERVICE_LOST_NETWORK_UNAVAILABLE = 500;
    public static final int SERVICE_LOST_SERVER_UNAVAILABLE = 510;
    public static final int SERVICE_CONNECT_SERVER_UNAVAILABLE = 520;
    public static final int SERVICE_SEND_UNCONNECTED = 530;
    public static final int SERVICE_SEND_INNER = 540;
    public static final int SERVICE_SEND_ILLEAGAL_ARGUMENTS = 550;
    public static final int SERVICE_SEND_COMMUNICATION = 560;
    public static final int SERVICE_HEARTBEAT_EXCEPTION = 570;

    public static final int SERVER_ERROR = 600;

    /**
     * Usually holds one of the codes above, but the setter does not check this, so any int can be
     * stored.
     */
    private int errorType;
    /**
     * Free-form text that goes with the code; it stays null until it is set.
     */
    private String errorDes;

    public int getErrorType() {
        return this.errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public String getErrorDes() {
        return this.errorDes;
    }

    public void setErrorDes(String errorDes) {
        this.errorDes = errorDes;
    }

}
