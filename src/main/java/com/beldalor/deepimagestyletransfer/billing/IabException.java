package com.beldalor.deepimagestyletransfer.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call getResult().
 */
public class IabException extends Exception {
  IabResult result;

  public IabException(IabResult r) {
    this(r, null);
  }
  /**
   * Wraps the code in an IabResult, so the response description is added to message the same way.
   */
  public IabException(int response, String message) {
    this(new IabResult(response, message));
  }
  public IabException(IabResult r, Exception cause) {
    // The exception message is the result's formatted message, so it matches
    // getResult().getMessage().
    super(r.getMessage(), cause);
    result = r;
  }
  public IabException(int response, String message, Exception cause) {
    this(new IabResult(response, message), cause);
  }

  /** Returns the IAB Result (error) that this exception signals. */
  public IabResult getResult() { return result; }
}
