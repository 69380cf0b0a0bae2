package apps.utils;

/**
 * 类名称: NumberUtils 类描述: 手环协议的字节转换
 */
public class NumberUtils {

	/** 4 字节大端：[0] 为最高字节，[3] 为最低字节 */
	public static byte[] intToByteArray(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/** 小端：b[0] 为最低字节，每字节按无符号取值 */
	public static int byteReverseToInt(byte[] b) {
		int r = 0;
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
			r = (r << 8) | (b[i] & 0xFF);
		}
		return r;
	}

	/** 大端累加，每字节按无符号取值 */
	public static int byteToInt(byte[] b) {
		int r = 0;
		for (int i = 0; i < b.length; i++) {
			r = (r << 8) | (b[i] & 0xFF);
		}
		return r;
	}

	/**
	 * 把 '0'/'1' 字符串按右对齐的二进制数转成大端字节，至少返回一个字节；
	 * 空或非法输入返回 {0}
	 */
	public static byte[] binaryStr2Bytes(String bits) {
		if (bits == null || bits.length() == 0 || !bits.matches("[01]+")) {
			return new byte[] { 0 };
		}
		int n = (bits.length() + 7) / 8;
		byte[] out = new byte[n];
		int len = bits.length();
		for (int i = 0; i < len; i++) {
			if (bits.charAt(len - 1 - i) == '1') {
				out[n - 1 - i / 8] |= (byte) (1 << (i % 8));
			}
		}
		return out;
	}

	/** 每字节两位大写十六进制，无分隔；null 返回 "" */
	public static String bytes2HexString(byte[] b) {
		return hex(b, "");
	}

	/** 同 bytes2HexString，字节间以空格分隔（仅用于日志） */
	public static String binaryToHexString(byte[] b) {
		return hex(b, " ");
	}

	private static String hex(byte[] b, String separator) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (int i = 0; i < b.length; i++) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(String.format("%02X", b[i] & 0xFF));
			}
		}
		return sb.toString();
	}
}
