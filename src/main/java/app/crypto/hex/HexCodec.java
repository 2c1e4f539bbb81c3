/*
 * Converts between byte arrays and lowercase hex text, two characters per byte. bytesToHex reads
 * digits from HEX_DIGITS, and hexToBytes parses each pair with Integer.parseInt.
 */
package app.crypto.hex;

/**
 * 辅助次要：该类定义了一系列用于将Hex字符串与byte[]之间进行转换的方法。
 */
public class HexCodec {

	/**
	 * Hex字符表
	 */
	public static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 功能：将Hex字符串转换成byte数组。
	 * 参数：hex - String类型，需要转换的Hex字符串。
	 * 返回：byte数组。
	 * @throws IllegalArgumentException 字符串长度为奇数或含有非Hex字符时
	 */
	public static byte[] hexToBytes(String hex) throws IllegalArgumentException {

		char[] c = hex.toCharArray();

		if (c.length % 2 != 0) {
			throw new IllegalArgumentException();
		}

		byte[] b = new byte[c.length / 2];

		for (int i = 0; i < c.length; i += 2) {
			String s = new String(c, i, 2);
			// Each pair is parsed as an int and then narrowed, so "ff" gives 255, stored as byte
			// -1. A non-hex pair throws NumberFormatException, which is an
			// IllegalArgumentException.
			b[i / 2] = (byte) Integer.parseInt(s, 16);
		}

		return b;
	}

	/**
	 * 功能：将byte数组转换成Hex字符串。
	 * 参数：b - byte[] 类型，需要转换的byte字符串。
	 * 返回：String类型，Hex字符串。
	 */
	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);

		for (int i = 0; i < b.length; i++) {
			// Masking before the unsigned shift leaves out the sign bits: byte -1 (0xff) gives
			// index 15 twice, producing "ff".
			sb.append(HEX_DIGITS[(b[i] & 0xF0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0F]);
		}

		return sb.toString();
	}
}
