/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package technology.mypass.mypassapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "technology.mypass.mypassapp.permission.C2D_MESSAGE";
  }
}
