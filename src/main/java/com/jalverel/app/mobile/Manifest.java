/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.jalverel.app.mobile;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalverel.app.mobile.android.postbox.permission.C2D_MESSAGE";
  }
}
