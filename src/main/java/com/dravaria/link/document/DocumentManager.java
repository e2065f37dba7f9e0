/*
 * Creates on first request, and then returns, the key file that sandbox file handling reads. init
 * must supply a context before getKeyFile. The method is synchronized, so two first calls cannot
 * both create the file.
 */
package com.dravaria.link.document;

import android.content.Context;

import com.dravaria.link.IESException;
import com.dravaria.link.crypto.ByteCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * 文档模块：保管沙箱文件的密钥文件（应用私有目录下的ies_keys.xml）。
 * 首次使用时生成一把随机的AES128密钥，索引为1，作为当前密钥：
 * {@code <keys><KeyIndex>当前索引</KeyIndex><key><index/><value/><algorithm/></key></keys>}，
 * KeyIndex以"srv&cu14"加密，index以"changeme"加密。
 */
public class DocumentManager {
	private static final String KEY_FILE = "ies_keys.xml";
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}

	/**
	 * @throws IESException 51 before init, 9502 when the key file cannot be written
	 */
	public static synchronized File getKeyFile() throws IESException {
		if (context == null) {
			throw new IESException(51);
		}
		File file = new File(context.getFilesDir(), KEY_FILE);
		// An existing file is returned as it is, never checked or regenerated.
		if (!file.exists()) {
			createKeyFile(file);
		}
		return file;
	}

	private static void createKeyFile(File file) throws IESException {
		SecureRandom random = new SecureRandom();
		StringBuilder value = new StringBuilder();
		// 32 characters drawn from the 62-character set, each picked with SecureRandom.
		for (int i = 0; i < 32; i++) {
			value.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		String index = "1";
		// The same index text is stored twice, each copy encrypted with ByteCipher under its own
		// fixed key, while the key value itself is stored as plain text.
		String xml = "<keys><KeyIndex>" + new String(ByteCipher.encrypt(index, "srv&cu14".getBytes()))
				+ "</KeyIndex><key><index>" + ByteCipher.apply(index.getBytes(), "changeme".getBytes())
				+ "</index><value>" + value + "</value><algorithm>AES128</algorithm></key></keys>";
		// Creates the files directory if it is absent, so the FileOutputStream below can open the
		// file.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write failures surface as error 9502, the code getKeyFile documents.
			throw new IESException(9502, e);
		}
	}
}
