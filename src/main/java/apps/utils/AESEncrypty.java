package apps.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 类名称: AESEncrypty 类描述: AES/ECB/PKCS5Padding 加密，结果为大写十六进制。
 * 密钥为 16/24/32 字节的十六进制串；密钥无效时不抛异常，encrypt 返回 ""
 */
public class AESEncrypty {

	private final static String TAG = "AESEncrypty";

	private SecretKeySpec key;

	public AESEncrypty(String keyHex) {
		try {
			if (keyHex != null && keyHex.matches("([0-9a-fA-F]{2}){16}|([0-9a-fA-F]{2}){24}|([0-9a-fA-F]{2}){32}")) {
				byte[] k = new byte[keyHex.length() / 2];
				for (int i = 0; i < k.length; i++) {
					k[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
				}
				key = new SecretKeySpec(k, "AES");
			} else {
				Logger.w(TAG, "key is not a 128/192/256-bit hex string");
			}
		} catch (Exception e) {
			key = null;
		}
	}

	public String encrypt(String plain) {
		if (key == null || plain == null) {
			return "";
		}
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			return NumberUtils.bytes2HexString(c.doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.w(TAG, "encrypt failed: " + e);
			return "";
		}
	}
}
