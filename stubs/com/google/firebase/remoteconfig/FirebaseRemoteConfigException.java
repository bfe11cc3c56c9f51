// Stand-in for Firebase Remote Config (not served): the error reported for a failed config operation.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {

    public FirebaseRemoteConfigException(String detailMessage) {
        super(detailMessage);
    }
}
