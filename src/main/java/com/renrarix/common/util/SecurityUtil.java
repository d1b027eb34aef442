/*
 * Gathers static helpers over the standard Java security providers: message digests, symmetric key
 * generation, DES, 3DES, AES and Blowfish encryption, DSA, RSA and DH key pairs and key agreement,
 * signatures, key wrapping, keystore and certificate access, PIN blocks and Base64. Every public
 * method takes keys as raw encoded byte arrays or strings rather than key objects. The public
 * helpers check sizes, modes and IVs, build a JCA transformation string and pass it to a few
 * private workers, which rebuild a key spec and run Cipher, Signature or KeyAgreement. The fields
 * are constants only, and ciphers, generators and random sources are created per call.
 */
package com.renrarix.common.util;

import com.renrarix.common.multilang.MultiLanguageResourceBundle;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sun.security.provider.MD4;

/**
 * 安全工具(主要功能包括摘要、用户密码保护、消息加密、密钥管理、数字签名)
 */
@SuppressWarnings("deprecation")
public class SecurityUtil {

	/**
	 * @param data
	 *            待签数据
	 * @return byte[] 签名
	 */
	public static byte[] getSignByMD2(byte[] data) {
		// Returns the 16-byte MD2 digest of the whole array. Any exception goes to
		// ExceptionUtil.throwActualException, and the null after it is the result only if that
		// call returns; the same pattern recurs in every try block below.
		try {
			MessageDigest md = MessageDigest.getInstance("MD2");
			md.update(data);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * @param data
	 *            待签数据
	 * @return byte[] 签名
	 */
	public static byte[] getSignByMD4(byte[] data) {
		try {
			// MD4 is taken from the sun.security.provider class itself instead of by name through
			// MessageDigest.getInstance; the digest is 16 bytes.
			MessageDigest md = MD4.getInstance();
			md.update(data);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * @param data
	 *            待签数据
	 * @return byte[] 签名
	 */
	public static byte[] getSignByMD5(byte[] data) {
		try {
			// Returns the 16-byte MD5 digest.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 
	 * @param data1 待签数据part1
	 * @param data2 待签数据part2
	 * @return byte[] 签名
	 */
	public static byte[] getSignByMD5(byte[] data1, byte[] data2) {
		try {
			// Feeding both parts into one digest gives the same 16 bytes as MD5 over their
			// concatenation, e.g. parts {1,2} and {3} hash like {1,2,3}, without building a joined
			// array.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data1);
			md.update(data2);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * @param data
	 *            待签数据
	 * @return byte[] 签名
	 */
	public static byte[] getSignBySHA1(byte[] data) {
		try {
			// Returns the 20-byte SHA-1 digest.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 
	 * @param data1
	 *            待签数据part1
	 * @param data2
	 *            待签数据part2
	 * @return byte[] 签名
	 */
	public static byte[] getSignBySHA1(byte[] data1, byte[] data2) {
		try {
			// Same result as SHA-1 over data1 followed by data2.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data1);
			md.update(data2);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * @param data
	 *            待签数据
	 * @return byte[] 签名
	 */
	public static byte[] getSignBySHA256(byte[] data) {
		try {
			// Returns the 32-byte SHA-256 digest.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data);

			return md.digest();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * Algorithm names handed to JCA getInstance calls; DESede is the provider name for 3DES, and
	 * the wrap helpers map the alias 3des onto it.
	 */
	private final static String ARITH_DES = "DES";
	private final static String ARITH_AES = "AES";
	private final static String ARITH_BLOWFISH = "BlowFish";
	private final static String ARITH_DSA = "DSA";
	private final static String ARITH_RSA = "RSA";
	private final static String ARITH_DH = "DH";
	private final static String ARITH_DESEDE = "DESede";

	/**
	 * 模式: ECB:ELECTRONIC CODEBOOK;CBC:CIPHER BLOCK CHAINING;CFB:CIPHER
	 * FEEDBACK;OFB:OUTPUT FEEDBACK; PCBC:PROPAGATING CIPHER BLOCK CHAINING
	 */
	private final static String MODE_ECB = "ECB";

	/**
	 * Default Blowfish key length in bits, inside the 32 to 448, step 8 range that
	 * getKeyByBlowFish(int) checks.
	 */
	private final static int ARITH_BLOWFISH_KEY_SIZE = 56;
	// DSA: the largest size that getKeyPairByDSA(int) and SHA1WithDSA take
	private final static int ARITH_DSA_KEY_SIZE = 1024;
	/**
	 * Default RSA modulus size in bits; getKeyPairByRSA(int) only enforces a lower bound of 512.
	 */
	private final static int ARITH_RSA_KEY_SIZE = 2048;
	/**
	 * Default DH size in bits, the top of the 512 to 1024 range that getKeyPairByDH(int) accepts.
	 */
	private final static int ARITH_DH_KEY_SIZE = 1024;

	/**
	 * 块加密填充方式
	 */
	private final static String PADDING_PKCS5 = "PKCS5Padding";
	/**
	 * The boolean padding argument of every mode-specific method picks this or PADDING_PKCS5 as
	 * the third part of the transformation string.
	 */
	private final static String PADDING_NO = "NoPadding";

	/**
	 * Random 56-bit DES key; the encoded form is 8 bytes because each byte also carries a parity
	 * bit.
	 */
	public static byte[] getKeyByDES() {
		return getKey(56, ARITH_DES);
	}

	/**
	 * getBytes uses the platform default charset, so the same text can give different keys on
	 * machines with different defaults.
	 */
	public static byte[] getKeyByDES(String pwd) {
		return getKeyByDES(pwd.getBytes());
	}

	/**
	 * Rejects passwords shorter than 8 bytes; DESKeySpec reads only the first 8, so a 12-byte
	 * password yields the same key as its first 8 bytes.
	 */
	public static byte[] getKeyByDES(byte[] pwd) {
		if (8 > pwd.length) {
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.getKeyByDES.pasLength"));
		}

		return getKey4DESWithPwd(pwd);
	}

	/**
	 * Generates a two-key 3DES key; the generator returns it encoded in 24 bytes and only the
	 * first 16 are kept. The 3DES encrypt and decrypt paths rebuild 24 bytes from such a key by
	 * appending its first 8 bytes.
	 */
	public static byte[] getKeyBy3DES128Bit() {
		byte[] b168 = getKey(112, ARITH_DESEDE);
		byte[] b128 = new byte[16];
		System.arraycopy(b168, 0, b128, 0, b128.length);

		return b128;
	}

	/**
	 * Three-key 3DES; the encoded key is 24 bytes.
	 */
	public static byte[] getKeyBy3DES192Bit() {
		return getKey(168, ARITH_DESEDE);
	}

	public static byte[] getKeyBy3DES(String pwd) {
		return getKeyBy3DES(pwd.getBytes());
	}

	/**
	 * Only 16- or 24-byte passwords are accepted; unlike getKeyByDES, a wrong length throws a
	 * plain RuntimeException.
	 */
	public static byte[] getKeyBy3DES(byte[] pwd) {
		if (16 != pwd.length && 24 != pwd.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.getKeyBy3DES.pasLength"));
		}

		return getKey4DESedeWithPwdExchgKey(pwd);
	}

	/**
	 * DESede密钥长度为16字节时,为其补充8个字节后生成密钥. 
	 * 
	 * @param pwd
	 * @return
	 */
	private static byte[] getKey4DESedeWithPwdExchgKey(byte[] pwd) {
		// A 16-byte value K1|K2 is widened to K1|K2|K1 because DESedeKeySpec needs 24 bytes. The
		// factory result is then cut back to 16 bytes, so the caller gets a key of the same length
		// it passed in.
		if (16 == pwd.length) {
			byte[] b = new byte[24];
			System.arraycopy(pwd, 0, b, 0, 16);
			System.arraycopy(pwd, 0, b, 16, 8);

			byte[] keyByte = getKey4DESedeWithPwd(b);
			// a new array: the caller's pwd is left as it was
			pwd = Arrays.copyOf(keyByte, 16);

			return pwd;
		} else {
			return getKey4DESedeWithPwd(pwd);
		}
	}

	/**
	 * AES sizes of 128, 192 and 256 bits give 16, 24 and 32 encoded bytes.
	 */
	public static byte[] getKeyByAES128Bit() {
		return getKey(128, ARITH_AES);
	}

	public static byte[] getKeyByAES192Bit() {
		return getKey(192, ARITH_AES);
	}

	public static byte[] getKeyByAES256Bit() {
		return getKey(256, ARITH_AES);
	}

	public static byte[] getKeyByBlowFish() {
		return getKeyByBlowFish(ARITH_BLOWFISH_KEY_SIZE);
	}

	/**
	 * Bounds are in bits: 32 to 448 and a multiple of 8, so 40 passes while 44 and 456 throw
	 * IllegalArgumentException. The encoded key is keySize / 8 bytes, e.g. 56 gives 7.
	 */
	public static byte[] getKeyByBlowFish(int keySize) {
		if (32 > keySize || 448 < keySize || 0 != keySize % 8) {
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.getKeyByBlowFish.keySize"));
		}

		return getKey(keySize, ARITH_BLOWFISH);
	}

	/**
	 * 定长生成密钥
	 */
	private static byte[] getKey(int keySize, String algorithm) {
		try {
			// Shared by all random symmetric key generators: a fresh SecureRandom seeds a
			// KeyGenerator of the named algorithm, and the key's encoded bytes are returned. A
			// size the algorithm does not support is rejected by init and ends in the catch block.
			SecureRandom sr = new SecureRandom();

			KeyGenerator kg = KeyGenerator.getInstance(algorithm);
			kg.init(keySize, sr);

			SecretKey sk = kg.generateKey();

			return sk.getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 由口令生成DES密钥
	 */
	private static byte[] getKey4DESWithPwd(byte[] pwd) {
		try {
			// Runs the password through the DES key factory; DESKeySpec takes the first 8 bytes,
			// and the encoded key is returned.
			DESKeySpec desKeySpec = new DESKeySpec(pwd);
			SecretKeyFactory sf = SecretKeyFactory.getInstance(ARITH_DES);

			SecretKey sk = sf.generateSecret(desKeySpec);
			return sk.getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 由口令生成DESede密钥
	 */
	private static byte[] getKey4DESedeWithPwd(byte[] pwd) {
		try {
			// DESedeKeySpec takes the first 24 bytes, which is why 16-byte input is widened before
			// it reaches here.
			DESedeKeySpec desKeySpec = new DESedeKeySpec(pwd);
			SecretKeyFactory sf = SecretKeyFactory.getInstance(ARITH_DESEDE);

			SecretKey sk = sf.generateSecret(desKeySpec);
			return sk.getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * The bare name DES leaves mode and padding to the provider; with the standard SunJCE provider
	 * that is ECB with PKCS5 padding, so decryptByDES and decryptByDESECB with padding read the
	 * same ciphertext.
	 */
	public static byte[] encryptByDES(byte[] key, byte[] ptext) {
		return encryptDataBySignKey(key, ptext, ARITH_DES);
	}

	/**
	 * Builds e.g. DES/ECB/PKCS5Padding. Without padding the plaintext must be a multiple of 8
	 * bytes or doFinal fails. With padding, 8 bytes in give 16 out, since a full pad block is
	 * added.
	 */
	public static byte[] encryptByDesECB(byte[] key, byte[] ptext, boolean padding) {
		if (padding) {
			return encryptDataBySignKey(key, ptext, ARITH_DES + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return encryptDataBySignKey(key, ptext, ARITH_DES + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * For modes other than ECB, such as CBC, CFB or OFB. ECB is rejected in any letter case, and
	 * the IV must be given and be exactly 8 bytes, the DES block size. The mode string goes into
	 * the transformation unchecked, so an unknown mode fails later in Cipher.getInstance.
	 */
	public static byte[] encryptByDesOtherMode(byte[] key, byte[] ptext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (8 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be8"));
		}

		if (padding) {
			return encryptDataBySignKey(key, ptext, ARITH_DES + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return encryptDataBySignKey(key, ptext, ARITH_DES + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	/**
	 * Reverse of encryptByDES with the same provider default mode and padding; a wrong key
	 * typically surfaces as a padding failure in doFinal.
	 */
	public static byte[] decryptByDES(byte[] key, byte[] ctext) {
		return decryptDataBySignKey(key, ctext, ARITH_DES);
	}

	public static byte[] decryptByDESECB(byte[] key, byte[] ctext, boolean padding) {
		if (padding) {
			return decryptDataBySignKey(key, ctext, ARITH_DES + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return decryptDataBySignKey(key, ctext, ARITH_DES + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * Same checks as encryptByDesOtherMode, reusing its message keys; the IV must be the one used
	 * to encrypt.
	 */
	public static byte[] decryptByDESOtherMode(byte[] key, byte[] ctext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (8 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be8"));
		}

		if (padding) {
			return decryptDataBySignKey(key, ctext, ARITH_DES + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return decryptDataBySignKey(key, ctext, ARITH_DES + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	/**
	 * The key must be 16, 24 or 32 bytes; other lengths are rejected when the cipher is
	 * initialised.
	 */
	public static byte[] encryptByAES(byte[] key, byte[] ptext) {
		return encryptDataBySignKey(key, ptext, ARITH_AES);
	}

	/**
	 * Without padding the input must be a multiple of 16 bytes, the AES block size.
	 */
	public static byte[] encryptByAESECB(byte[] key, byte[] ptext, boolean padding) {
		if (padding) {
			return encryptDataBySignKey(key, ptext, ARITH_AES + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return encryptDataBySignKey(key, ptext, ARITH_AES + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * Same checks as the DES variant, except that the IV must be 16 bytes to match the AES block
	 * size.
	 */
	public static byte[] encryptByAESOtherMode(byte[] key, byte[] ptext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (16 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be16"));
		}

		if (padding) {
			return encryptDataBySignKey(key, ptext, ARITH_AES + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return encryptDataBySignKey(key, ptext, ARITH_AES + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	public static byte[] decryptByAES(byte[] key, byte[] ctext) {
		return decryptDataBySignKey(key, ctext, ARITH_AES);
	}

	public static byte[] decryptByAESECB(byte[] key, byte[] ctext, boolean padding) {
		if (padding) {
			return decryptDataBySignKey(key, ctext, ARITH_AES + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return decryptDataBySignKey(key, ctext, ARITH_AES + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * The IV length is checked against 16 bytes here too, matching encryptByAESOtherMode.
	 */
	public static byte[] decryptByAESOtherMode(byte[] key, byte[] ctext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (16 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be16"));
		}

		if (padding) {
			return decryptDataBySignKey(key, ctext, ARITH_AES + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return decryptDataBySignKey(key, ctext, ARITH_AES + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	/**
	 * A 16-byte key is widened inside encryptBy3DESExchgKey; a 24-byte key passes through
	 * unchanged.
	 */
	public static byte[] encryptBy3DES(byte[] key, byte[] ptext) {
		return encryptBy3DESExchgKey(key, ptext, ARITH_DESEDE);
	}

	public static byte[] encryptBy3DESECB(byte[] key, byte[] ptext, boolean padding) {
		if (padding) {
			return encryptBy3DESExchgKey(key, ptext, ARITH_DESEDE + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return encryptBy3DESExchgKey(key, ptext, ARITH_DESEDE + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * DESede密钥长度为16字节时,为其补充8个字节后再加密. 
	 * 
	 * @param key
	 * @param ptext
	 * @return
	 */
	private static byte[] encryptBy3DESExchgKey(byte[] key, byte[] ptext, String algorithm) {
		// For 16 bytes K1|K2 the cipher gets K1|K2|K1: bytes 0 to 15 are copied to 0 to 15, and
		// bytes 0 to 7 to 16 to 23. A new array is built, so the caller's key is left as it was.
		if (16 == key.length) {
			byte[] b = new byte[24];
			System.arraycopy(key, 0, b, 0, 16);
			System.arraycopy(key, 0, b, 16, 8);

			return encryptDataBySignKey(b, ptext, algorithm);
		} else {
			return encryptDataBySignKey(key, ptext, algorithm);
		}
	}

	/**
	 * The IV must be 8 bytes, as 3DES has a 64-bit block.
	 */
	public static byte[] encryptBy3DESOtherMode(byte[] key, byte[] ptext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (8 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be8"));
		}

		if (padding) {
			return encryptBy3DESExchgKeyWithIv(key, ptext, ARITH_DESEDE + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return encryptBy3DESExchgKeyWithIv(key, ptext, ARITH_DESEDE + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	/**
	 * DESede密钥长度为16字节时,为其补充8个字节后再加密.
	 * 
	 * @param key
	 * @param ptext
	 * @return
	 */
	private static byte[] encryptBy3DESExchgKeyWithIv(byte[] key, byte[] ptext, String algorithm, byte[] iv) {
		// Same 16-to-24 byte widening as encryptBy3DESExchgKey, with the IV passed through.
		if (16 == key.length) {
			byte[] b = new byte[24];
			System.arraycopy(key, 0, b, 0, 16);
			System.arraycopy(key, 0, b, 16, 8);

			return encryptDataBySignKey(b, ptext, algorithm, iv);
		} else {
			return encryptDataBySignKey(key, ptext, algorithm, iv);
		}
	}

	public static byte[] decryptBy3DES(byte[] key, byte[] ctext) {
		return decryptBy3DESExchgKey(key, ctext, ARITH_DESEDE);
	}

	/**
	 * Keys go through the same widening as on the encrypt side, so a 16-byte key decrypts what it
	 * encrypted.
	 */
	public static byte[] decryptBy3DESECB(byte[] key, byte[] ctext, boolean padding) {
		if (padding) {
			return decryptBy3DESExchgKey(key, ctext, ARITH_DESEDE + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return decryptBy3DESExchgKey(key, ctext, ARITH_DESEDE + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * DESede密钥长度为16字节时,为其补充8个字节后再解密.
	 * 
	 * @param key
	 * @param ctext
	 * @return
	 */
	private static byte[] decryptBy3DESExchgKey(byte[] key, byte[] ctext, String algorithm) {
		// Mirrors encryptBy3DESExchgKey, so ciphertext made from a 16-byte key is read with the
		// same K1|K2|K1 expansion.
		if (16 == key.length) {
			byte[] b = new byte[24];
			System.arraycopy(key, 0, b, 0, 16);
			System.arraycopy(key, 0, b, 16, 8);

			return decryptDataBySignKey(b, ctext, algorithm);
		} else {
			return decryptDataBySignKey(key, ctext, algorithm);
		}
	}

	/**
	 * Same checks as encryptBy3DESOtherMode; the IV must match the encryption IV.
	 */
	public static byte[] decryptBy3DESOtherMode(byte[] key, byte[] ctext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (8 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be8"));
		}

		if (padding) {
			return decryptBy3DESExchgKeyWithIv(key, ctext, ARITH_DESEDE + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return decryptBy3DESExchgKeyWithIv(key, ctext, ARITH_DESEDE + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	/**
	 * DESede密钥长度为16字节时,为其补充8个字节后再解密.
	 * 
	 * @param key
	 * @param ctext
	 * @return
	 */
	private static byte[] decryptBy3DESExchgKeyWithIv(byte[] key, byte[] ctext, String algorithm, byte[] iv) {
		// Widens a 16-byte key exactly as encryptBy3DESExchgKeyWithIv does before decrypting with
		// the IV.
		if (16 == key.length) {
			byte[] b = new byte[24];
			System.arraycopy(key, 0, b, 0, 16);
			System.arraycopy(key, 0, b, 16, 8);

			return decryptDataBySignKey(b, ctext, algorithm, iv);
		} else {
			return decryptDataBySignKey(key, ctext, algorithm, iv);
		}
	}

	/**
	 * Uses the provider default mode and padding for the bare name, like encryptByDES.
	 */
	public static byte[] encryptByBlowFish(byte[] key, byte[] ptext) {
		return encryptDataBySignKey(key, ptext, ARITH_BLOWFISH);
	}

	public static byte[] encryptByBlowFishECB(byte[] key, byte[] ptext, boolean padding) {
		if (padding) {
			return encryptDataBySignKey(key, ptext, ARITH_BLOWFISH + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return encryptDataBySignKey(key, ptext, ARITH_BLOWFISH + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * The IV must be 8 bytes, matching Blowfish's 64-bit block.
	 */
	public static byte[] encryptByBlowFishOtherMode(byte[] key, byte[] ptext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (8 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be8"));
		}

		if (padding) {
			return encryptDataBySignKey(key, ptext, ARITH_BLOWFISH + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return encryptDataBySignKey(key, ptext, ARITH_BLOWFISH + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	public static byte[] decryptByBlowFish(byte[] key, byte[] ctext) {
		return decryptDataBySignKey(key, ctext, ARITH_BLOWFISH);
	}

	public static byte[] decryptByBlowFishECB(byte[] key, byte[] ctext, boolean padding) {
		if (padding) {
			return decryptDataBySignKey(key, ctext, ARITH_BLOWFISH + "/" + MODE_ECB + "/" + PADDING_PKCS5);
		} else {
			return decryptDataBySignKey(key, ctext, ARITH_BLOWFISH + "/" + MODE_ECB + "/" + PADDING_NO);
		}
	}

	/**
	 * Same checks as encryptByBlowFishOtherMode; the IV must match the encryption IV.
	 */
	public static byte[] decryptByBlowFishOtherMode(byte[] key, byte[] ctext, String mode, boolean padding, byte[] iv) {
		if (MODE_ECB.equalsIgnoreCase(mode)) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.canNotUseIV"));
		}

		if (null == iv) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.useIV", new String[] { mode }));
		}

		if (8 != iv.length) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.encryptByDesOtherMode.lengthMode.be8"));
		}

		if (padding) {
			return decryptDataBySignKey(key, ctext, ARITH_BLOWFISH + "/" + mode + "/" + PADDING_PKCS5, iv);
		} else {
			return decryptDataBySignKey(key, ctext, ARITH_BLOWFISH + "/" + mode + "/" + PADDING_NO, iv);
		}
	}

	private static byte[] decryptDataBySignKey(byte[] key, byte[] ctext, String algorithm) {
		try {
			SecretKeySpec skeySpec = null;
			// The key spec needs the bare algorithm name, so a transformation such as
			// AES/ECB/NoPadding is cut at the first slash to AES, while a bare name is used as it
			// is.
			if (-1 != algorithm.indexOf("/")) {
				String arith = algorithm.substring(0, algorithm.indexOf("/"));
				skeySpec = new SecretKeySpec(key, arith);
			} else {
				skeySpec = new SecretKeySpec(key, algorithm);
			}

			SecureRandom sr = new SecureRandom();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, sr);

			return cipher.doFinal(ctext);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	private static byte[] decryptDataBySignKey(byte[] key, byte[] ctext, String algorithm, byte[] iv) {
		try {
			SecretKeySpec skeySpec = null;
			if (-1 != algorithm.indexOf("/")) {
				String arith = algorithm.substring(0, algorithm.indexOf("/"));
				skeySpec = new SecretKeySpec(key, arith);
			} else {
				skeySpec = new SecretKeySpec(key, algorithm);
			}

			SecureRandom sr = new SecureRandom();
			Cipher cipher = Cipher.getInstance(algorithm);

			// The IV must be the one given at encryption; in CBC a different IV corrupts the first
			// decrypted block.
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec, sr);

			return cipher.doFinal(ctext);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	private static byte[] encryptDataBySignKey(byte[] key, byte[] ptext, String algorithm) {
		try {
			SecretKeySpec skeySpec = null;
			if (-1 != algorithm.indexOf("/")) {
				String arith = algorithm.substring(0, algorithm.indexOf("/"));
				skeySpec = new SecretKeySpec(key, arith);
			} else {
				skeySpec = new SecretKeySpec(key, algorithm);
			}

			// Each call builds a fresh Cipher, so no state carries over from one message to the
			// next.
			SecureRandom sr = new SecureRandom();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, sr);

			return cipher.doFinal(ptext);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	private static byte[] encryptDataBySignKey(byte[] key, byte[] ptext, String algorithm, byte[] iv) {
		try {
			SecretKeySpec skeySpec = null;
			if (-1 != algorithm.indexOf("/")) {
				String arith = algorithm.substring(0, algorithm.indexOf("/"));
				skeySpec = new SecretKeySpec(key, arith);
			} else {
				skeySpec = new SecretKeySpec(key, algorithm);
			}

			SecureRandom sr = new SecureRandom();
			Cipher cipher = Cipher.getInstance(algorithm);

			// The IV is not prepended to the output, so the caller must keep it and send it along
			// with the ciphertext.
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec, sr);

			return cipher.doFinal(ptext);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	public static byte[][] getKeyPairByDSA() {
		return getKeyPairByDSA(ARITH_DSA_KEY_SIZE);
	}

	/**
	 * Sizes in bits from 512 to 1024 in steps of 64: 768 passes, and 800 throws
	 * IllegalArgumentException. Result [0] is the PKCS#8 private key and [1] the X.509 public key.
	 */
	public static byte[][] getKeyPairByDSA(int keySize) {
		if (512 > keySize || 1024 < keySize || 0 != keySize % 64) {
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.getKeyPairByDSA.moduleSize"));
		}

		return getKeyPair(ARITH_DSA, keySize);
	}

	public static byte[][] getKeyPairByRSA() {
		return getKeyPairByRSA(ARITH_RSA_KEY_SIZE);
	}

	/**
	 * Only a lower bound is checked; any size from 512 up is passed on, and the generator itself
	 * rejects sizes it does not support.
	 */
	public static byte[][] getKeyPairByRSA(int keySize) {
		if (512 > keySize) {
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.getKeyPairByRSA.keySize"));
		}

		return getKeyPair(ARITH_RSA, keySize);
	}

	public static byte[][] getKeyPairByDH() {
		return getKeyPairByDH(ARITH_DH_KEY_SIZE);
	}

	/**
	 * 获取DH算法密钥对. 512 <= keySize && keySize <= 1024 && 0 == keySize % 64
	 * 
	 * @param keySize
	 *            密钥长度
	 * @return byte[][] 密钥对. [0]:PrivateKey; [1]:PubKey;
	 */
	public static byte[][] getKeyPairByDH(int keySize) {
		// Same range rule as DSA, reusing the DSA message key for the error.
		if (512 > keySize || 1024 < keySize || 0 != keySize % 64) {
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
					"SecurityUtil.getKeyPairByDSA.moduleSize"));
		}

		return getKeyPair(ARITH_DH, keySize);
	}

	/**
	 * Second side of a DH exchange. Side A calls getKeyPairByDH and sends its [1]; side B calls
	 * this with that key and sends back its own [1]. Each side then calls a getKeyByDHWith method
	 * with its own [0] and the other side's [1], and both get the same key.
	 */
	public static byte[][] getKeyPairByDHExchange(byte[] pubKey) {
		return getKeyPairByDHExchg(pubKey);
	}

	private static byte[][] getKeyPairByDHExchg(byte[] pubKey) {
		try {
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubKey);
			KeyFactory keyFactory = KeyFactory.getInstance(ARITH_DH);
			PublicKey otherPubKey = keyFactory.generatePublic(x509KeySpec);

			// 由对方得公钥构建密钥参数
			DHParameterSpec dhParamSpec = ((DHPublicKey) otherPubKey).getParams();
			// 由密钥参数生成己方密钥对
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ARITH_DH);
			keyPairGenerator.initialize(dhParamSpec);

			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			// Same layout as getKeyPair: [0] is the PKCS#8 private key and [1] the X.509 public
			// key.
			byte[][] keyPairBytes = new byte[2][];
			keyPairBytes[0] = keyPair.getPrivate().getEncoded();
			keyPairBytes[1] = keyPair.getPublic().getEncoded();

			return keyPairBytes;
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * Derives a DES key from the shared DH secret; both sides must pick the same variant to get
	 * equal keys.
	 */
	public static byte[] getKeyByDHWithDES(byte[] priKey, byte[] pubKey) {
		return getKeyByDH(ARITH_DES, priKey, pubKey);
	}

	public static byte[] getKeyByDHWith3DES(byte[] priKey, byte[] pubKey) {
		return getKeyByDH(ARITH_DESEDE, priKey, pubKey);
	}

	public static byte[] getKeyByDHWithBlowFish(byte[] priKey, byte[] pubKey) {
		return getKeyByDH(ARITH_BLOWFISH, priKey, pubKey);
	}

	private static byte[] getKeyByDH(String keyAlgorithm, byte[] priKey, byte[] pubKey) {
		try {
			// Reads the private key as PKCS#8 and the peer key as X.509, the formats that
			// getKeyPair and getKeyPairByDHExchg return.
			KeyFactory keyFactory = KeyFactory.getInstance(ARITH_DH);
			PublicKey altyBPubKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));
			PrivateKey prk = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(priKey));

			// 生成本地密钥
			KeyAgreement keyAgree = KeyAgreement.getInstance(ARITH_DH);
			keyAgree.init(prk);
			// True marks this as the final phase; two parties need only one phase.
			keyAgree.doPhase(altyBPubKey, true);
			// 计算出的交换数据
			SecretKey desKey = keyAgree.generateSecret(keyAlgorithm);

			return desKey.getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 生成非对称密钥对.
	 * 
	 * @param keySize
	 *            密钥长度
	 * @return byte[][] 密钥对. [0]:PrivateKey; [1]:PubKey;
	 */
	private static byte[][] getKeyPair(String algorithm, int keySize) {
		try {
			// 初始化密钥生成器
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
			keyPairGenerator.initialize(keySize);

			// 生成密钥对
			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			byte[][] keyPairBytes = new byte[2][];
			keyPairBytes[0] = keyPair.getPrivate().getEncoded();
			keyPairBytes[1] = keyPair.getPublic().getEncoded();

			return keyPairBytes;
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * priKey is the PKCS#8 [0] from getKeyPairByDSA.
	 */
	public static byte[] getSignBySHA1WithDSA(byte[] priKey, byte[] data) {
		return getSign("SHA1WithDSA", ARITH_DSA, priKey, data);
	}

	/**
	 * The RSA signing variants all take the PKCS#8 [0] from getKeyPairByRSA.
	 */
	public static byte[] getSignByMD2WithRSA(byte[] priKey, byte[] data) {
		return getSign("MD2WithRSA", ARITH_RSA, priKey, data);
	}

	public static byte[] getSignByMD5WithRSA(byte[] priKey, byte[] data) {
		return getSign("MD5WithRSA", ARITH_RSA, priKey, data);
	}

	public static byte[] getSignBySHA1WithRSA(byte[] priKey, byte[] data) {
		return getSign("SHA1WithRSA", ARITH_RSA, priKey, data);
	}

	/**
	 * @param algorithm
	 * @param priKey
	 *            PKCS8EncodedKeySpec Private Key
	 * @param data
	 *            待签数据
	 * @return byte[] 签名
	 */
	private static byte[] getSign(String algorithm, String keyFactory, byte[] priKey, byte[] data) {
		try {
			// The key factory name, DSA or RSA, must match the key bytes, while the signature name
			// combines the digest and the key type.
			KeyFactory kf = KeyFactory.getInstance(keyFactory);
			PrivateKey prk = kf.generatePrivate(new PKCS8EncodedKeySpec(priKey));

			Signature sig = Signature.getInstance(algorithm);
			sig.initSign(prk);
			sig.update(data);

			return sig.sign();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * Returns true only when sig matches data under the X.509 public key [1] of the same pair.
	 */
	public static boolean verifySignBySHA1WithDSA(byte[] pubKey, byte[] sig, byte[] data) {
		return verifySign("SHA1WithDSA", ARITH_DSA, pubKey, sig, data);
	}

	public static boolean verifySignByMD2WithRSA(byte[] pubKey, byte[] sig, byte[] data) {
		return verifySign("MD2WithRSA", ARITH_RSA, pubKey, sig, data);
	}

	public static boolean verifySignByMD5WithRSA(byte[] pubKey, byte[] sig, byte[] data) {
		return verifySign("MD5WithRSA", ARITH_RSA, pubKey, sig, data);
	}

	public static boolean verifySignBySHA1WithRSA(byte[] pubKey, byte[] sig, byte[] data) {
		return verifySign("SHA1WithRSA", ARITH_RSA, pubKey, sig, data);
	}

	/**
	 * @param algorithm
	 * @param pubKey
	 *            X509EncodedKeySpec Public Key
	 * @param signature
	 *            待校验签名
	 * @param data
	 *            待签数据
	 * @return boolean 校验结果
	 */
	private static boolean verifySign(String algorithm, String factory, byte[] pubKey, byte[] signature, byte[] data) {
		try {
			// A signature that does not match makes verify return false. Malformed key bytes, or a
			// signature that cannot be parsed, raise an exception instead, which goes to the catch
			// block.
			KeyFactory kf = KeyFactory.getInstance(factory);
			PublicKey puk = kf.generatePublic(new X509EncodedKeySpec(pubKey));

			Signature sig = Signature.getInstance(algorithm);
			sig.initVerify(puk);
			sig.update(data);

			return sig.verify(signature);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return false;
		}
	}

	/**
	 * 用公钥包裹对称Key.
	 * 
	 * @param key
	 *            待加密的对称Key数据
	 * @param keyType
	 *            对称Key算法
	 * @param puk
	 *            X509EncodedKeySpec PublicKey
	 * @param algorithm
	 *            算法
	 * @return byte[] 对称Key密文数据
	 */
	public static byte[] wrapKeyByPubKey(byte[] key, String keyType, byte[] puk, String algorithm) {
		// keyType names the wrapped key's algorithm. algorithm is used for both the Cipher and the
		// KeyFactory, so it must be a bare name such as RSA that KeyFactory accepts.
		return wrapSecretKeyByPubKey(key, keyType, puk, algorithm);
	}

	private static byte[] wrapSecretKeyByPubKey(byte[] secretKey, String keyType, byte[] puk, String algorithm) {
		// Any case of 3des maps to the provider name DESede; unlike the symmetric wrap path, a
		// 16-byte key is not widened here.
		if ("3des".equalsIgnoreCase(keyType)) {
			keyType = ARITH_DESEDE;
		}

		try {
			Cipher c = Cipher.getInstance(algorithm);

			KeyFactory kf = KeyFactory.getInstance(algorithm);
			PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(puk));

			SecretKeySpec key = new SecretKeySpec(secretKey, keyType);

			// Pairs with unWrapKeyByPriKey, which uses the matching private key.
			c.init(Cipher.WRAP_MODE, pubKey);

			return c.wrap(key);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 用公钥解开被包裹的对称Key.
	 * 
	 * @param secretKeyBytes
	 *            待解密的对称Key密文数据
	 * @param secretKeyType
	 *            对称Key算法
	 * @param puk
	 *            X509EncodedKeySpec PublicKey
	 * @param algorithm
	 *            算法
	 * @return byte[] 对称Key明文数据
	 */
	public static byte[] unWrapKeyByPubKey(byte[] secretKeyBytes, String secretKeyType, byte[] puk, String algorithm) {
		// Returns the recovered key's encoded bytes; secretKeyType only names the algorithm of the
		// key object that unwrap builds.
		return unWrapSecretKeyByPubKey(secretKeyBytes, secretKeyType, puk, algorithm);
	}

	private static byte[] unWrapSecretKeyByPubKey(byte[] secretKeyBytes, String secretKeyType, byte[] puk,
			String algorithm) {
		if ("3des".equalsIgnoreCase(secretKeyType)) {
			secretKeyType = ARITH_DESEDE;
		}

		try {
			Cipher c = Cipher.getInstance(algorithm);

			KeyFactory kf = KeyFactory.getInstance(algorithm);
			PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(puk));

			c.init(Cipher.UNWRAP_MODE, pubKey);

			return c.unwrap(secretKeyBytes, secretKeyType, Cipher.SECRET_KEY).getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 用私钥包裹对称Key.
	 * 
	 * @param key
	 *            待加密的对称Key数据
	 * @param keyType
	 *            对称Key算法
	 * @param prk
	 *            PKCS8EncodedKeySpec PrivateKey
	 * @param algorithm
	 *            算法
	 * @return byte[] 对称Key密文数据
	 */
	public static byte[] wrapKeyByPriKey(byte[] key, String keyType, byte[] prk, String algorithm) {
		// Same as wrapKeyByPubKey but reads a PKCS#8 private key; algorithm again serves as both
		// cipher and key factory name.
		return wrapSecretKeyByPriKey(key, keyType, prk, algorithm);
	}

	private static byte[] wrapSecretKeyByPriKey(byte[] secretKey, String keyType, byte[] prk, String algorithm) {
		if ("3des".equalsIgnoreCase(keyType)) {
			keyType = ARITH_DESEDE;
		}

		try {
			Cipher c = Cipher.getInstance(algorithm);

			KeyFactory kf = KeyFactory.getInstance(algorithm);
			PrivateKey priKey = kf.generatePrivate(new PKCS8EncodedKeySpec(prk));

			SecretKeySpec key = new SecretKeySpec(secretKey, keyType);

			c.init(Cipher.WRAP_MODE, priKey);

			return c.wrap(key);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 用私钥解开被包裹的对称Key.
	 * 
	 * @param secretKeyBytes
	 *            待解密的对称Key密文数据
	 * @param secretKeyType
	 *            对称Key算法
	 * @param prk
	 *            PKCS8EncodedKeySpec PrivateKey
	 * @param algorithm
	 *            算法
	 * @return byte[] 对称Key明文数据
	 */
	public static byte[] unWrapKeyByPriKey(byte[] secretKeyBytes, String secretKeyType, byte[] prk, String algorithm) {
		// Pairs with wrapKeyByPubKey, using the private half of the same pair.
		return unWrapSecretKeyByPriKey(secretKeyBytes, secretKeyType, prk, algorithm);
	}

	private static byte[] unWrapSecretKeyByPriKey(byte[] secretKeyBytes, String secretKeyType, byte[] prk,
			String algorithm) {
		if ("3des".equalsIgnoreCase(secretKeyType)) {
			secretKeyType = ARITH_DESEDE;
		}

		try {
			Cipher c = Cipher.getInstance(algorithm);

			KeyFactory kf = KeyFactory.getInstance(algorithm);
			PrivateKey priKey = kf.generatePrivate(new PKCS8EncodedKeySpec(prk));

			c.init(Cipher.UNWRAP_MODE, priKey);

			return c.unwrap(secretKeyBytes, secretKeyType, Cipher.SECRET_KEY).getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 用对称Key包裹对称Key.
	 * 
	 * @param key
	 *            待加密的对称Key数据
	 * @param keyType
	 *            待加密Key的算法
	 * @param wrappingKey
	 *            包裹用对称Key
	 * @param algorithm
	 *            算法
	 * @return byte[] 对称Key密文数据
	 */
	public static byte[] wrapKeyByKey(byte[] key, String keyType, byte[] wrappingKey, String algorithm) {
		// Both keys here are raw symmetric bytes; algorithm names the wrapping key and its cipher,
		// and keyType names the wrapped key.
		return wrapSecretKeyBySecretKey(key, keyType, wrappingKey, algorithm);
	}

	private static byte[] wrapSecretKeyBySecretKey(byte[] secretKey, String keyType, byte[] wrappingKey,
			String algorithm) {
		// Both the wrapped key and the wrapping key get the 16-to-24 byte widening, but only when
		// their type is spelled 3des; the name DESede skips it.
		if ("3des".equalsIgnoreCase(keyType)) {
			keyType = ARITH_DESEDE;

			if (16 == secretKey.length) {
				byte[] b = new byte[24];
				System.arraycopy(secretKey, 0, b, 0, 16);
				System.arraycopy(secretKey, 0, b, 16, 8);

				secretKey = b;
			}
		}

		// The wrapping key is widened on the same K1|K2|K1 rule when algorithm is 3des.
		if ("3des".equalsIgnoreCase(algorithm)) {
			algorithm = ARITH_DESEDE;

			if (16 == wrappingKey.length) {
				byte[] b = new byte[24];
				System.arraycopy(wrappingKey, 0, b, 0, 16);
				System.arraycopy(wrappingKey, 0, b, 16, 8);

				wrappingKey = b;
			}
		}

		try {
			Cipher c = Cipher.getInstance(algorithm);

			SecretKeySpec keyWrappingKey = new SecretKeySpec(wrappingKey, algorithm);
			SecretKeySpec key = new SecretKeySpec(secretKey, keyType);

			c.init(Cipher.WRAP_MODE, keyWrappingKey);

			return c.wrap(key);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 用对称Key解开被包裹的对称Key.
	 * 
	 * @param secretKeyBytes
	 *            已加密的对称Key数据
	 * @param secretKeyType
	 *            被包裹Key的算法
	 * @param unwrappingKey
	 *            包裹用对称Key
	 * @param algorithm
	 *            算法
	 * @return byte[] 解密后Key数据
	 */
	public static byte[] unWrapKeyByKey(byte[] secretKeyBytes, String secretKeyType, byte[] unwrappingKey,
			String algorithm) {
		return unWrapSecretKeyBySecretKey(secretKeyBytes, secretKeyType, unwrappingKey, algorithm);
	}

	private static byte[] unWrapSecretKeyBySecretKey(byte[] secretKeyBytes, String secretKeyType,
			byte[] unwrappingKey, String algorithm) {
		// Only the unwrapping key is widened. The wrapped key comes back as it was wrapped, so a
		// 16-byte 3des key wrapped by wrapKeyByKey is returned as 24 bytes.
		if ("3des".equalsIgnoreCase(secretKeyType)) {
			secretKeyType = ARITH_DESEDE;
		}

		if ("3des".equalsIgnoreCase(algorithm)) {
			algorithm = ARITH_DESEDE;

			if (16 == unwrappingKey.length) {
				byte[] b = new byte[24];
				System.arraycopy(unwrappingKey, 0, b, 0, 16);
				System.arraycopy(unwrappingKey, 0, b, 16, 8);

				unwrappingKey = b;
			}
		}

		try {
			Cipher c = Cipher.getInstance(algorithm);

			SecretKeySpec keyWrappingKey = new SecretKeySpec(unwrappingKey, algorithm);

			c.init(Cipher.UNWRAP_MODE, keyWrappingKey);

			return c.unwrap(secretKeyBytes, secretKeyType, Cipher.SECRET_KEY).getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	public static byte[] signByCertFromStore(byte[] data, String keyStore, String kspwd, String alias,
			String certPwd, String algorithm) {
		// Converts both passwords to char arrays for the KeyStore API. algorithm names the
		// signature, e.g. SHA1WithRSA, and must suit the stored key's type.
		return signByCertFromStore(data, keyStore, kspwd.toCharArray(), alias, certPwd.toCharArray(), algorithm);
	}

	/**
	 * 从KeyStore中按alias取出私钥(一般为自注册签发证书中的私钥),签名.
	 * 
	 * @param data
	 *            待签名数据
	 * @param keyStore
	 *            KeyStore所在路径
	 * @param kspwd
	 *            KeyStore密码
	 * @param alias
	 *            alias
	 * @param certPwd
	 *            私钥密码
	 * @return byte[] 签名
	 */
	private static byte[] signByCertFromStore(byte[] data, String keyStore, char[] kspwd, String alias,
			char[] certPwd, String algorithm) {
		KeyStore ks = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			// Loads a JKS keystore from the file path, reads the private key under alias with its
			// own password, and signs data. If getKey returns null for an unknown alias, signing
			// then fails with an exception.
			ks = KeyStore.getInstance("JKS");
			fis = new FileInputStream(keyStore);
			bis = new BufferedInputStream(fis);
			ks.load(bis, kspwd);

			PrivateKey prk = (PrivateKey) ks.getKey(alias, certPwd);

			Signature sign = Signature.getInstance(algorithm);
			sign.initSign(prk);
			sign.update(data);

			return sign.sign();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		} finally {
			// Both streams are closed in finally so the file is released on success and on
			// failure; an error while closing is only printed.
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (null != bis) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 校验数字签名
	 * 
	 * @param data
	 *            待验签数据
	 * @param blockPath
	 *            自注册CER证书路径
	 * @param signature
	 *            签名
	 * @return boolean 校验结果
	 */
	public static boolean veriSign(byte[] data, String blockPath, byte[] signature, String algorithm) {
		// Verifies against the public key in an X.509 certificate file rather than raw key bytes;
		// algorithm must match the one used to sign.
		return veriSig(data, blockPath, signature, algorithm);
	}

	private static boolean veriSig(byte[] data, String blockPath, byte[] signature, String algorithm) {
		FileInputStream fis = null;
		try {
			// The file at blockPath is parsed as an X.509 certificate, and only its public key is
			// used.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			fis = new FileInputStream(blockPath);
			X509Certificate blockCert = (X509Certificate) cf.generateCertificate(fis);

			PublicKey puk = blockCert.getPublicKey();

			Signature sign = Signature.getInstance(algorithm);
			sign.initVerify(puk);
			sign.update(data);

			return sign.verify(signature);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return false;
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param certPath
	 *            CER证书路径
	 * @return byte[] X509EncodedKeySpec Public Key
	 */
	public static byte[] getCertPubKey(String certPath) {
		// Returns the X.509-encoded public key bytes, the form that the verifySignBy methods and
		// wrapKeyByPubKey take.
		FileInputStream fis = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			fis = new FileInputStream(certPath);
			X509Certificate blockCert = (X509Certificate) cf.generateCertificate(fis);

			return blockCert.getPublicKey().getEncoded();
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 明文和PIN异或
	 * 
	 * @param xorKey
	 *            密钥(PIN加密密钥)
	 * @param pin
	 *            明文PIN,6-12位
	 * @param acctNo
	 *            账号
	 * @param oPinBlk
	 *            输出 byte[]型,8 bytes
	 * @return int 0:成功;-1:参数错误;-2:PIN错误;-3:账号错误;
	 */
	public static int xorPin(byte[] xorKey, String pin, String acctNo, Object[] oPinBlk) {
		// Return codes are as the Javadoc lists; on success the 8-byte block is placed in
		// oPinBlk[0].
		if (null == xorKey || null == pin || null == acctNo || null == oPinBlk) {
			return -1;
		}

		// The length checks use the untrimmed pin, but the trimmed length is what goes into the
		// block's first byte.
		if (6 > pin.length() || 12 < pin.length()) {
			return -2;
		}

		if (13 > acctNo.length()) {
			return -3;
		}

		pin = pin.trim();
		byte[] temxorKey = new byte[8];
		ByteBuffer buf = new ByteBuffer(temxorKey.length);
		// Block layout: byte 0 is the pin length, then CodeUtil.ASCtoBCD(pin), then 0xFF bytes up
		// to 8; e.g. if the first two parts make 4 bytes, four 0xFF follow.
		buf.append((byte) pin.length());
		buf.append(CodeUtil.ASCtoBCD(pin));

		if (buf.size() < temxorKey.length) {
			int rightSize = buf.size();

			for (int i = 0; i < (temxorKey.length - rightSize); i++) {
				buf.append((byte) 0xFF);
			}
		}

		ByteBuffer panBuf = new ByteBuffer(temxorKey.length);
		// getPAN gives two 0x00 bytes followed by the ASCtoBCD output for the 12 account
		// characters before the last one; the two blocks are XORed byte by byte.
		panBuf.append(getPAN(acctNo));

		for (int i = 0; i < temxorKey.length; i++) {
			panBuf.setByteAt(i, (byte) (panBuf.getByteAt(i) ^ buf.getByteAt(i)));
		}

		oPinBlk[0] = panBuf.toBytes();

		return 0;
	}

	/**
	 * Builds the same pin block as xorPin, but without trimming, XORs it with the PAN block and
	 * DES-encrypts the 8 bytes into output[0]. Return codes match xorPin, and with the default
	 * PKCS5 padding 8 bytes in give 16 out.
	 */
	public static int encryptPassword(byte[] key, String password, String pan, Object[] output) {
		if (null == key || null == password || null == pan || null == output) {
			return -1;
		}

		if (6 > password.length() || 12 < password.length()) {
			return -2;
		}

		if (13 > pan.length()) {
			return -3;
		}

		byte[] xorKey = new byte[8];
		ByteBuffer xorKeyBuf = new ByteBuffer(xorKey.length);
		xorKeyBuf.append((byte) password.length());
		xorKeyBuf.append(CodeUtil.ASCtoBCD(password));

		if (xorKeyBuf.size() < xorKey.length) {
			int rightSize = xorKeyBuf.size();

			for (int i = 0; i < (xorKey.length - rightSize); i++) {
				xorKeyBuf.append((byte) 0xFF);
			}
		}

		ByteBuffer panBuf = new ByteBuffer(xorKey.length);
		panBuf.append((byte) 0x00);
		panBuf.append((byte) 0x00);
		// Same PAN block as getPAN: for a 16-character pan, substring(3, 15) keeps characters 3 to
		// 14, dropping the first three and the last.
		panBuf.append(CodeUtil.ASCtoBCD(pan.substring(pan.length() - 13, pan.length() - 1)));

		for (int i = 0; i < 8; i++) {
			panBuf.setByteAt(i, (byte) (panBuf.getByteAt(i) ^ xorKeyBuf.getByteAt(i)));
		}

		// key goes through getKeyByDES, so it must be at least 8 bytes and only its first 8 count;
		// a shorter key throws IllegalArgumentException.
		output[0] = SecurityUtil.encryptByDES(SecurityUtil.getKeyByDES(key), panBuf.toBytes());

		return 0;
	}

	/**
	 * Converts the PAN block with CodeUtil.BCDtoASC and builds the String with the platform
	 * default charset.
	 */
	public static String getPan4HexStr(String pan) {
		byte[] panBytes = getPAN(pan);
		return new String(CodeUtil.BCDtoASC(panBytes));
	}

	/**
	 * Needs at least 13 characters, since a shorter pan makes substring throw
	 * StringIndexOutOfBoundsException; the block is two zero bytes plus ASCtoBCD of 12 characters.
	 */
	public static byte[] getPAN(String pan) {
		ByteBuffer panBuf = new ByteBuffer(8);
		panBuf.append((byte) 0x00);
		panBuf.append((byte) 0x00);
		panBuf.append(CodeUtil.ASCtoBCD(pan.substring(pan.length() - 13, pan.length() - 1)));

		return panBuf.toBytes();
	}

	/**
	 * Reverses encryptPassword: DES-decrypts, XORs the PAN block back out to recover the pin
	 * block, then reads byte 0 as the pin length.
	 */
	public static int decryptPassword(byte[] key, byte[] encryptPwd, String pan, Object[] output) {
		if (null == key || null == output || null == pan || null == encryptPwd) {
			return -1;
		}

		if (13 > pan.length()) {
			return -3;
		}

		byte[] xorKey = decryptByDES(SecurityUtil.getKeyByDES(key), encryptPwd);

		ByteBuffer panBuf = new ByteBuffer(8);
		panBuf.append((byte) 0x00);
		panBuf.append((byte) 0x00);
		// Here the substring's bytes, rather than the String, are passed to ASCtoBCD.
		panBuf.append(CodeUtil.ASCtoBCD(pan.substring(pan.length() - 13, pan.length() - 1).getBytes()));

		for (int i = 0; i < 8; i++) {
			xorKey[i] = (byte) (xorKey[i] ^ panBuf.getByteAt(i));
		}

		byte[] zb = null;
		// An even length L reads L/2 bytes from index 1. An odd length reads L/2 + 1 bytes and
		// drops the first element of the result; e.g. 6 reads 3 bytes, and 7 reads 4 and keeps all
		// but the first converted element.
		if (0 == xorKey[0] % 2) {
			zb = CodeUtil.BCDtoASC(xorKey, 1, xorKey[0] / 2);
		} else {
			byte[] zbTemp = CodeUtil.BCDtoASC(xorKey, 1, xorKey[0] / 2 + 1);
			zb = new byte[zbTemp.length - 1];
			System.arraycopy(zbTemp, 1, zb, 0, zb.length);
		}

		output[0] = zb;

		return 0;
	}

	/**
	 * base64转码函数(注意此函数可能产生回车换行符)
	 */
	public static String extendByBase64(String data) {
		// getBytes uses the platform default charset.
		return extendByBase64(data.getBytes());
	}

	public static String extendByBase64(byte[] result) {
		// The MIME encoder splits output into 76-character lines with CRLF: 57 bytes fit on one
		// line, while 58 bytes make 80 characters and wrap.
		return Base64.getMimeEncoder().encodeToString(result);
	}

	public static byte[] revertByBase64(byte[] data) {
		// new String uses the platform default charset before decoding.
		return revertByBase64(new String(data));
	}

	public static byte[] revertByBase64(String result) {
		try {
			// The MIME decoder skips characters outside the Base64 alphabet, such as the line
			// breaks that extendByBase64 inserts.
			return Base64.getMimeDecoder().decode(result);
		} catch (Exception e) {
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}

	/**
	 * 对ConnManager的post信息中的密码进行加密编码. 
	 * 先DES加密，再对密文做md5摘要，将摘要的前8个bytes附在密文之后，最后base64编码
	 */
	public static String enPwd4ConnManager(byte[] key, String password) {
		// A null or empty password or key returns null instead of throwing; a key shorter than 8
		// bytes throws from getKeyByDES.
		if (null == password || 0 == password.length()) {
			return null;
		}

		if (null == key || 0 == key.length) {
			return null;
		}

		byte[] desByte = SecurityUtil.encryptByDES(SecurityUtil.getKeyByDES(key), password.getBytes());
		byte[] md5Byte = SecurityUtil.getSignByMD5(desByte);

		// Worked size: a 5-byte password encrypts to 8 bytes with the default padding, 8 digest
		// bytes follow, and the 16 bytes encode to 24 Base64 characters.
		ByteBuffer destb = new ByteBuffer(desByte.length + 8);
		destb.append(desByte);
		destb.append(md5Byte, 0, 8);

		return SecurityUtil.extendByBase64(destb.toBytes());
	}

	/**
	 * 解密ConnManager的post信息中加密的密码. 
	 * 先base64解码，再计算前N-8个bytes的md5摘要并与最后8个bytes比较，最后DES解密
	 */
	public static String dePwd4ConnManager(byte[] key, String password) {
		if (null == password || 0 == password.length()) {
			return null;
		}

		if (null == key || 0 == key.length) {
			return null;
		}

		// The decoded layout is the ciphertext followed by the first 8 bytes of its MD5. Those
		// last 8 bytes are checked against a fresh digest of the rest before any decryption.
		byte[] base64Byte = SecurityUtil.revertByBase64(password);

		// More than 8 bytes are required so that at least one ciphertext byte remains after the
		// 8-byte check value.
		if (base64Byte.length <= 8) {
			throw new IllegalArgumentException("password[" + password + "]'s length must be greater than 8!");
		}

		byte[] desByte = new byte[base64Byte.length - 8];
		System.arraycopy(base64Byte, 0, desByte, 0, desByte.length);

		byte[] b = new byte[8];
		System.arraycopy(SecurityUtil.getSignByMD5(desByte), 0, b, 0, b.length);

		byte[] md5Byte = new byte[8];
		System.arraycopy(base64Byte, base64Byte.length - 8, md5Byte, 0, md5Byte.length);

		// A mismatch throws IllegalArgumentException before decryption is attempted.
		if (!Arrays.equals(md5Byte, b)) {
			throw new IllegalArgumentException("password[" + password + "] error!");
		}

		// The platform default charset is used both here and in enPwd4ConnManager, so both sides
		// must share it.
		return new String(SecurityUtil.decryptByDES(SecurityUtil.getKeyByDES(key), desByte));
	}
}
