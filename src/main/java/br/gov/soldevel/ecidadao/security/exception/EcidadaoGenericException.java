/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package br.gov.soldevel.ecidadao.security.exception;

public class EcidadaoGenericException extends RuntimeException {

	public EcidadaoGenericException(String message, Throwable cause) {
		super(message, cause);
	}

}
