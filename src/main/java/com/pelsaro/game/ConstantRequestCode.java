/*
 * Request codes that tag runtime permission requests so their results can be told apart.
 */
package com.pelsaro.game;

public class ConstantRequestCode {

    public static int PERMISSIONS_REQUEST_READ_PHONE_STATE = 100;

    public static int PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * It is never assigned, so it holds 0.
     */
    public static int PERMISSIONS_REQUEST_RECORD_AUDIO;
}
