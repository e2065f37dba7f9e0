/*
 * Shows a grid of image files by path, each cell with a thumbnail and a checkbox, and tracks which
 * positions the user has selected. Selection lives in checkedStates keyed by list position, not in
 * the views, so getView restores each recycled checkbox from it; selectPaths can seed it before
 * display and getCheckedPositions reads it back. Checking a box first runs FileUtils.isSafePath on
 * the path and undoes the check if it fails, and each change reports the new selection count to
 * the optional SelectionListener. Thumbnails come from the shared ImageLoader and are applied by
 * finding the image view tagged with the loaded path.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.util.image.ImageLoader;
import com.aldelin.sgcp.widget.attachments.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentGridAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    private List<String> paths;
    private GridView gridView;
    /**
     * Starts at 120 by 120 so requests made before any cell is measured still carry a size; the
     * measure listener then replaces it with the real view size.
     */
    private Point imageSize = new Point(120, 120);
    private SelectionListener selectionListener;
    /**
     * Only true is ever stored: an unchecked position is removed rather than set to false, so
     * size() equals the number of selected items.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    private Context context;
    public AttachmentGridAdapter(Context context, List<String> paths, GridView gridView) {
        this.paths = paths;
        this.gridView = gridView;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position,  View view, ViewGroup viewGroup) {
        final String path = paths.get(position);
        AttachmentViewHolder holder;
        if (null == view) {
            view = inflater.inflate(R.layout.attachment_item_layout, null);
            holder = new AttachmentViewHolder();
            holder.image = (MyImageView) view.findViewById(R.id.attachment_item);
            holder.checkBox = (CheckBox) view.findViewById(R.id.child_checkbox);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.image.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasured(int width, int height) {
                    imageSize.set(width, height);
                }
            });
            view.setTag(holder);
        } else {
            holder = (AttachmentViewHolder) view.getTag();
            //清空图片资源，防止错位
            holder.image.setImageResource(R.drawable.image_scan_null);
        }
        final AttachmentViewHolder viewHolder = holder;
        // Listeners are reassigned on every bind because the captured path and position change
        // when the view is recycled.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.previewImage(path, context);
            }
        });
        holder.image.setTag(path);
        // This listener is installed before the setChecked call below, so restoring a recycled box
        // to a different state fires it for the new position; the containsKey checks keep that
        // from animating or changing the map, though the count is still reported.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // An unsafe path is rejected by unchecking the box again; that nested
                    // setChecked(false) re-enters this listener with isChecked false, which finds
                    // nothing to remove and reports the unchanged count, and the return skips a
                    // second report.
                    if(!FileUtils.isSafePath(path)) {
                        ToastUtil.showToast(R.string.malformed_filename, false);
                        buttonView.setChecked(false);
                        return;
                    }
                    // The animation plays only for a newly added position, not when a restored
                    // check fires this listener.
                    if (!checkedStates.containsKey(position)) {
                        ToastUtil.playCheckAnimation(viewHolder.checkBox);
                        checkedStates.put(position, true);
                    }
                } else {
                    if (checkedStates.containsKey(position)) {
                        checkedStates.remove(position);
                    }
                }
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(checkedStates.size());
                }
            }
        });
        // Restores the box from checkedStates, since a recycled view may still show the previous
        // position's state.
        holder.checkBox.setChecked(checkedStates.containsKey(position));
        Bitmap bitmap = ImageLoader.getInstance().loadBitmap(path, imageSize, new ImageLoader.LoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, String path) {
                ImageView image = (ImageView) gridView.findViewWithTag(path);
                if ( bitmap != null && image != null) {
                    image.setImageBitmap(bitmap);
                }
            }
        });
        if (null != bitmap) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageResource(R.drawable.image_scan_null);
        }
        return view;
    }

    /**
     * Collects every key whose value is true, which is every key given how the map is filled.
     * Order follows HashMap iteration, not grid order, so callers that need ascending positions
     * must sort the result.
     */
    public List<Integer> getCheckedPositions() {
        List<Integer> positions = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
            if (entry.getValue()) {
                positions.add(entry.getKey());
            }
        }
        return positions;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Marks each position whose path appears in selectedPaths, matching by equals, so repeated
     * paths are all marked. It only adds: earlier selections stay, and neither the listener nor
     * the grid is notified here.
     */
    public void selectPaths(List<String> selectedPaths) {
        for (int index = 0; index < paths.size(); index++) {
            if (selectedPaths.contains(paths.get(index))) {
                checkedStates.put(Integer.valueOf(index), true);
            }
        }
    }

    /**
     * Receives the total number of selected positions after each checkbox change.
     */
    public interface SelectionListener {
        void onSelectionChanged(int selectionCount);
    }

    public static class AttachmentViewHolder {
        public MyImageView image;
        CheckBox checkBox;
    }
}
