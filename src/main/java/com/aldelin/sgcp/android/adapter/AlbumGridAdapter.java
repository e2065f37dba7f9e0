/*
 * Shows one grid cell per image folder, each with the folder name and a thumbnail of the folder's
 * top image. getView reuses cells through AlbumViewHolder, tags each MyImageView with its image
 * path, and asks the shared ImageLoader for a bitmap at the size held in imageSize. A bitmap
 * returned at once is shown directly; otherwise a placeholder is shown and the load callback later
 * finds the cell by its path tag in the grid. imageSize starts at 0 by 0 and is overwritten
 * whenever any cell's image view reports its measured size.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.ImageBean;
import com.aldelin.sgcp.util.image.ImageLoader;
import com.aldelin.sgcp.widget.attachments.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {
    private List<ImageBean> images = new ArrayList<ImageBean>();
    protected LayoutInflater inflater;
    private GridView gridView;
    /**
     * Shared by all cells: the last measured size of any thumbnail view, passed with every load
     * request; it stays 0 by 0 until some cell has been measured.
     */
    private Point imageSize = new Point(0, 0);

    public AlbumGridAdapter(Context context, List<ImageBean> images, GridView gridView) {
        this.images = images;
        this.gridView = gridView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position,  View view, ViewGroup viewGroup) {
        ImageBean data = images.get(position);
        final String path = data.getTopImagePath();
        if (null == view) {
            AlbumViewHolder holder = new AlbumViewHolder();
            view = inflater.inflate(R.layout.grid_image_album_item, null);
            holder.image = (MyImageView) view.findViewById(R.id.group_image);
            holder.title = (TextView) view.findViewById(R.id.group_title);
            // Registered only when a cell is first inflated; recycled cells keep this listener,
            // and each measurement overwrites the one shared size.
            holder.image.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasured(int width, int height) {
                    imageSize.set(width, height);
                }
            });
            view.setTag(holder);
        } else {
            AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
            //清空图片资源，防止错位
            holder.image.setImageResource(R.drawable.image_scan_null);
        }
        AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
        holder.title.setText(data.getFolderName());
        // The tag is the key the load callback uses with findViewWithTag; re-tagging a recycled
        // view here means a late result for its old path no longer finds it.
        holder.image.setTag(path);
        Bitmap bitmap = ImageLoader.getInstance().loadBitmap(path, imageSize, new ImageLoader.LoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, String path) {
                // Looks the cell up by path when the result arrives instead of using holder.image,
                // because by then that view may have been recycled for another position.
                ImageView image = (ImageView) gridView.findViewWithTag(path);
                if (bitmap == null || image == null) {
                    return;
                }
                image.setImageBitmap(bitmap);
            }
        });
        // When loadBitmap returns a bitmap it is shown now; otherwise the placeholder stays until
        // the callback sets the image.
        if (null != bitmap) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageResource(R.drawable.image_scan_null);
        }
        return view;
    }

    public static class AlbumViewHolder {
        public MyImageView image;
        public TextView title;
    }
}
