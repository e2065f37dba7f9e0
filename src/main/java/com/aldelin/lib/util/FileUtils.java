/*
 * Reads a whole file or asset into memory and decodes it as UTF-8. Both public methods share
 * readStream, and try-with-resources closes the stream even when reading throws.
 */
package com.aldelin.lib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取文件与 assets 中的文本（UTF-8）
 */
public class FileUtils {

    /**
     * 文件不存在时返回空字符串
     */
    public static String readFile(String path) throws IOException {
        File file = new File(path);
        // A directory or missing path returns an empty string instead of throwing; a file that
        // exists but cannot be opened still throws.
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        }
    }

    public static String readAsset(Context context, String fileName) throws IOException {
        try (InputStream in = context.getAssets().open(fileName)) {
            return readStream(in);
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 4096-byte reads still decodes correctly.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
