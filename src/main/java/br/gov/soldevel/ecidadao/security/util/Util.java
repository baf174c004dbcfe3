package br.gov.soldevel.ecidadao.security.util;

public final class Util {

	private Util() {
	}

	/**
	 * Formats eleven digits as a CPF, "12345678901" giving "123.456.789-01"; anything else is returned as it is.
	 */
	public static String formatarCpf(String cpf) {
		return cpf.replaceFirst("^(\\d{3})(\\d{3})(\\d{3})(\\d{2})$", "$1.$2.$3-$4");
	}

}
