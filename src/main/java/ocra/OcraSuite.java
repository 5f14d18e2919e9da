/*
 * Validates an OCRA suite such as OCRA-1:HOTP-SHA1-6:QN08 and keeps its hash name and digit count
 * for OcraGenerator. parse either returns true or throws, and never returns false.
 */
package ocra;

import app.credential2.VipException;

public class OcraSuite {

	private String hashName;
	private String digitSpec;
	private int challengeLength;

	public boolean isNullOrEmpty(String theString) {
		return (theString == null ? true : theString.length() == 0);
	}

	public boolean parse(String suite) throws VipException {
		// Fields are read by fixed position, so three colon fields and three dash tokens in the
		// second field must exist before these checks can run.
		final String[] toks = suite.split(":");
		if (toks.length == 0) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		final String[] verToks = toks[0].split("-");
		if (verToks.length == 0) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		if (verToks[0].equalsIgnoreCase("ocra") == false) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}

		if (verToks[1].equals("1") == false) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}

		final String[] hdToks = toks[1].split("-");
		if (hdToks.length == 0) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}

		if (hdToks[0].equalsIgnoreCase("hotp") == false) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}

		// Only SHA1 is accepted here, and only 6 or 8 digits below.
		hashName = hdToks[1];
		if (!hashName.equalsIgnoreCase(OCRA_SHA1))
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		digitSpec = hdToks[2];
		if (!digitSpec.equals("6") && !digitSpec.equals("8")) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}

		final String qs = toks[2];
		// The last field is Q, a format letter and a length. QN08 means 8 numeric characters and
		// QH40 means 40 hex characters; a non-numeric length throws NumberFormatException.
		final String challengeType = qs.substring(0, 1);
		if (challengeType.equalsIgnoreCase("q") == false) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		final String inputFormat = qs.substring(1, 2);
		challengeLength = Integer.parseInt(qs.substring(2));
		if (challengeLength == 0) {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		if (inputFormat.equalsIgnoreCase("h")) {
			if (challengeLength != 40) {
				throw new VipException(
						VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
			}
		} else if (inputFormat.equalsIgnoreCase("n")) {
			if (challengeLength != 6 && challengeLength != 8) {
				throw new VipException(
						VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
			}
		} else {
			throw new VipException(
					VipException.ErrorCode.E_GENERAL_SIGNING_SUITE_INVALID);
		}
		return true;
	}

	public String getHashName() {
		return hashName;
	}

	public String getDigitSpec() {
		return digitSpec;
	}

	/**
	 * Hash names are matched case-insensitively against the suite, and the Hmac names are the
	 * algorithm names given to Mac.getInstance.
	 */
	static final String OCRA_SHA1 = "SHA1";
	static final String OCRA_SHA256 = "SHA256";
	static final String OCRA_SHA512 = "SHA512";
	static final String OCRA_HMAC_SHA1 = "HmacSHA1";
	static final String OCRA_HMAC_SHA256 = "HmacSHA256";
	static final String OCRA_HMAC_SHA512 = "HmacSHA512";

}
