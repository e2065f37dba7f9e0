/*
 * Encrypts strings into a sandbox format and recognises files in it: data starts with a fixed
 * header string, then a length-prefixed encrypted info XML that names the key index, and ends with
 * AES/ECB ciphertext. Keys come from content-provider rows, which are decrypted, parsed into a key
 * map and cached in two static fields. ensureSandboxReady rebuilds these fields whenever the
 * cached info is missing or needsRefresh reports true. Virtual directory paths map onto
 * ByteCodec-encoded directory names under external storage. The save and upload methods use the
 * header check to decide whether bytes are stored as they are or written through
 * IESFileOutputStream.
 */
package com.dravaria.link.io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dravaria.link.ErrorLog;
import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;
import com.dravaria.link.IpAddressUtil;
import com.dravaria.link.crypto.ByteCipher;
import com.dravaria.link.crypto.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class IESSandboxUtils {
    /**
     * Cached key data from the content provider; only ensureSandboxReady assigns it, always
     * together with sandboxXml.
     */
    private static SandboxInfo sandboxInfo = null;
    /**
     * Encrypted info XML built from sandboxInfo; sandboxEncrypt embeds it verbatim, so it must be
     * rebuilt whenever sandboxInfo is replaced.
     */
    private static String sandboxXml = null;

    public static byte[] sandboxEncrypt(String text) throws IESException {
        // Loads or refreshes the cached key data first; errors 51, 9502 and 9505 from that step
        // propagate unchanged because they are thrown before the try.
        ensureSandboxReady();
        // Both cached values are read once into locals, so the rest of the method works on the
        // pair that ensureSandboxReady just left in place.
        String xmlStr = sandboxXml;
        SandboxInfo info = sandboxInfo;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // Fields are written in this order: header string, XML length as an int, the XML, the
            // plaintext length modulo 16 as an int, then the ciphertext; sandboxDecrypt reads them
            // back in the same order. Example: a 20-character text stores 4 in the fourth field.
            outputStream.write("iES_SandBox_eypt".getBytes());
            outputStream.write(IpAddressUtil.intToBytes(xmlStr.length()));
            outputStream.write(xmlStr.getBytes());
            outputStream.write(IpAddressUtil.intToBytes(text.length() % 16));
            // The key is the map entry at the current key index; if that entry is missing, ke is
            // null, and the exception that follows is caught below and reported as 9502.
            KeyEntry ke = info.getKeyMap().get(info.getKeyIndex());
            // truncateKey cuts or zero-pads the key to the length the algorithm names; if
            // aesEncrypt fails it returns null, write then throws, and that also ends in 9502.
            outputStream.write(aesEncrypt(text, truncateKey(ke.value, ke.algorithm).getBytes()));
            return outputStream.toByteArray();
        } catch (Exception e2) {
            ErrorLog.logException(e2);
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                }
            }
            // Every failure while assembling the output is logged and reported with this single
            // code.
            throw new IESException(9502);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                }
            }

        }
    }

    public static String sandboxDecrypt(byte[] content) throws IESException {
        ensureSandboxReady();
        // Expects the layout written by sandboxEncrypt; the header bytes are compared as a string,
        // so any other prefix is rejected with 9503 before any key lookup.
        byte[] header = new byte[IESFile.HEADER_SIZE];
        System.arraycopy(content, 0, header, 0, IESFile.HEADER_SIZE);
        if (!"iES_SandBox_eypt".equals(new String(header))) {
            throw new IESException(9503);
        }
        byte[] xmlBuffer = new byte[IESFile.LENGTH_SIZE];
        System.arraycopy(content, IESFile.HEADER_SIZE, xmlBuffer, 0, IESFile.LENGTH_SIZE);
        // The stored length tells how many XML bytes to copy; the XML starts right after the
        // header and length fields.
        int xmlLength = IpAddressUtil.bytesToInt(xmlBuffer);
        xmlBuffer = new byte[xmlLength];
        System.arraycopy(content, IESFile.HEADER_SIZE + IESFile.LENGTH_SIZE, xmlBuffer, 0, xmlBuffer.length);
        // The XML is decrypted with IESFile.CIPHER_KEY, and the value XmlValueParser collects is
        // used directly as the lookup key in the cached map; an index not in the current map gives
        // 9502.
        String keyIndex = parseXmlValue(ByteCipher.decrypt(xmlBuffer, IESFile.CIPHER_KEY));
        KeyEntry ke = sandboxInfo.getKeyMap().get(keyIndex);
        if (ke == null) {
            throw new IESException(9502);
        }
        String key = ke.value;
        String algorithm = ke.algorithm;
        // Ciphertext is everything after the header, the length field and the XML, minus the
        // 4-byte int that sandboxEncrypt writes after the XML; it is copied from the end of the
        // buffer. Example: a 156-byte input with HEADER_SIZE 16, LENGTH_SIZE 4 and a 100-byte XML
        // leaves 32 bytes.
        int length = (content.length - IESFile.HEADER_SIZE - IESFile.LENGTH_SIZE - xmlLength) - 4;
        byte[] cipherContent = new byte[length];
        System.arraycopy(content, content.length - length, cipherContent, 0, length);
        // aesDecrypt returns null instead of throwing when the key does not match or the padding
        // is invalid, so a wrong key yields null here.
        return aesDecrypt(cipherContent, truncateKey(key, algorithm).getBytes());
    }

    private static String buildInfoXml(SandboxInfo info) throws IESException {
        // Builds a tag element with UserName, DomainName, OUName and KeyIndex children; a failed
        // user-name or domain lookup only leaves that element empty, while an empty OU name or key
        // index aborts with 9505.
        StringBuffer sb = new StringBuffer();
        sb.append("<tag>");
        sb.append("<UserName>");
        try {
            sb.append(IESSDK.getUserName());
        } catch (IESException e) {
        }

        sb.append("</UserName><DomainName>");
        try {
            sb.append(IESSDK.getDomain());
        } catch (IESException e) {
        }

        sb.append("</DomainName><OUName>");
        String ouName = info.getOuName();
        if (TextUtils.isEmpty(ouName))
            throw new IESException(9505);
        sb.append(ouName);

        sb.append("</OUName><KeyIndex>");
        String keyIndex = info.getKeyIndex();
        if (TextUtils.isEmpty(keyIndex))
            throw new IESException(9505);
        // The key index alone is encrypted a second time, with the same literal key
        // querySandboxInfo uses to decrypt CurrentIndex, before the whole XML is encrypted with
        // IESFile.CIPHER_KEY.
        keyIndex = new String(ByteCipher.encrypt(keyIndex, "srv&cu14".getBytes()));
        sb.append(keyIndex);

        sb.append("</KeyIndex></tag>");
        // The ciphertext becomes a String so that sandboxEncrypt can store its length and write
        // its getBytes() output.
        return new String(ByteCipher.encrypt(sb.toString(), IESFile.CIPHER_KEY));
    }

    /**
     * 确保加密环境是可用的，该方法总是被其他涉及加密操作的方法所调用。
     */
    private static void ensureSandboxReady() throws IESException {
        // Checked on every call, so cached key data is never used before the SDK reports it is
        // initialised.
        if (!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        // The XML is rebuilt in the same step as the info so that it embeds the current key index;
        // if querySandboxInfo throws, both cached fields stay as they were.
        if (sandboxInfo == null || sandboxInfo.needsRefresh()) {
            sandboxInfo = querySandboxInfo();
            sandboxXml = buildInfoXml(sandboxInfo);
        }
    }

    private static Map parseXmlToMap(String xmlStr) {
        // Parses the decrypted key chain with KeyMapHandler; querySandboxInfo uses the result as a
        // map from key index to KeyEntry. Any parse error is logged and null is returned.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            KeyMapHandler handler = new KeyMapHandler();
            InputSource is = new InputSource();
            StringReader reader = new StringReader(xmlStr);
            is.setCharacterStream(reader);
            parser.parse(is, handler);
            return handler.getMap();
        } catch (Exception e) {
            ErrorLog.logException(e);
            return null;
        }
    }

    public static boolean isEncrypted(String filePath) throws IESException {
        // Unlike isSandBoxFile, this checks the given path directly, without mapping it to the
        // encoded sandbox directory.
        if (!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        return hasSandboxHeader(new File(filePath));
    }

    private static String parseXmlValue(String xmlStr) {
        // Same SAX setup as parseXmlToMap, but returns the value XmlValueParser collects; any
        // parse error is logged and null is returned.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            XmlValueParser handler = new XmlValueParser();
            InputSource is = new InputSource();
            StringReader reader = new StringReader(xmlStr);
            is.setCharacterStream(reader);
            parser.parse(is, handler);
            return handler.getValue();
        } catch (Exception e) {
            ErrorLog.logException(e);
            return null;
        }
    }

    /**
     * 查询沙箱密钥信息
     */
    private static SandboxInfo querySandboxInfo() throws IESException {
        // The provider's first row carries the OU name, the encrypted key chain and the current
        // key index.
        String path = "content://com.inode.provider.SslvpnProvider/sandboxManager";
        ContentResolver resolver = IESSDK.getContext().getContentResolver();
        Uri uri = Uri.parse(path);
        Cursor cursor = null;
        try {
            // Any failure inside the try, including an empty result, is logged and turned into
            // 9502; the cursor is closed in every case.
            cursor = resolver.query(uri, null, null, null, null);
            if (!cursor.moveToFirst()) {
                ErrorLog.logMessage("cursor.moveToFirst() failed.");
                throw new IESException(9502);
            }
            int nameIdx = cursor.getColumnIndex("OUName");
            int chainIdx = cursor.getColumnIndex("BoxKeyChain");
            String string = cursor.getString(chainIdx);
            String domain = cursor.getString(nameIdx);

            // The key chain is decrypted twice: first with the parameter-file key read from the
            // provider, then with the same literal key used for the key index.
            byte[] paramKey = queryParamKey();
            string = ByteCipher.decrypt(string.getBytes(), paramKey);
            String ouKey = "srv&cu14";
            string = ByteCipher.decrypt(string.getBytes(), ouKey.getBytes());
            // Map from key index to KeyEntry, whose value and algorithm fields feed truncateKey.
            Map<String, KeyEntry> map = parseXmlToMap(string);

            nameIdx = cursor.getColumnIndex("CurrentIndex");
            String keyIndex = cursor.getString(nameIdx);
            // With no stored current index, the first key in the map's key set is used, so the
            // choice depends on the map's iteration order; an empty map makes the array access
            // throw, which is reported as 9502.
            if (TextUtils.isEmpty(keyIndex)) {
                Set<String> keys = map.keySet();
                String[] keyIndexes = new String[keys.size()];
                keys.toArray(keyIndexes);
                keyIndex = keyIndexes[0];
            } else {
                keyIndex = ByteCipher.decrypt(keyIndex.getBytes(), ouKey.getBytes());
            }
            // The OUName column value becomes the first SandboxInfo argument.
            return new SandboxInfo(domain, keyIndex, map);
        } catch (Exception e) {
            ErrorLog.logException(e);
            throw new IESException(9502);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 查询参数文件密钥
     */
    private static byte[] queryParamKey() throws IESException {
        String path = "content://com.inode.provider.SslvpnProvider/inodeparam";
        Uri pathUri = Uri.parse(path);
        // The key row sits under the param_file_key segment appended to the parameter URI.
        Uri uri = Uri.withAppendedPath(pathUri, "param_file_key");
        ContentResolver resolver = IESSDK.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (!cursor.moveToFirst()) {
                ErrorLog.logMessage("cursor.moveToFirst() failed.");
                throw new IESException(9502);
            }
            int columnIndex = cursor.getColumnIndex("VALUE");
            // The VALUE column is decoded with ByteCipher.decode, and its bytes become the key for
            // the first key-chain decryption.
            String value = cursor.getString(columnIndex);
            value = ByteCipher.decode(value);
            return value.getBytes();
        } catch (Exception e) {
            ErrorLog.logException(e);
            throw new IESException(9502);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 对密钥串进行截取操作
     */
    static String truncateKey(String keyStr, String algorithm) throws IESException {
        // Algorithm names are expected as "AES" followed by a bit count; anything else is rejected
        // with 9502.
        if (!algorithm.startsWith("AES")) {
            throw new IESException(9502, "not support algorithm : " + algorithm);
        }
        try {
            String number = algorithm.substring(3);
            // Dividing the bit count by 8 gives the key length in characters; longer keys are cut
            // and shorter ones padded with zero characters. Example: "AES128" gives 16, so a
            // 20-character key keeps its first 16 characters and a 10-character key gets 6 zero
            // characters appended. A non-numeric suffix such as "AESX" throws inside the try and
            // is reported as 9502.
            int keyLen = Integer.valueOf(number) / 8;
            char[] km = keyStr.toCharArray();
            char[] ksm = new char[keyLen];
            for (int i = 0; i < keyLen; i++) {
                ksm[i] = 0;
            }
            if (keyLen <= km.length) {
                System.arraycopy(km, 0, ksm, 0, keyLen);
            } else {
                System.arraycopy(km, 0, ksm, 0, km.length);
            }
            return new String(ksm);
        } catch (Exception e) {
            throw new IESException(9502, "not support algorithm : " + algorithm);
        }
    }

    /**
     * AES加密
     */
    private static byte[] aesEncrypt(String cleartext, byte[] key) {
        try {
            // ECB mode with PKCS5 padding, matching aesDecrypt; any failure returns null instead
            // of throwing.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = null;
            try {
                encrypted = cipher.doFinal(cleartext.getBytes());
            } catch (Exception e) {
            }
            return encrypted;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * AES解密
     */
    private static String aesDecrypt(byte[] encrypted, byte[] key) {
        Cipher cipher = null;
        try {
            // Cipher set-up errors, a key of the wrong length and bad padding on decryption all
            // return null.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        } catch (Throwable e) {
            return null;
        }

        byte[] decrypted = null;
        try {
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            return null;
        }
        if (decrypted == null)
            return null;
        // Bytes become a String in the platform default charset, as aesEncrypt used for
        // getBytes().
        return new String(decrypted);
    }

    /**
     * 查询文件目录下所有虚拟目录的名称
     */
    public static String[] list() {
        // Each entry under the sandbox root is a ByteCodec-encoded directory name, decoded here
        // back to its virtual name; a missing or unreadable root gives an empty array.
        String sDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!sDir.endsWith(File.separator)) {
            sDir += File.separator;
        }
        sDir += "iES" + File.separator + "file" + File.separator + "com.dravaria";
        String[] filesName = new File(sDir).list();
        String[] realNames = filesName != null ? new String[filesName.length] : new String[0];
        if (filesName != null) {
            for (int i = 0; i < filesName.length; i++) {
                realNames[i] = new String(ByteCodec.decode(filesName[i].getBytes()));
            }

        }
        return realNames;
    }

    /**
     * 查询名称为directory的虚拟目录下所有文件
     */
    public static String[] listFile(String directory) {
        // The directory name is encoded the same way fakeToRealMapping encodes it; the result
        // holds the raw file names found there, or null when the directory does not exist.
        String sDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        sDir += File.separator + "iES" + File.separator + "file" + File.separator + "com.dravaria" + File.separator
                + new String(ByteCodec.encode(directory.getBytes()));
        File file = new File(sDir);
        if (file.exists()) {
            return file.list();
        } else {
            return null;
        }
    }

    /**
     * 根据虚拟目录和文件名得到存储卡临时目录下对应的实际路径
     */
    static String getTmpFilePath(String dirPath, String fileName) {
        // Same layout as fakeToRealMapping but under a tmp subdirectory; only the directory part
        // is encoded, and the file name is kept.
        String sDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!sDir.endsWith(File.separator)) {
            sDir += File.separator;
        }
        sDir += "iES" + File.separator + "file" + File.separator + "tmp" + File.separator + "com.dravaria" + File.separator
                + new String(ByteCodec.encode(dirPath.getBytes())) + File.separator + fileName;
        return sDir;
    }

    public static String fakeToRealMapping(String dirPath, String fileName) {
        // Example: dirPath "/docs" and fileName "a.txt" give the external storage path, then
        // iES/file/com.dravaria, then the ByteCodec encoding of "/docs", then "a.txt". A separator
        // is added only when the storage path lacks one.
        String sDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!sDir.endsWith(File.separator)) {
            sDir += File.separator;
        }
        sDir += "iES" + File.separator + "file" + File.separator + "com.dravaria" + File.separator
                + new String(ByteCodec.encode(dirPath.getBytes())) + File.separator + fileName;
        return sDir;
    }

    /**
     * 判定指定文件是否是虚拟文件，即iES加密文件。
     *
     * @param path 指定文件的路径
     * @return boolean 是虚拟文件返回true, 否则false
     */
    public static boolean isSandBoxFile(String path) throws IESException {
        // Splits the virtual path into directory and file name, maps them to the encoded real
        // location and checks that file's header; a path without a separator throws 9501 during
        // the split.
        return hasSandboxHeader(new File(fakeToRealMapping(getdirPath(path), getFileName(path))));
    }

    /** Whether the file starts with the sandbox header; a missing or shorter file has none. */
    private static boolean hasSandboxHeader(File file) {
        // A missing file, a file shorter than the header (readFully throws EOFException) or any
        // read error all count as not encrypted.
        if (!file.exists()) {
            return false;
        }
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            byte[] header = new byte[IESFile.HEADER_SIZE];
            accessFile.readFully(header);
            return "iES_SandBox_eypt".equals(new String(header));
        } catch (IOException e) {
            return false;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * 获取文件所在目录路径，通过解析路径名得到
     *
     * @param path - 文件路径名
     * @return String - 目录路径
     */
    public static String getdirPath(String path) throws IESException {
        // Example: "/a/b/c.txt" gives "/a/b", "/c.txt" gives the empty string, and "c.txt" has no
        // separator, so it throws 9501.
        if (TextUtils.isEmpty(path))
            throw new IESException(9501);
        int idx = path.lastIndexOf(File.separatorChar);
        if (idx == -1)
            throw new IESException(9501);
        return path.substring(0, idx);
    }

    public static String getFileName(String path) throws IESException {
        if (TextUtils.isEmpty(path))
            throw new IESException(9501);
        int idx = path.lastIndexOf(File.separatorChar);
        if (idx == -1)
            throw new IESException(9501);
        // Example: "/a/b/c.txt" gives "c.txt"; a path ending in a separator gives the empty
        // string.
        return path.substring(++idx);
    }

    public static void saveAsSandbox(String path, InputStream input) {
        byte[] header = new byte[IESFile.HEADER_SIZE];
        try {
            // The loop keeps reading because a single read may return fewer bytes; n ends below
            // the header length only when the stream ends first.
            int n = 0;
            int r;
            while (n < header.length && (r = input.read(header, n, header.length - n)) != -1) {
                n += r;
            }
            // An empty stream writes nothing. A stream shorter than the header leaves zeros in the
            // buffer, fails the header match and is written as its n bytes through
            // IESFileOutputStream.
            if (n > 0) {
                boolean sandbox = "iES_SandBox_eypt".equals(new String(header));
                // Data that already carries the header is copied byte for byte to the mapped real
                // path; the bytes already taken for the header check are written first, so the
                // copy is complete.
                if (sandbox) {
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(IESSandboxUtils.fakeToRealMapping(IESSandboxUtils.getdirPath(path),
                                IESSandboxUtils.getFileName(path)));
                        os.write(header, 0, n);
                        os.flush();
                        byte[] buffer = new byte[1024 * 2];
                        int len = 0;
                        while ((len = input.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                            os.flush();
                        }
                    } catch (Exception e) {
                        ErrorLog.logException(e);
                    } finally {
                        // close can throw here; that exception reaches the outer catch and is only
                        // logged.
                        if (os != null)
                            os.close();
                    }
                } else {
                    // All other data goes through an IESFileOutputStream for IESFile(path), again
                    // starting with the bytes consumed for the header check.
                    IESFile ief = new IESFile(path);
                    IESFileOutputStream os = null;
                    try {
                        os = new IESFileOutputStream(ief);
                        os.write(header, 0, n);// 写文件头
                        os.flush();
                        byte[] buffer = new byte[1024 * 2];
                        int len = 0;
                        while ((len = input.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                            os.flush();
                        }
                    } catch (Exception e) {
                        ErrorLog.logException(e);
                    } finally {
                        if (os != null)
                            os.close();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        } finally {
            // The caller's stream is closed in every case, so it cannot be reused after this call.
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                }
        }
    }

    public static void saveAsSandbox(String path, byte[] content) {
        try {
            // Null content, or content no longer than the header, returns without writing
            // anything.
            if (content == null || content.length <= IESFile.HEADER_SIZE) {
                return;
            }
            byte[] header = new byte[IESFile.HEADER_SIZE];
            System.arraycopy(content, 0, header, 0, IESFile.HEADER_SIZE);
            // Same split as the stream variant: data with the header goes unchanged to the mapped
            // real path, and anything else goes through IESFileOutputStream.
            boolean sandbox = "iES_SandBox_eypt".equals(new String(header));
            if (sandbox) {
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(IESSandboxUtils.fakeToRealMapping(IESSandboxUtils.getdirPath(path),
                            IESSandboxUtils.getFileName(path)));
                    os.write(content);
                    os.flush();
                } catch (Exception e) {
                    ErrorLog.logException(e);
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            } else {
                IESFile ief = new IESFile(path);
                IESFileOutputStream os = null;
                try {
                    os = new IESFileOutputStream(ief);
                    os.write(content);
                    os.flush();
                } catch (Exception e) {
                    ErrorLog.logException(e);
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    public static byte[] uploadFile(String path) {
        File tmpFile = null;
        FileInputStream in = null;
        File file = new File(path);
        // A missing file gives null; otherwise the result is the file's content in sandbox form.
        if (file.exists()) {
            RandomAccessFile accessFile = null;
            FileInputStream fis = null;
            byte[] contentBuffer = null;
            try {
                accessFile = new RandomAccessFile(file, "r");
                byte[] header = new byte[IESFile.HEADER_SIZE];
                // A single read from the start of the file supplies the header, and the comparison
                // decides whether the file is returned as it is.
                accessFile.read(header);
                boolean sandbox = "iES_SandBox_eypt".equals(new String(header));
                if (sandbox) {
                    in = new FileInputStream(file);
                    // available() sizes the buffer to the file's remaining length before one read.
                    contentBuffer = new byte[in.available()];
                    in.read(contentBuffer);
                    return contentBuffer;
                } else {
                    in = new FileInputStream(file);
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);


                    // A plain file is written through IESFileOutputStream for IESFile(path), and
                    // the result is read back from the mapped real path. The finally block deletes
                    // that mapped file, so only the returned bytes remain.
                    IESFile lfs = new IESFile(path);
                    IESFileOutputStream out = new IESFileOutputStream(lfs);
                    try {
                        out.write(buffer);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    tmpFile = new File(fakeToRealMapping(getdirPath(path), getFileName(path)));
                    fis = new FileInputStream(tmpFile);
                    contentBuffer = new byte[fis.available()];
                    fis.read(contentBuffer);
                    return contentBuffer;
                }
            } catch (FileNotFoundException e) {
                ErrorLog.logException(e);
                // An I/O failure returns whatever contentBuffer holds, which is null unless a
                // buffer was already allocated; other exceptions reach the same return after the
                // finally block.
                return contentBuffer;
            } catch (IOException e) {
                ErrorLog.logException(e);
                return contentBuffer;
            } catch (Exception e) {
                ErrorLog.logException(e);
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (IOException e) {
                        ErrorLog.logException(e);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        ErrorLog.logException(e);
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        ErrorLog.logException(e);
                    }
                }
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
            return contentBuffer;
        } else {
            return null;
        }
    }

}
