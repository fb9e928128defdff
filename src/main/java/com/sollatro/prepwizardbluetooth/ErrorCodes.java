/*
 * String error-code constants, each equal to its own name; the package-private class keeps them
 * within this package.
 */
package com.sollatro.prepwizardbluetooth;

class ErrorCodes {
  public static final String INVALID_UUID = "INVALID_UUID";
  public static final String NOT_FOUND = "NOT_FOUND";
  public static final String MISSING_PERMISSIONS = "MISSING_PERMISSIONS";
  public static final String FAILED_TO_WRITE = "FAILED_TO_WRITE";
}
