/*
 * Wraps a DES key built from a text secret in two ciphers, one for encrypting and one for
 * decrypting, and turns the cipher bytes into single-line Base64 text and back. Both ciphers are
 * set up once in the constructor and reused by every call. When the secret is null or empty they
 * stay null, so encrypt and decrypt only Base64-encode or decode the UTF-8 bytes.
 */
package cn.fensadex.download;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher
{
	public String charset;
	private SecretKeySpec key;
	private Cipher encryptor;
	private Cipher decryptor;
	
	public DesCipher(String secret)
		throws UnsupportedEncodingException, InvalidKeyException,
		NoSuchAlgorithmException, NoSuchPaddingException
	{
		charset = "utf-8";
		if (secret!=null && secret.length()>0)
		{
			byte[] raw = secret.getBytes(charset);
			// The key is always 8 bytes: the first 8 UTF-8 bytes of the secret, zero-filled when
			// shorter. A 3-byte secret leaves 5 zero bytes, and a 20-byte secret is cut after byte
			// 8.
			byte[] buffer = new byte[DESKeySpec.DES_KEY_LEN];//8
			int i = 0;			
			int len = buffer.length;
			for (; i<len && i<raw.length; i++)
			{
				buffer[i] = raw[i];
			}
			key = new SecretKeySpec(buffer, "DES");
			encryptor = Cipher.getInstance("DES");
			encryptor.init(Cipher.ENCRYPT_MODE, key);
			decryptor = Cipher.getInstance("DES");
			decryptor.init(Cipher.DECRYPT_MODE, key);
		}
	}
	
	public String encrypt(String cleartext)
			throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException
	{
		byte[] temp = cleartext.getBytes(charset);
		byte[] output = (encryptor==null) ? temp : encryptor.doFinal(temp);
		String rc = Base64.encodeToString(output, Base64.NO_WRAP);
		// Example: 8 cipher bytes encode to 12 characters ending in one '=', which comes out as
		// '-'.
		rc = rc.replace('=', '-');
		return rc;
	}
	
	public String decrypt(String base64)
			throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException
	{
		byte[] encrypted = Base64.decode(base64, Base64.NO_WRAP);
		byte[] decrypted = (decryptor==null) ? encrypted : decryptor.doFinal(encrypted);
		String rc = new String(decrypted, charset);
		return rc;		
	}
}
