/*
 * Exercises SecurityUtil across hashing, ciphers, signatures, key agreement and encoding. Digests
 * and single-block DES and AES results are compared with fixed hex values. DES, 3DES, AES and
 * Blowfish must round trip in their default, ECB and other modes. Bad keys, modes and IVs must be
 * refused with messages looked up in MultiLanguageResourceBundle. Further tests cover RSA and DSA
 * signing, Diffie-Hellman agreement, key wrapping, signing with a keystore made by keytool, PIN
 * blocks, Base64 and connection manager passwords. The hex and bytes helpers convert through
 * CodeUtil so results compare as lowercase strings.
 */
package com.renrarix.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrarix.common.multilang.MultiLanguageResourceBundle;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] ABC = "abc".getBytes();
	/**
	 * TEXT is 43 bytes, not a whole number of 8- or 16-byte blocks, so it is only used where the
	 * padding flag is true or the default mode is used.
	 */
	private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog".getBytes();
	/**
	 * Eight bytes, the IV length the DES, 3DES and Blowfish calls accept here; AES uses a 16-byte
	 * IV.
	 */
	private static final byte[] IV8 = "12345678".getBytes();

	private static String hex(byte[] b) {
		// CodeUtil's output case is not assumed; lowercasing lets results match the expected
		// lowercase hex.
		return new String(CodeUtil.BytetoHex(b)).toLowerCase();
	}

	private static byte[] bytes(String hex) {
		return CodeUtil.HextoByte(hex);
	}

	/**
	 * The expected message is read from the resource bundle under the key, so the check follows
	 * whatever language the bundle serves; any Exception is caught.
	 */
	private static void assertFails(String key, Callable<?> call) {
		try {
			call.call();
			fail("expected: " + key);
		} catch (Exception e) {
			assertEquals(MultiLanguageResourceBundle.getInstance().getString(key), e.getMessage());
		}
	}

	@Test
	public void digestsGiveTheStandardValues() {
		assertEquals("da853b0d3f88d99b30283a69e6ded6bb", hex(SecurityUtil.getSignByMD2(ABC)));
		assertEquals("a448017aaf21d8525fc10ae87aa6729d", hex(SecurityUtil.getSignByMD4(ABC)));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(SecurityUtil.getSignByMD5(ABC)));
		// The two-array overloads hash the arrays one after the other, so "a" + "bc" gives the
		// same MD5 as "abc", and "ab" + "c" the same SHA-1.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(SecurityUtil.getSignByMD5("a".getBytes(), "bc".getBytes())));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(SecurityUtil.getSignBySHA1(ABC)));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(SecurityUtil.getSignBySHA1("ab".getBytes(), "c".getBytes())));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(SecurityUtil.getSignBySHA256(ABC)));
	}

	@Test
	public void ciphersMatchKnownVectors() {
		// With the padding flag false, one 8-byte DES block or one 16-byte AES block maps to
		// exactly one output block, so the result can be compared in full.
		assertEquals("85e813540f0ab405",
				hex(SecurityUtil.encryptByDesECB(bytes("133457799BBCDFF1"), bytes("0123456789ABCDEF"), false)));
		assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", hex(SecurityUtil.encryptByAESECB(
				bytes("000102030405060708090a0b0c0d0e0f"), bytes("00112233445566778899aabbccddeeff"), false)));
	}

	@Test
	public void ciphersRoundTripInEveryMode() {
		byte[] des = SecurityUtil.getKeyByDES();
		// The first 16 bytes of TEXT form whole 8- and 16-byte blocks, as the calls with the
		// padding flag false need.
		byte[] block = Arrays.copyOf(TEXT, 16);
		assertArrayEquals(TEXT, SecurityUtil.decryptByDES(des, SecurityUtil.encryptByDES(des, TEXT)));
		assertArrayEquals(TEXT, SecurityUtil.decryptByDESECB(des, SecurityUtil.encryptByDesECB(des, TEXT, true), true));
		assertArrayEquals(block, SecurityUtil.decryptByDESECB(des, SecurityUtil.encryptByDesECB(des, block, false), false));
		assertArrayEquals(TEXT, SecurityUtil.decryptByDESOtherMode(des,
				SecurityUtil.encryptByDesOtherMode(des, TEXT, "CBC", true, IV8), "CBC", true, IV8));
		// A password gives an 8-byte DES key; the refusal test shows a 7-character password is
		// rejected.
		assertEquals(8, SecurityUtil.getKeyByDES("password").length);

		for (byte[] key : new byte[][] { SecurityUtil.getKeyBy3DES128Bit(), SecurityUtil.getKeyBy3DES192Bit(),
				SecurityUtil.getKeyBy3DES("0123456789abcdef") }) {
			assertArrayEquals(TEXT, SecurityUtil.decryptBy3DES(key, SecurityUtil.encryptBy3DES(key, TEXT)));
			assertArrayEquals(block, SecurityUtil.decryptBy3DESECB(key, SecurityUtil.encryptBy3DESECB(key, block, false), false));
			assertArrayEquals(TEXT, SecurityUtil.decryptBy3DESOtherMode(key,
					SecurityUtil.encryptBy3DESOtherMode(key, TEXT, "CBC", true, IV8), "CBC", true, IV8));
		}
		// 3DES keys from strings of 16 and 24 characters are accepted, with the 24-character one
		// giving 24 bytes; a 17-character string is refused below.
		assertEquals(24, SecurityUtil.getKeyBy3DES("0123456789abcdef01234567").length);

		byte[] iv16 = "1234567890abcdef".getBytes();
		for (byte[] key : new byte[][] { SecurityUtil.getKeyByAES128Bit(), SecurityUtil.getKeyByAES192Bit(),
				SecurityUtil.getKeyByAES256Bit() }) {
			assertArrayEquals(TEXT, SecurityUtil.decryptByAES(key, SecurityUtil.encryptByAES(key, TEXT)));
			assertArrayEquals(TEXT, SecurityUtil.decryptByAESECB(key, SecurityUtil.encryptByAESECB(key, TEXT, true), true));
			assertArrayEquals(TEXT, SecurityUtil.decryptByAESOtherMode(key,
					SecurityUtil.encryptByAESOtherMode(key, TEXT, "CBC", true, iv16), "CBC", true, iv16));
		}

		for (byte[] key : new byte[][] { SecurityUtil.getKeyByBlowFish(), SecurityUtil.getKeyByBlowFish(128) }) {
			assertArrayEquals(TEXT, SecurityUtil.decryptByBlowFish(key, SecurityUtil.encryptByBlowFish(key, TEXT)));
			assertArrayEquals(block, SecurityUtil.decryptByBlowFishECB(key,
					SecurityUtil.encryptByBlowFishECB(key, block, false), false));
			assertArrayEquals(TEXT, SecurityUtil.decryptByBlowFishOtherMode(key,
					SecurityUtil.encryptByBlowFishOtherMode(key, TEXT, "CBC", true, IV8), "CBC", true, IV8));
		}
	}

	@Test
	public void badKeysModesAndIvsAreRefused() {
		final byte[] des = SecurityUtil.getKeyByDES();
		// ECB takes no IV and is refused when given one, even with the mode in lowercase.
		assertFails("SecurityUtil.encryptByDesOtherMode.canNotUseIV", () -> SecurityUtil.encryptByDesOtherMode(des, TEXT, "ecb", true, IV8));
		// A 16-byte IV for 3DES and an 8-byte IV for AES are each refused with the message for the
		// length that mode needs.
		assertFails("SecurityUtil.encryptByDesOtherMode.lengthMode.be8", () -> SecurityUtil.decryptBy3DESOtherMode(des, TEXT, "CBC", true, new byte[16]));
		assertFails("SecurityUtil.encryptByDesOtherMode.lengthMode.be16", () -> SecurityUtil.encryptByAESOtherMode(des, TEXT, "CBC", true, IV8));
		try {
			SecurityUtil.encryptByBlowFishOtherMode(des, TEXT, "CBC", true, null);
			fail();
		} catch (RuntimeException e) {
			// The message for CBC without an IV takes the mode name as its argument.
			assertEquals(MultiLanguageResourceBundle.getInstance().getString("SecurityUtil.encryptByDesOtherMode.useIV",
					new String[] { "CBC" }), e.getMessage());
		}
		assertFails("SecurityUtil.getKeyByDES.pasLength", () -> SecurityUtil.getKeyByDES("1234567"));
		assertFails("SecurityUtil.getKeyBy3DES.pasLength", () -> SecurityUtil.getKeyBy3DES("0123456789abcdef0"));
		// A Blowfish size of 30, a DSA size of 600 and an RSA size of 256 are each refused.
		assertFails("SecurityUtil.getKeyByBlowFish.keySize", () -> SecurityUtil.getKeyByBlowFish(30));
		assertFails("SecurityUtil.getKeyPairByDSA.moduleSize", () -> SecurityUtil.getKeyPairByDSA(600));
		assertFails("SecurityUtil.getKeyPairByRSA.keySize", () -> SecurityUtil.getKeyPairByRSA(256));
	}

	@Test
	public void keyPairsSignAndVerify() throws Exception {
		// Index 0 is the private key and index 1 the X.509-encoded public key, as the signing
		// calls and publicKey use them.
		byte[][] rsa = SecurityUtil.getKeyPairByRSA();
		byte[] sig = SecurityUtil.getSignBySHA1WithRSA(rsa[0], TEXT);
		assertTrue(SecurityUtil.verifySignBySHA1WithRSA(rsa[1], sig, TEXT));
		assertTrue(SecurityUtil.verifySignByMD5WithRSA(rsa[1], SecurityUtil.getSignByMD5WithRSA(rsa[0], TEXT), TEXT));
		assertTrue(SecurityUtil.verifySignByMD2WithRSA(rsa[1], SecurityUtil.getSignByMD2WithRSA(rsa[0], TEXT), TEXT));
		byte[] changed = TEXT.clone();
		// Changing one byte of the data must make verification fail.
		changed[0]++;
		assertFalse(SecurityUtil.verifySignBySHA1WithRSA(rsa[1], sig, changed));

		// The no-argument generators give a 2048-bit RSA modulus and a 1024-bit DSA prime.
		assertEquals(2048, ((RSAPublicKey) publicKey("RSA", rsa[1])).getModulus().bitLength());

		byte[][] dsa = SecurityUtil.getKeyPairByDSA();
		assertEquals(1024, ((DSAPublicKey) publicKey("DSA", dsa[1])).getParams().getP().bitLength());
		sig = SecurityUtil.getSignBySHA1WithDSA(dsa[0], TEXT);
		assertTrue(SecurityUtil.verifySignBySHA1WithDSA(dsa[1], sig, TEXT));
		assertFalse(SecurityUtil.verifySignBySHA1WithDSA(dsa[1], sig, changed));
	}

	private static PublicKey publicKey(String algorithm, byte[] encoded) throws Exception {
		return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
	}

	@Test
	public void diffieHellmanGivesBothSidesTheSameKey() {
		byte[][] a = SecurityUtil.getKeyPairByDH(512);
		// b is built from a's public key so both pairs share parameters; each side combines its
		// own private key with the other's public key and must derive the same DES, 3DES and
		// Blowfish key.
		byte[][] b = SecurityUtil.getKeyPairByDHExchange(a[1]);
		assertArrayEquals(SecurityUtil.getKeyByDHWithDES(a[0], b[1]), SecurityUtil.getKeyByDHWithDES(b[0], a[1]));
		assertArrayEquals(SecurityUtil.getKeyByDHWith3DES(a[0], b[1]), SecurityUtil.getKeyByDHWith3DES(b[0], a[1]));
		assertArrayEquals(SecurityUtil.getKeyByDHWithBlowFish(a[0], b[1]), SecurityUtil.getKeyByDHWithBlowFish(b[0], a[1]));
	}

	@Test
	public void wrappedKeysComeBack() {
		byte[][] rsa = SecurityUtil.getKeyPairByRSA(1024);
		byte[] des = SecurityUtil.getKeyByDES();
		// A key wrapped with either half of the pair must unwrap with the other half. Algorithm
		// names are also accepted in lowercase, as "3des" shows.
		assertArrayEquals(des, SecurityUtil.unWrapKeyByPriKey(SecurityUtil.wrapKeyByPubKey(des, "DES", rsa[1], "RSA"), "DES", rsa[0], "RSA"));
		assertArrayEquals(des, SecurityUtil.unWrapKeyByPubKey(SecurityUtil.wrapKeyByPriKey(des, "DES", rsa[0], "RSA"), "DES", rsa[1], "RSA"));
		byte[] tdes = SecurityUtil.getKeyBy3DES192Bit();
		byte[] aes = SecurityUtil.getKeyByAES128Bit();
		assertArrayEquals(tdes, SecurityUtil.unWrapKeyByKey(SecurityUtil.wrapKeyByKey(tdes, "3des", aes, "AES"), "3des", aes, "AES"));
		byte[] tdes128 = SecurityUtil.getKeyBy3DES128Bit();
		assertArrayEquals(des, SecurityUtil.unWrapKeyByKey(SecurityUtil.wrapKeyByKey(des, "DES", tdes128, "3des"), "DES", tdes128, "3des"));
	}

	@Test
	public void certificatesFromAKeystoreSignAndVerify() throws Exception {
		// keytool from the running Java installation makes a JKS keystore with an RSA pair and
		// exports its certificate. The data is signed with the stored private key and verified
		// with the certificate file. getCertPubKey returns the certificate's key in a form the RSA
		// verify call accepts.
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		String ks = new File(tmp.getRoot(), "test.jks").getPath();
		String cer = new File(tmp.getRoot(), "test.cer").getPath();
		run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "1024", "-alias", "test", "-dname", "CN=test",
				"-validity", "1", "-storetype", "JKS", "-keystore", ks, "-storepass", "storepass", "-keypass", "keypass");
		run(keytool, "-exportcert", "-alias", "test", "-keystore", ks, "-storepass", "storepass", "-file", cer);

		byte[] sig = SecurityUtil.signByCertFromStore(TEXT, ks, "storepass", "test", "keypass", "SHA256withRSA");
		assertTrue(SecurityUtil.veriSign(TEXT, cer, sig, "SHA256withRSA"));
		assertFalse(SecurityUtil.veriSign(ABC, cer, sig, "SHA256withRSA"));
		assertTrue(SecurityUtil.verifySignBySHA1WithRSA(SecurityUtil.getCertPubKey(cer),
				SecurityUtil.signByCertFromStore(TEXT, ks, "storepass", "test", "keypass", "SHA1withRSA"), TEXT));
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The merged output is drained to its end so the process cannot block on a full pipe
		// before waitFor; exit code 0 is required.
		while (p.getInputStream().read() != -1) {
		}
		assertEquals(0, p.waitFor());
	}

	@Test
	public void pinBlocksGiveThePinBack() {
		String pan = "6225880123456789";
		byte[] key = "pinkey12".getBytes();
		// The PAN field drops the check digit 9, keeps the rightmost 12 of the other 15 digits
		// (588012345678) and puts 0000 in front.
		assertEquals("0000588012345678", SecurityUtil.getPan4HexStr(pan));
		assertArrayEquals(bytes("0000588012345678"), SecurityUtil.getPAN(pan));

		Object[] out = new Object[1];
		assertEquals(0, SecurityUtil.xorPin(key, "123456", pan, out));
		// the PIN field is XORed with the PAN field: 0000 and the 12 digits before the check digit
		byte[] panField = bytes("0000588012345678");
		byte[] block = (byte[]) out[0];
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		// Undoing the XOR leaves the PIN field: length digit 06, the PIN digits 123456, then F
		// fill up to 16 hex digits.
		assertEquals("06123456ffffffff", hex(block));

		// Six- and seven-digit PINs round trip; out[0] carries each call's result back and is
		// reused as input.
		for (String pin : new String[] { "123456", "1234567" }) {
			assertEquals(0, SecurityUtil.encryptPassword(key, pin, pan, out));
			assertEquals(0, SecurityUtil.decryptPassword(key, (byte[]) out[0], pan, out));
			assertEquals(pin, new String((byte[]) out[0]));
		}

		// The return codes are -1 for a null PIN, -2 for a five-digit PIN, and -3 for a 12-digit
		// PAN in either direction.
		assertEquals(-1, SecurityUtil.xorPin(key, null, pan, out));
		assertEquals(-2, SecurityUtil.encryptPassword(key, "12345", pan, out));
		assertEquals(-3, SecurityUtil.encryptPassword(key, "123456", "622588012345", out));
		assertEquals(-3, SecurityUtil.decryptPassword(key, new byte[16], "622588012345", out));
	}

	@Test
	public void base64AndConnectionManagerPasswordsRoundTrip() {
		byte[] longData = new byte[1000];
		for (int i = 0; i < longData.length; i++) {
			// The cast wraps i around every byte value, so 1000 bytes cover all 256 values and a
			// long input.
			longData[i] = (byte) i;
		}
		assertEquals("YWJj", SecurityUtil.extendByBase64("abc"));
		assertArrayEquals(longData, SecurityUtil.revertByBase64(SecurityUtil.extendByBase64(longData)));

		byte[] key = "connection-key".getBytes();
		String encrypted = SecurityUtil.enPwd4ConnManager(key, "secret password");
		assertEquals("secret password", SecurityUtil.dePwd4ConnManager(key, encrypted));
		char c = encrypted.charAt(3);
		// Changing one character to a different letter must make decryption fail with a message
		// ending "error!" instead of returning other text.
		String tampered = encrypted.substring(0, 3) + (c == 'A' ? 'B' : 'A') + encrypted.substring(4);
		try {
			SecurityUtil.dePwd4ConnManager(key, tampered);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().endsWith("error!"));
		}
	}
}
