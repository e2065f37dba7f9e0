/*
 * Assigns incoming video render views to nine fixed RelativeLayout slots from the activity and
 * arranges them as one full-size view plus a row of small ones. The first stream added when no
 * slot is active becomes the local user and goes into the big container. Later streams take the
 * lowest free slot and go into the small container. removeStream returns a slot to the free list
 * in index order and promotes another active slot when the big one leaves, while a click on a
 * small view swaps it with the big one through switchToBig. init must run before any stream call,
 * since it builds the slots and looks up the containers.
 */
package com.aldelin.voip;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelin.appcloud.sdk.voip.R;
import com.aldelin.appcloud.voip.sdk.VoipManager;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoView;
import com.aldelin.message.CallMessageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallVideoManager {

    /**
     * init casts this to Activity and updateControls casts it to CallActivity, so it must be both.
     */
    private Context context;

    /**
     * Set by setRoomId and read by the kick icons only when they are clicked, so it can be set
     * after the icons exist.
     */
    private String roomId;

    /**
     * 本人的RoomId
     */
    private String localUserId;

    /**
     * 是否有自己的视频渲染窗口
     */
    private boolean hasSelfSlot;

    /**
     * 空闲的渲染窗口
     */
    private List<VideoSlot> freeSlots = new ArrayList<>();

    /**
     * 已分配渲染窗口的用户RoomID
     */
    private ConcurrentHashMap<String, VideoSlot> activeSlots = new ConcurrentHashMap<>();

    /**
     * 显示的小图Slots列表
     */
    private ArrayList<VideoSlot> smallSlots = new ArrayList<>();

    /**
     * Holds the small slots' containers in the same order as smallSlots; switchToBig relies on
     * that to reinsert at a matching index.
     */
    private LinearLayout callContainer;

    /**
     * Receives the big slot through showVideo, sized by the screen dimensions; setBigVisible
     * toggles its visibility.
     */
    private ContainerLayout bigContainer;

    /**
     * 显示的大图Slot
     */
    private VideoSlot bigSlot;

    /**
     * Read once in init by updateScreenSize, so a later rotation is not reflected here or in the
     * small slot size.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * One shared size object used for every small slot added to callContainer.
     */
    LinearLayout.LayoutParams childLayoutParams;

    /**
     * Containers for slot indexes 0 to 8, bound by view id in init and wrapped into VideoSlots by
     * initSlots.
     */
    private RelativeLayout remoteLayout1, remoteLayout2, remoteLayout3;

    private RelativeLayout remoteLayout4, remoteLayout5, remoteLayout6;

    private RelativeLayout remoteLayout7, remoteLayout8, remoteLayout9;

    public void init(Context context, boolean hasSelf) {
        this.context = context;

        updateScreenSize();
        int shortSide = screenHeight < screenWidth ? screenHeight: screenWidth;
        // Width is a quarter and height a third of the shorter side; e.g. a 1080 x 1920 screen
        // gives shortSide 1080, so each small slot is 270 wide and 360 high.
        childLayoutParams = new LinearLayout.LayoutParams(shortSide / 4, shortSide / 3);

        Activity activity = (Activity) context;
        callContainer = (LinearLayout) activity.findViewById(R.id.call_reder_container);
        bigContainer = (ContainerLayout) activity.findViewById(R.id.call_render_big_container);

        // 是否在会议室内显示自己的视频窗口
        hasSelfSlot = hasSelf;

        remoteLayout1 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout);
        remoteLayout2 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout2);
        remoteLayout3 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout3);
        remoteLayout4 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout4);
        remoteLayout5 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout5);
        remoteLayout6 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout6);
        remoteLayout7 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout7);
        remoteLayout8 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout8);
        remoteLayout9 = (RelativeLayout) activity.findViewById(R.id.remote_video_layout9);

        // Slots are built only after the nine layouts have been looked up, because each VideoSlot
        // keeps its container reference.
        initSlots();

        // Both containers start empty; slot containers are added back one at a time as streams
        // arrive.
        callContainer.removeAllViews();
        bigContainer.removeAllViews();
        // With no active slots yet, the waiting tip shows only when hasSelf is true.
        updateControls();
    }

    /**
     * 获取屏幕的长宽
     */
    private void updateScreenSize(){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
    }

    public static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating to round to nearest; e.g. 15 dp at density 2.75 is 41.25 +
        // 0.5 = 41.75, giving 41.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Pairs one fixed layout container with the render view currently assigned to it; index fixes
     * the slot's place in the freeSlots order.
     */
    class VideoSlot {

        RelativeLayout container;

        /**
         * Null until addStream assigns a view; replaced when the same user's stream is added
         * again.
         */
        VoipVideoView renderView;

        /**
         * 背景色id
         */
        int backgroundColorRes;

        /**
         * 占位图
         */
        private ImageView placeholderView;

        /**
         * Only the kick icon added by showPlaceholder is kept here for hidePlaceholder to remove;
         * the icon added by render is not stored.
         */
        private TextView placeholderKickView;

        /**
         * Position 0 to 8; removeStream compares it to keep freeSlots sorted.
         */
        int index;

        VideoSlot(RelativeLayout container, int index, int bgRes) {
            this.container = container;
            this.index = index;
            backgroundColorRes = bgRes;
        }

        /**
         * The ImageView is built once and reused; hidePlaceholder runs first so repeated calls
         * move it to the top instead of adding it twice.
         */
        public void showPlaceholder(final String kickUserRoomId) {
            if(placeholderView == null) {
                placeholderView = new ImageView(context);
                placeholderView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                placeholderView.setBackgroundColor(context.getResources().getColor(backgroundColorRes));
                placeholderView.setImageResource(R.drawable.phone_360x_white);
                placeholderView.setPadding(dpToPx(context,15),dpToPx(context,15),dpToPx(context,15),dpToPx(context,15));
            }
            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            hidePlaceholder();
            container.addView(placeholderView, mLayoutParams);

            // The kick icon appears only for the room creator and only on slots whose user differs
            // from localUserId.
            if (VoipManager.getInstance().isRoomCreator() &&
                    !TextUtils.equals(kickUserRoomId, localUserId)) {
                //不是本人显示踢人图标
                TextView kickView = new TextView(context);
                kickView.setBackgroundResource(R.drawable.icon_kick_user);
                RelativeLayout.LayoutParams kickIconParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                kickIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                kickIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                kickIconParams.rightMargin = 0;
                kickIconParams.topMargin = 0;
                kickView.setLayoutParams(kickIconParams);
                container.addView(kickView);
                placeholderKickView = kickView;
                kickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click sends a kick message for this slot's user in roomId, with the
                        // namespace and send URL taken from the VoIP config at click time.
                        CallMessageSender.sendKickResponse(VoipManager.getInstance().getVoipConfig().getClientNameSpace(),roomId,kickUserRoomId,
                                VoipManager.getInstance().getVoipConfig().getSendUrl());

                    }
                });
            }
        }

        public void hidePlaceholder() {
            // Can run before anything was shown, since removing a view that is not a child leaves
            // the container unchanged.
            container.removeView(placeholderView);
            container.removeView(placeholderKickView);
        }

        /**
         * Last time passed to render, reused by refresh; starting at 1 means a refresh before any
         * render hides the placeholder.
         */
        private long frameTime = 1;

        /**
         * An empty container means the render view was just assigned or cleared, so it and the
         * kick icon are added only then; later calls only toggle the placeholder.
         */
        public void render(long frame,final String kickUserRoomId) {
            frameTime = frame;
            if(container.getChildCount() == 0){
                container.addView(renderView);
                // 本人取消踢人功能
                if (VoipManager.getInstance().isRoomCreator() &&
                        !TextUtils.equals(kickUserRoomId, localUserId)) {
                    TextView kickView = new TextView(context);
                    kickView.setBackgroundResource(R.drawable.icon_kick_user);
                    RelativeLayout.LayoutParams kickIconParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    kickIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    kickIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    kickIconParams.rightMargin = 0;
                    kickIconParams.topMargin = 0;
                    kickView.setLayoutParams(kickIconParams);
                    container.addView(kickView);
                    kickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallMessageSender.sendKickResponse(VoipManager.getInstance().getVoipConfig().getClientNameSpace(),roomId,kickUserRoomId,
                                    VoipManager.getInstance().getVoipConfig().getSendUrl());

                        }
                    });
                }
            }
            // A time of 0 puts the placeholder over the video and any other value removes it; e.g.
            // updateStreamTime(id, 0) shows it and a later nonzero time hides it.
            if (frame == 0) {
                showPlaceholder(kickUserRoomId);
            } else {
                hidePlaceholder();
            }
        }

        public void refresh(String kickUserRoomId) {
            // Used after clearContainer, so the empty container makes render add the new render
            // view again with the last known time.
            render(frameTime,kickUserRoomId);
        }

        /**
         * Removes the render view, placeholder and kick icons together, so the next render sees an
         * empty container and rebuilds them.
         */
        public void clearContainer() {
            if (container != null) {
                container.requestLayout();
                container.removeAllViews();
            }
        }
    }

    /**
     * Puts every small render view back on the media-overlay layer so it draws above the big view,
     * then re-evaluates the waiting tip.
     */
    public void refreshLayout() {

        for (int i = 0; i < smallSlots.size(); i++) {
            VideoSlot slot = smallSlots.get(i);
            slot.renderView.setZOrderMediaOverlay(true);
            slot.renderView.requestLayout();
        }
        updateControls();
    }

    /**
     * Swaps the clicked slot with the big one; e.g. clicking the slot at smallSlots position 2
     * moves the old big slot to position 2 in both smallSlots and callContainer.
     */
    private void switchToBig(VideoSlot slot) {
        // A click on the big view itself changes nothing.
        if (slot == bigSlot) {
            return;
        }

        int index = smallSlots.indexOf(slot);
        VideoSlot originBigSlot = bigSlot;
        // Replacing at the same index keeps smallSlots aligned with the child order of
        // callContainer.
        smallSlots.set(index, bigSlot);

        bigSlot = slot;
        // Both containers leave their parents before being added elsewhere, because an Android
        // view can have only one parent.
        callContainer.removeView(bigSlot.container);
        bigContainer.removeView(originBigSlot.container);

        bigContainer.showVideo(bigSlot, screenWidth, screenHeight);
        // The big view goes under the media-overlay layer and the demoted one above it, so small
        // views stay visible over the full-size video.
        bigSlot.renderView.setZOrderMediaOverlay(false);

        callContainer.addView(originBigSlot.container, index, childLayoutParams);
        originBigSlot.renderView.setZOrderMediaOverlay(true);
    }

    private void initSlots() {
        // Slots are added in index order 0 to 8, so freeSlots starts sorted and get(0) yields the
        // lowest free index.
        freeSlots.add(new VideoSlot(remoteLayout1, 0, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout2, 1, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout3, 2, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout4, 3, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout5, 4, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout6, 5, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout7, 6, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout8, 7, R.color.voip_black));
        freeSlots.add(new VideoSlot(remoteLayout9, 8, R.color.voip_black));
    }

    /**
     * Bound to one slot, so a click on that slot's render view promotes it through switchToBig.
     */
    private class SlotClickListener implements View.OnClickListener {
        private VideoSlot slot;

        public SlotClickListener(VideoSlot slot) {
            super();
            this.slot = slot;
        }

        @Override
        public void onClick(View view) {
            switchToBig(slot);
        }
    };

    /**
     * Handles three cases: the first stream while no slot is active, a new user while a slot is
     * free, and a known user arriving with a new render view. A new user arriving while all nine
     * slots are taken is ignored.
     */
    public void addStream(final String userId, VoipVideoView renderView, long time) {
        // With no active slots the stream is taken as the local user's: it sets localUserId and
        // takes the big container instead of a small slot.
        if (activeSlots.size() == 0) {
            // slots的长度为0时，将本地视频渲染放到bigContainer
            VideoSlot slot = freeSlots.get(0);
            slot.renderView = renderView;
            // 设置成自己的
            this.localUserId = userId;
            // Runs after localUserId is set, so no kick icon is added to the local user's slot.
            slot.render(time, userId);
            slot.renderView.setOnClickListener(new SlotClickListener(slot));
            activeSlots.put(userId, slot);

            // Removing index 0 after get(0) hands out the lowest free slot index.
            freeSlots.remove(0);

            // The big view stays below the media-overlay layer so small views draw over it.
            slot.renderView.setZOrderMediaOverlay(false);

            bigSlot = slot;
            bigContainer.showVideo(slot, screenWidth, screenHeight);
            updateControls();
        } else if (freeSlots.size() != 0 && activeSlots != null && !activeSlots.containsKey(userId)) {
            // 否则，将其他人放进去
            VideoSlot acquiredSlot = freeSlots.get(0);
            acquiredSlot.renderView = renderView;
            acquiredSlot.render(time,userId);
            acquiredSlot.renderView.setOnClickListener(new SlotClickListener(acquiredSlot));
            activeSlots.put(userId, acquiredSlot);
            // The slot goes to the end of both smallSlots and callContainer, which keeps their
            // orders equal.
            smallSlots.add(acquiredSlot);

            freeSlots.remove(0);

            acquiredSlot.renderView.setZOrderMediaOverlay(true);
            callContainer.addView(acquiredSlot.container, childLayoutParams);
            updateControls();
        } else if (activeSlots != null && activeSlots.containsKey(userId)) {
            //说明是重新打开摄像头
            VideoSlot refreshSlot = activeSlots.get(userId);
            // The slot keeps its place and container; only its children are rebuilt around the new
            // render view with the last known time.
            refreshSlot.clearContainer();
            refreshSlot.renderView = renderView;
            refreshSlot.refresh(userId);
            refreshSlot.renderView.setOnClickListener(new SlotClickListener(refreshSlot));

            // Z-order follows the slot's role: under the overlay layer when it is the big slot,
            // above it otherwise.
            refreshSlot.renderView.setZOrderMediaOverlay(refreshSlot != bigSlot);
        }

    }

    /**
     * Does nothing for an id that has no active slot.
     */
    public void removeStream(String userId) {
        if (activeSlots.containsKey(userId)) {
            activeSlots.get(userId).clearContainer();
            VideoSlot removedSlot = activeSlots.remove(userId);

            // 将对象放回freeSlots，插在第一个index比它大的Slot之前，没有则放在最后面
            int i = 0;
            // E.g. free indexes 1 and 4 with slot 3 removed: the loop stops at i = 1 because 3 <
            // 4, so the list becomes 1, 3, 4.
            for (i = 0; i < freeSlots.size(); i++) {
                VideoSlot slot = freeSlots.get(i);
                if (removedSlot.index < slot.index) {
                    break;
                }
            }
            if (i >= freeSlots.size()) {
                i = freeSlots.size();
            }
            freeSlots.add(i, removedSlot);

            // When the big slot leaves, the first entry in ConcurrentHashMap iteration order is
            // promoted, which need not be the earliest joiner.
            if (bigSlot == removedSlot) {
                if (activeSlots.size() != 0){
                    // 从activeSlots中取出第一个放进大的窗口中
                    for (Map.Entry<String, VideoSlot> vs : activeSlots.entrySet()){
                        VideoSlot slot = vs.getValue();
                        callContainer.removeView(slot.container);
                        bigContainer.showVideo(slot, screenWidth, screenHeight);
                        bigSlot = slot;
                        smallSlots.remove(slot);
                        break;
                    }
                }
                bigContainer.removeView(removedSlot.container);
            } else {
                callContainer.removeView(removedSlot.container);
                smallSlots.remove(removedSlot);
            }

            // After every removal the big view is put under the overlay layer, and refreshLayout
            // then raises all small views above it.
            bigSlot.renderView.setZOrderMediaOverlay(false);
            refreshLayout();
        }
    }

    /**
     * Passes a new time for a known user to render, which shows or hides the placeholder; unknown
     * ids are ignored.
     */
    public void updateStreamTime(String userId, long time) {
        if (activeSlots.containsKey(userId)) {
            VideoSlot slot = activeSlots.get(userId);
            slot.render(time,userId);
        }
    }

    private void updateControls() {

        // The tip is visible when the active count is 0 with hasSelfSlot true or 1 with it false;
        // e.g. two streams with hasSelfSlot false hide it.
        int usersCnt = hasSelfSlot ? 0 : 1;
        if (activeSlots.size() == usersCnt) {
            ((CallActivity) context).setWaitingTipsVisible(true);
        } else {
            ((CallActivity) context).setWaitingTipsVisible(false);
        }
    }

    public void setBigVisible(boolean visible) {
        // Returns early when the container is already in the requested state.
        if (visible == (bigContainer.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (visible) {
            bigContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the container's space in the layout.
            bigContainer.setVisibility(View.INVISIBLE);
        }
    }

    public boolean hasRemoteParticipants() {
        // True when the active count exceeds 0 with hasSelfSlot or exceeds 1 without; e.g.
        // hasSelfSlot false and two streams gives 2 > 1.
        int c = hasSelfSlot ? 1 : 0;
        return activeSlots.size() > (1 - c);
    }

    public void setRoomId(String roomId){
        this.roomId = roomId;
    }

}
