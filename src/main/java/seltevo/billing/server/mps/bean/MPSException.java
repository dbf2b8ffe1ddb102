/*
 * Checked exception that carries an internal MPS error code and optional text, which processError
 * maps to a gateway result code.
 */
package seltevo.billing.server.mps.bean;

public final class MPSException extends Exception {

	public final String message;
	public final int error;

	public MPSException(int error) {
		this.error = error;
		this.message = null;
	}
	public MPSException(int error, String message) {
		this.error = error;
		this.message = message;
	}

}
