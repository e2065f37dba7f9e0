package com.dravaria.link.io;

import com.dravaria.link.IESException;
import com.dravaria.link.IpAddressUtil;
import com.dravaria.link.crypto.ByteCipher;
import com.dravaria.link.document.DocumentManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A sandbox file named by a virtual path "DIR/NAME". It is kept encrypted at
 * IESSandboxUtils.fakeToRealMapping(DIR, NAME): the header "iES_SandBox_eypt", the length of the
 * information XML, the XML (encrypted with CIPHER_KEY, naming the KeyIndex), the plain length
 * modulo 16, then the content in AES/ECB/PKCS5Padding with the key of that index from
 * DocumentManager's key file. The streams work on a plain copy in the temporary directory:
 * getLocalFile decrypts into it, closeWritten encrypts it back, and both closes delete it.
 */
public class IESFile {
	static final int HEADER_SIZE = 16;
	static final int LENGTH_SIZE = 4;
	static final byte[] CIPHER_KEY = "ies&file".getBytes();

	private static final String HEADER = "iES_SandBox_eypt";

	/** the KeyIndex as written in the information XML (encrypted with "srv&cu14") */
	String keyIndex;
	/** set by KeyFileHandler: the index of this file's key as the key file writes it */
	String cipheredIndex;
	String matchedIndex;
	String keyValue;
	String keyAlgorithm;

	private final String dirPath;
	private final String fileName;

	/**
	 * @throws IESException 9501 when path has no directory part
	 */
	public IESFile(String path) throws IESException {
		dirPath = IESSandboxUtils.getdirPath(path);
		fileName = IESSandboxUtils.getFileName(path);
	}

	private File realFile() {
		return new File(IESSandboxUtils.fakeToRealMapping(dirPath, fileName));
	}

	private File tmpFile() {
		return new File(IESSandboxUtils.getTmpFilePath(dirPath, fileName));
	}

	/**
	 * The plain copy, decrypted from the sandbox file when there is one.
	 *
	 * @throws IESException 9503 when the sandbox file is not sandbox content, 9502 when its key is
	 *                      not in the key file
	 */
	File getLocalFile() throws IESException {
		File tmp = tmpFile();
		tmp.getParentFile().mkdirs();
		File real = realFile();
		if (real.exists()) {
			decrypt(real, tmp);
		}
		return tmp;
	}

	void closeRead() {
		tmpFile().delete();
	}

	/**
	 * Encrypts the plain copy into the sandbox file, under the key the file had or else the key
	 * file's current key, and deletes the copy.
	 */
	void closeWritten() throws IESException {
		File tmp = tmpFile();
		if (!tmp.exists()) {
			return;
		}
		if (keyIndex == null) {
			parse(DocumentManager.getKeyFile(), new KeyIndexHandler(this));
		}
		byte[] key = loadKey();
		byte[] xml = ByteCipher.encrypt("<tag><KeyIndex>" + keyIndex + "</KeyIndex></tag>", CIPHER_KEY);
		File real = realFile();
		real.getParentFile().mkdirs();
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(real));
			try {
				out.write(HEADER.getBytes());
				out.write(IpAddressUtil.intToBytes(xml.length));
				out.write(xml);
				out.write(IpAddressUtil.intToBytes((int) (tmp.length() % 16)));
				CipherOutputStream cipherOut = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key));
				copy(new FileInputStream(tmp), cipherOut);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IESException(9502, e);
		}
		tmp.delete();
	}

	/**
	 * @return the KeyIndex decrypted
	 */
	String getPlainIndex() throws IESException {
		if (keyIndex == null) {
			throw new IESException(9502, "no key index");
		}
		return ByteCipher.decrypt(keyIndex.getBytes(), "srv&cu14".getBytes());
	}

	private void decrypt(File real, File tmp) throws IESException {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(real)));
			try {
				byte[] header = new byte[HEADER_SIZE];
				byte[] length = new byte[LENGTH_SIZE];
				try {
					in.readFully(header);
					in.readFully(length);
				} catch (IOException e) {
					throw new IESException(9503);
				}
				if (!HEADER.equals(new String(header))) {
					throw new IESException(9503);
				}
				byte[] xml = new byte[IpAddressUtil.bytesToInt(length)];
				in.readFully(xml);
				in.readFully(length);
				parse(new InputSource(new StringReader(ByteCipher.decrypt(xml, CIPHER_KEY))), new KeyIndexHandler(this));
				byte[] key = loadKey();
				copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key)), new FileOutputStream(tmp));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IESException(9502, e);
		}
	}

	/**
	 * Looks this file's key index up in the key file.
	 *
	 * @return the AES key
	 */
	private byte[] loadKey() throws IESException {
		keyValue = null;
		keyAlgorithm = null;
		parse(DocumentManager.getKeyFile(), new KeyFileHandler(this));
		if (keyValue == null || keyAlgorithm == null) {
			throw new IESException(9502, "no key for this file");
		}
		return IESSandboxUtils.truncateKey(keyValue, keyAlgorithm).getBytes();
	}

	private static Cipher cipher(int mode, byte[] key) throws IESException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher;
		} catch (Exception e) {
			throw new IESException(9502, e);
		}
	}

	private static void parse(File file, DefaultHandler handler) throws IESException {
		parse(new InputSource(file.toURI().toString()), handler);
	}

	private static void parse(InputSource source, DefaultHandler handler) throws IESException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
		} catch (Exception e) {
			throw new IESException(9502, e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
