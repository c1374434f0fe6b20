// Stand-in for Firebase Instance ID: the real service needs Google Play services and Google's
// registration server. It hands out one random token per app instance, the same on every call.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  private final String token = UUID.randomUUID().toString();

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  /**
   * Never null here, unlike Firebase, which returns null before registering.
   */
  public String getToken() {
    return token;
  }
}
