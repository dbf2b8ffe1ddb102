// Stand-in for the billing host: a request with missing or wrong parameters.
package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

public class BGIllegalArgumentException extends BGException {
	public BGIllegalArgumentException() {
		super("Неверные параметры запроса");
	}
}
