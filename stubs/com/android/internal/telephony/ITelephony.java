// Declaration of the device's hidden telephony interface, with the two methods CallStateListener calls below API 28.
package com.android.internal.telephony;

public interface ITelephony {
    void silenceRinger();

    boolean endCall();
}
