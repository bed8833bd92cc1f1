/*
 * Stand-in for the chip maker's verification library, which can't be had here. It verifies
 * nothing: every check refuses.
 */
package optiga;

public class ChipLibrary {

	public static void setUidOdc(String uid, String certificate) {
	}

	/** 1 would mean the certificate is the chip maker's. */
	public static int verifyOdc() {
		return 0;
	}

	public static String getChallenge() {
		return "";
	}

	/** 1 would mean the chip answered the challenge. */
	public static int authenticate(String macResponse, String zResponse) {
		return 0;
	}

	public static void deinit() {
	}
}
