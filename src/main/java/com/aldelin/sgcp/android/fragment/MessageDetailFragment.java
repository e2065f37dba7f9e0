/*
 * Shows one platform message picked from a list passed in the fragment arguments, fetching its
 * full details over HTTP by id and filling the views through a Handler. onCreate reads the list,
 * the start index and listType; listType true switches the detail and delete requests to the
 * outgoing-message actions and shows receiver names in place of the sender. The up and down
 * action-bar icons call loadMessage with the neighbouring index, and currentPosition moves only
 * when that load returns a parsed message. Delete removes the entry from the shared list, then
 * loads a neighbour or pops the back stack when none is left. Reply and forward open
 * SendMessageEditFragment with the last loaded message.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessage;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessagesAttachFile;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bottom bar of the detail layout; its height is used to lift the reply popup above it.
     */
    private LinearLayout bottomLayout;
    /**
     * Created in onCreate. A load result is posted through the handler of the instance that made
     * the request.
     */
    private Handler handler;
    /**
     * Replaced on every showPopupMenu call and read again by menuClickListener to dismiss the menu
     * after reply or forward.
     */
    private PopupWindow popupWindow;
    private View rootView;
    private TextView senderView, orgView, typeView, timeView, titleView, timeLabelView;
    private ImageView starIcon, replyIcon, deleteIcon, moreIcon;
    private InputViewWithMP3Recorder contentView;
    private AttachmentView attachmentView;
    /**
     * Index into messages of the message on screen; -1 means none, and loadMessage ignores
     * negative indexes.
     */
    private int currentPosition = -1;
    /**
     * List shared with the caller through the arguments; deleteMessage removes entries from it in
     * place, so indexes shift after each delete.
     */
    private List<PlatformMessage> messages;
    private boolean listType;
    /**
     * Last message parsed from a detail response; it stays null until a load succeeds and is what
     * reply and forward hand on.
     */
    private PlatformMessage message;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an AppCompatActivity; a different activity throws
        // ClassCastException here.
        appCompatActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            // Unchecked cast: the caller must have stored a List of PlatformMessage under this
            // key.
            messages = (List<PlatformMessage>) data.getSerializable("platformMessages");
            // getInt returns 0 when the key is missing, so without an explicit index the first
            // message is loaded.
            currentPosition = data.getInt("currentPosition");
            // listType is read only when there is a valid index; with -1 it keeps its default of
            // false.
            if (currentPosition > -1) {
                listType = data.getBoolean("listType");
            }
        }

        // Fills the views once a message has been loaded
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 0 fills the views, and loadMessage sends only that code after a
                // successful parse.
                if (msg.what == 0) {
                    titleView.setText(message.getTitle());
                    if (message.getSender() != null) {
                        senderView.setText(message.getSender().getName());
                        if(message.getSender().getOrganization() != null){
                            orgView.setText(message.getSender().getOrganization().getOrgName());
                        } else {
                            orgView.setText("");
                        }
                    } else {
                        senderView.setText("");
                        orgView.setText("");
                    }
                    // For outgoing messages the sender line shows the receiver names, overwriting
                    // the sender set just above.
                    if (listType) {
                        senderView.setText(message.getReceiverNames());
                    }
                    // Maps receiver type "role", "org" or "user" to a display label; any other
                    // value, including null, leaves the label empty.
                    String type ="";
                    if ("role".equals(message.getReceiverType())) {
                        type = "岗位";
                    } else if("org".equals(message.getReceiverType())){
                        type = "部门";
                    }else if("user".equals(message.getReceiverType())){
                        type = "个人";
                    }
                    typeView.setText(type);
                    if (message.getSendDate() != null) {
                        timeView.setText(message.getSendDate());
                    } else {
                        timeView.setText("");
                    }
                    contentView.setText(message.getContent());
                    List<AttachFile> attachFiles = null;
                    // Converts each PlatformMessagesAttachFile to an AttachFile carrying only its
                    // URL and file name, the form both attachment views take.
                    if (message.getPmAttachFiles() != null && message.getPmAttachFiles().size() > 0) {
                        attachFiles = new ArrayList<AttachFile>();
                        for (PlatformMessagesAttachFile pmFile : message.getPmAttachFiles()) {
                            AttachFile attachFile = new AttachFile();
                            attachFile.setFileActualUrl(pmFile.getFileActualUrl());
                            attachFile.setFileName(pmFile.getFileName());
                            attachFiles.add(attachFile);
                        }
                        // Cleared before adding so that stepping to another message does not keep
                        // the previous message's attachments.
                        attachmentView.clearAll();
                        attachmentView.addAttachFiles(attachFiles);
                        contentView.loadAttachFiles(attachFiles);
                    } else {
                        // A message without attachments also clears the recorders in the content
                        // view left from the message shown before.
                        attachmentView.clearAll();
                        contentView.clearRecorders();
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request is made before initViews, but the result reaches the views through
        // handler.sendEmptyMessage, which queues the message, so the views below are assigned
        // before handleMessage touches them.
        loadMessage(currentPosition);
        initViews(inflater);
        // Reuses the shared action-bar layout: its add and search slots become the previous and
        // next arrows, and the logo acts as back.
        View actionBar = inflateActionBarView(R.layout.activity_moodlog_actionbar);
        TextView title = (TextView) actionBar.findViewById(R.id.moodlog_title);
        title.setVisibility(View.VISIBLE);
        ImageView addIcon = (ImageView) actionBar.findViewById(R.id.moodlog_addId);
        addIcon.setImageResource(R.drawable.icon_up);
        addIcon.setOnClickListener(menuClickListener);
        addIcon.setVisibility(View.VISIBLE);
        ImageView searchIcon = (ImageView) actionBar.findViewById(R.id.moodlog_searchId);
        searchIcon.setImageResource(R.drawable.icon_down);
        searchIcon.setOnClickListener(menuClickListener);
        searchIcon.setVisibility(View.VISIBLE);
        Spinner spinnerView = (Spinner) actionBar.findViewById(R.id.moodlog_spinner);
        // The spinner in the shared layout has no use on this screen.
        spinnerView.setVisibility(View.GONE);
        ImageView logo = (ImageView) actionBar.findViewById(R.id.moodlog_icon);
        logo.setImageResource(R.drawable.org_normal);
        logo.setOnClickListener(menuClickListener);

        return rootView;
    }

    private void initViews(LayoutInflater inflater) {
        // Inflated without a parent, so any layout params on the root of the layout file are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_receive_message_detail, null);
        starIcon = (ImageView) rootView.findViewById(R.id.img_star);
        replyIcon = (ImageView) rootView.findViewById(R.id.img_reply);
        deleteIcon = (ImageView) rootView.findViewById(R.id.img_delete);
        moreIcon = (ImageView) rootView.findViewById(R.id.img_more);
        senderView = (TextView) rootView.findViewById(R.id.tv_sender);
        orgView = (TextView) rootView.findViewById(R.id.tv_org);
        typeView = (TextView) rootView.findViewById(R.id.tv_type);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        timeLabelView = (TextView) rootView.findViewById(R.id.txt_time);
        contentView = (InputViewWithMP3Recorder) rootView.findViewById(R.id.tv_detail);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        attachmentView = (AttachmentView) rootView.findViewById(R.id.attachment_view);
        // The time label reads as receive time for incoming messages and send time for outgoing
        // ones.
        if (!listType) {
            timeLabelView.setText("接收时间:");
        } else {
            timeLabelView.setText("发送时间:");
        }
        // Only the outgoing case changes this caption, to a recipient label, matching the receiver
        // names set in handleMessage.
        TextView sender = (TextView) rootView.findViewById(R.id.detailmsg_sender);
        if (listType) {
            sender.setText("收件人:");
        }


        bottomLayout = (LinearLayout) rootView.findViewById(R.id.layout_bottom);
        starIcon.setOnClickListener(this);
        replyIcon.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
    }

    private void loadMessage(final int position) {
        // Guards the -1 start state; an index past the end of messages is not checked here, so
        // callers keep it in range.
        if (position < 0) {
            return;
        }
        HashMap params = new HashMap<>();
        // Sends the list entry's id as the only parameter; the full message, including content and
        // attachments, comes back in the response.
        params.put("platformMessage.id", "" + messages.get(position).getId());
        HttpSender sender;
        HttpClientManager manager = HttpClientManager.init(getActivity());
        // The action URL comes from string resources, outgoing or incoming detail depending on
        // listType.
        manager.sendRequestWithProgress(sender = new HttpSender(getActivity(),
                HttpClientManager.getInstance().getHttpClient(), getActivity()
                .getString(listType ? R.string.action_outmsg_detail : R.string.action_inmsg_detail), ParamEncoder
                .encode(params), null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... reqtype) {
                // Dates in the response are parsed with the yyyy-MM-dd pattern.
                Gson g = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

                try {
                    message = g.fromJson(result, PlatformMessage.class);
                    // currentPosition is updated only here, so a null parse or an exception keeps
                    // the index and the views on the previous message.
                    if (null != message) {
                        currentPosition = position;
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    // A response that fails to parse is logged and otherwise ignored.
                    e.printStackTrace();
                }
            }

            @Override
            public void recordError(String message, int... reqtype) {
                // Request errors are only shown as a toast; the index and the views stay as they
                // were.
                ToastUtil.show(message, false);
            }
        }, new int[]{0}));

    }

    @Override
    public void onClick(View v) {
        // Star and more are registered with this listener but have no case, so their clicks fall
        // through the switch.
        switch (v.getId()) {
            case R.id.img_reply:
                showPopupMenu();
                break;
            case R.id.img_delete:
                // Deleting needs a confirmation; the negative button only closes the dialog.
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setMessage("确定删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteMessage();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create();
                dlg.show();
                break;
        }
    }

    private void showPopupMenu() {
        LayoutInflater inflater =
                LayoutInflater.from(getActivity());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.msg_reply_popuwindow, null);
        TextView msg_reply = (TextView) layout.findViewById(R.id.msg_reply);
        TextView msg_forward = (TextView) layout.findViewById(R.id.msg_forward);

        // Width is a third of the first value from ToastUtil.getScreenSize, e.g. 360 for 1080;
        // height wraps the two entries.
        popupWindow = new PopupWindow(layout, ToastUtil.getScreenSize()[0] / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set together with outside-touchable so a touch outside the
        // popup can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        // A sendType of 1 hides the reply entry; a null message or null sendType leaves it shown.
        if(message != null &&message.getSendType() != null){
            if(message.getSendType().intValue() == 1){
                msg_reply.setVisibility(View.GONE);
            }
        }
        popupWindow.setFocusable(true);
        int[] pos = new int[2];
        replyIcon.getLocationOnScreen(pos);
        // Measuring with unspecified specs gives the popup's height before it is shown, which the
        // offset below needs.
        layout.measure(0, 0);
        // Show the menu above the bottom bar
        popupWindow.showAsDropDown(replyIcon, 0, -(layout.getMeasuredHeight() + bottomLayout.getHeight()));
        // Both entries go to menuClickListener, which starts the reply or forward fragment.
        msg_reply.setOnClickListener(menuClickListener);
        msg_forward.setOnClickListener(menuClickListener);
        // Outgoing messages cannot be replied to; INVISIBLE keeps the entry's space, unlike the
        // GONE used above.
        if (listType) {
            msg_reply.setVisibility(View.INVISIBLE);
        }

    }

    private void deleteMessage() {
        HashMap params = new HashMap<>();
        // The parameter name differs by box, deleteIds for outgoing and ids for incoming, and
        // carries the id of the message on screen.
        params.put(listType ? "deleteIds" : "ids", "" + messages.get(currentPosition).getId());
        HttpSender sender;
        HttpClientManager manager = HttpClientManager.init(getActivity());
        manager.sendRequestWithProgress(sender = new HttpSender(getActivity(),
                HttpClientManager.getInstance().getHttpClient(), getActivity()
                .getString(listType ? R.string.action_outmsg_delete : R.string.action_inmsg_delete), ParamEncoder
                .encode(params), null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... reqtype) {
                // Only the exact body "true" counts as success; any other response leaves the list
                // and views unchanged.
                if (result.equals("true")) {
                    attachmentView.clearAll();
                    // Removes by index from the shared list, so later entries move down one place.
                    messages.remove(currentPosition);
                    // With the last message deleted there is nothing to show, so the screen
                    // returns to the previous back-stack entry.
                    if (messages.size() <= 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return;
                    }
                    // Keeps the index in range after removal: deleting index 2 of 3 leaves size 2,
                    // so the index drops to 1; deleting index 0 of 3 keeps 0, which now holds the
                    // former second message.
                    if (currentPosition == messages.size()) {
                        currentPosition--;
                    }
                    // Loads the message now at the index; currentPosition is set again once it
                    // arrives.
                    loadMessage(currentPosition);
                }

            }

            @Override
            public void recordError(String message, int... reqtype) {
                ToastUtil.show(message, false);
            }
        }, new int[]{0}));

    }

    /**
     * Serves the popup's reply and forward entries and the action-bar back, previous and next
     * icons.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            SendMessageEditFragment sendMessageFrg = new SendMessageEditFragment();
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                case R.id.msg_forward:
                    // popupWindow is non-null here, since these two entries exist only in a popup
                    // that showPopupMenu created.
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    // Reply and forward differ only in the Action passed; both pass the loaded
                    // message, which is still null if no load has succeeded.
                    bundle.putSerializable("action", Action.Forward);
                    bundle.putSerializable("platformMessage", message);
                    sendMessageFrg.setArguments(bundle);
                    transaction.replace(R.id.content_frame, sendMessageFrg);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case R.id.msg_reply:
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    bundle.putSerializable("action", Action.Reply);
                    bundle.putSerializable("platformMessage", message);
                    sendMessageFrg.setArguments(bundle);
                    transaction.replace(R.id.content_frame, sendMessageFrg);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                // Logo acts as back: pops this fragment off the back stack.
                case R.id.moodlog_icon:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                // The up arrow steps to the previous message; index 0 only shows a toast.
                case R.id.moodlog_addId:
                    if (currentPosition == 0) {
                        ToastUtil.show("当前已经是第一封了!", false);
                        return;
                    }
                    // The index changes only after the new message has loaded, so a failed load
                    // leaves currentPosition on the shown message.
                    loadMessage(currentPosition - 1);
                    break;
                // The down arrow steps to the next message; the last index only shows a toast.
                case R.id.moodlog_searchId:
                    if (currentPosition == messages.size() - 1) {
                        ToastUtil.show("当前已经是最后一封了!", false);
                        return;
                    }
                    loadMessage(currentPosition + 1);
                    break;
            }
        }
    };
}
