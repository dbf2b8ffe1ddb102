// Stand-in for the billing host: an error with a message for the user.
package seltevo.billing.common;

public class BaseException extends Exception {
	public BaseException(String message) {
		super(message);
	}
}
