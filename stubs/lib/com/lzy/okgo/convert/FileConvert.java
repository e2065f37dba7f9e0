// Stands in for OkGo's file converter (OkGo is not served by any registry); a plain stand-in:
// writes the body to a file and reports the download progress to the callback on the main
// thread.
package com.lzy.okgo.convert;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileConvert implements Converter<File> {
    private String folder;
    private String fileName;
    private AbsCallback<File> callback;

    /**
     * A null folder is the external storage's download folder; a null name is the last segment
     * of the URL's path.
     */
    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public void setCallback(AbsCallback<File> callback) {
        this.callback = callback;
    }

    @Override
    public File convertResponse(Response response) throws IOException {
        if (TextUtils.isEmpty(folder)) {
            folder = Environment.getExternalStorageDirectory() + File.separator + "download";
        }
        if (TextUtils.isEmpty(fileName)) {
            List<String> segments = response.request().url().pathSegments();
            fileName = segments.get(segments.size() - 1);
        }
        File dir = new File(folder);
        dir.mkdirs();
        File file = new File(dir, fileName);

        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        final Progress progress = new Progress(body.contentLength());
        InputStream in = body.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                progress.add(len);
                report(progress);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    private void report(Progress progress) {
        if (callback == null) {
            return;
        }
        final Progress snapshot = new Progress(progress.totalSize);
        snapshot.currentSize = progress.currentSize;
        snapshot.fraction = progress.fraction;
        snapshot.speed = progress.speed;
        OkGo.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.downloadProgress(snapshot);
            }
        });
    }
}
