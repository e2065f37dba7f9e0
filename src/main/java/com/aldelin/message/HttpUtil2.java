/*
 * Sends message-center payloads as JSON over HttpURLConnection. Both send methods turn their
 * object into JSON with Gson and hand the string to postString, which calls postJson with line
 * mode on. postJson writes the UTF-8 body, checks the status, and parses the reply read by
 * readStream into a Result with fastjson. Any non-200 status or exception becomes null, so callers
 * cannot tell the two apart.
 */
package com.aldelin.message;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.Result;
import com.aldelin.messagecenter.api.data.CallVideoData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil2 {

    /**
     * 以 JSON 形式发送消息
     */
    public static Result sendMessage(String url, MessageInfo info)  {
        final Gson gson = new Gson();
        String key = gson.toJson(info);
        return postString(url, key);
    }

    /**
     *
     * @param url 发送数据的 url
     * @param data 需要发送的数据
     * @return 回复的数据
     */
    public static Result sendVideoData(String url, CallVideoData data){
        final Gson gson = new Gson();
        String key = gson.toJson(data);
        return postString(url, key);
    }


    public static Result postString(String url, String data) {
        return postJson(url,data,true);
    }

    public static Result postJson(String urlString, String data, boolean wrapLine) {
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        try {
            URL url = new URL(urlString);
            // 创建URL Connection
            urlConnection = (HttpURLConnection) url
                    .openConnection();

            // 主要该HttpURLConnection 使用POST方式请求数据
            urlConnection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept",
                    "application/json");
            urlConnection.setRequestMethod("POST");
            // Needed before getOutputStream() so the connection will send a request body.
            urlConnection.setDoOutput(true);

            // 定义DataOutputStream对象
            DataOutputStream out = new DataOutputStream(
                    urlConnection.getOutputStream());
            Gson gson = new Gson();
            String args = data;
            // 以UTF-8格式进行编码
            out.write(args.getBytes("UTF-8"));

            out.flush();
            // 关闭DataOutputStream对象
            out.close();

            // Reading the code sends the request and waits for the reply; a non-200 code returns
            // null, and finally still disconnects.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return null;


            in = new BufferedInputStream(urlConnection.getInputStream());


            return JSONObject.parseObject(readStream(in, wrapLine), Result.class);


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return, so the stream and connection
            // are released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }


    }

    public static String readStream(InputStream inputStream, boolean wrapLine) {
        try {
            if(wrapLine){
                // Line mode decodes with the platform default charset, since none is given, and
                // ends every line with \n, so a reply of a\r\nb becomes a\nb\n.
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream));
                String nextLine;
                while ((nextLine = reader.readLine()) != null) {
                    builder.append(nextLine + "\n");
                }
                return builder.toString();
            }else{
                // Raw mode makes one read of as many bytes as available() reports at that moment.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                return  new String(buffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here whatever happens, and an IOException leads to the
                // empty string returned below.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
