/*
 * Unchecked exception for this Hive loader package, built with no arguments, a message, or a
 * message and a cause.
 */
package com.pribedex.querygrid.qgc.hive.loader;

public class CustomQGHiveException extends RuntimeException {
  public CustomQGHiveException() {}
  public CustomQGHiveException(String message) { super(message); }
  public CustomQGHiveException(String message, Throwable cause) { super(message, cause); }
}
