/*
 * Converts an OkHttp response body to text for OkGo's Converter interface, and also offers a
 * helper that appends a line of text to a file. readFromInputStream decodes the stream as UTF-8 in
 * chunks of up to 1024 characters. It returns null both for a null stream and when reading fails.
 */
package com.aldelin.lib.http.convert;

import com.lzy.okgo.convert.Converter;
import com.aldelin.lib.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class StringConvert implements Converter<String> {

    @Override
    public String convertResponse(Response response) {
        ResponseBody body = response.body();
        // A response without a body gives null.
        if (body == null) return null;

        return readFromInputStream(body.byteStream());
    }

    /**
     * 从输入字节流中获取字符串数据
     *
     * @param in 输入字节流
     * @return 字符串
     */
    public static String readFromInputStream(InputStream in)  {
        if (in == null) {
            return null;
        }
        String result = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader);
            char[] buffer = new char[1024];
            int count;
            // read returns -1 at the end of the stream. Only count characters are appended each
            // time, so a short final read adds no leftover buffer contents.
            while ((count = bufferedReader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, count);
            }
            result = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("HttpClient", "readFromInputStream " + e.toString());
        }

        return result;
    }

    /**
     * 将字符串追加写入本地文件
     *
     * @param fileName 文件路径
     * @param message 字符串信息
     */
    public static void writeLogZH(String fileName, String message) {
        // A null file name or message makes this a no-op.
        if (message != null && fileName != null) {
            // Adds a newline to each message, so every call writes one line.
            String logInfo = message + "\n";
            // 把日志信息写入参数指定路径的文件中
            try {
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // UTF-8确保中文不打印乱码
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                BufferedWriter bufferedWriter = new BufferedWriter(out);
                try {
                    bufferedWriter.write(logInfo);
                } finally {
                    // Closing the buffered writer flushes the text and also closes the underlying
                    // file stream.
                    bufferedWriter.close();
                }
            } catch (Exception e) {
                // Failures are only printed; nothing is thrown to the caller.
                e.printStackTrace();
            }
        }
    }
}
