/*
 * Queries the device's external image store for JPEG and PNG files, newest first, and groups their
 * paths by the name of the folder that holds them. Each group is then turned into an ImageBean
 * that names the folder and its first image. Results pile up in the public folderImages and
 * folders fields across calls.
 */
package com.aldelin.sgcp.util.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.aldelin.sgcp.bean.ImageBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ImageScanner {
    
    private Context context;
    public HashMap<String, List<String>> folderImages = new HashMap<String, List<String>>();
    public List<ImageBean> folders = new ArrayList<ImageBean>();
    
    public ImageScanner(Context context) {
        this.context = context;
    }
    
    public Map<String, List<String>> scanFolders() {
        Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? or mime_type=?", new String[]{"image/jpeg", "image/png"}, "datetaken desc");
        
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // Empty paths are skipped. Folders are grouped by name only, so folders with the same
            // name in different places share one list.
            if (path == null || path.equals("")) continue;
            File imgFile = new File(path);
            File imgParentFile = imgFile.getParentFile();
            
            String folderName = imgParentFile.getName();
            if (!folderImages.containsKey(folderName)) {
                List<String> imgPaths = new ArrayList<String>();
                imgPaths.add(path);
                folderImages.put(folderName, imgPaths);
            } else  {
                List<String> imgPaths = folderImages.get(folderName);
                imgPaths.add(path);
            }
        }
        cursor.close();
        
        return folderImages;
    }
    
    /**
     * Returns null for an empty map. scanFolders adds paths in datetaken-descending order, so
     * images.get(0) is the newest image in each folder; beans are added to folders rather than
     * replacing earlier ones.
     */
    public List<ImageBean> createFolderBeans(Map<String, List<String>> folderImages) {
        if (folderImages.size() == 0) return null;
        
        Iterator<Entry<String, List<String>>> iter = folderImages.entrySet().iterator();
        while (iter.hasNext()) {
            ImageBean folder = new ImageBean();
            Entry<String, List<String>> entry = iter.next();
            String folderName = entry.getKey();
            List<String> images = entry.getValue();
            folder.setFolderName(folderName);
            folder.setTopImagePath(images.get(0));
            folders.add(folder);
        }
        
        return folders;
    }

}
