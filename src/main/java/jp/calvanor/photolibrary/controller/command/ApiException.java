/*
 * Checked error that carries a reason string; wrapping another exception keeps only its message.
 */
package jp.calvanor.photolibrary.controller.command;

public class ApiException extends Exception {

	public ApiException(String reason) {
		super(reason);
	}

	public ApiException(Exception exception) {
		this(exception.getMessage());
	}
}
