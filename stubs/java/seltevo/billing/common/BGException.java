// Stand-in for the billing host: an error of an action, answered to the client.
package seltevo.billing.common;

public class BGException extends BaseException {
	public BGException(String message) {
		super(message);
	}
}
