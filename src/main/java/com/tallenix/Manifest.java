/*
 * Declares one permission name string, reachable as Manifest.permission.C2D_MESSAGE.
 */
package com.tallenix;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "com.fluid.gracebiblechurch.permission.C2D_MESSAGE";
  }
}
