/*
 * Runs the meeting chat screen. bindActivity loads up to 200 stored messages from MeetingManager
 * and preselects the attendee passed in the launch intent. New ChatMessage events then come in on
 * the main thread through EventBus and are added to the list the adapter shows. sendChatMessage
 * works out the destination id and recipient list from the selected contacts and sends through
 * ConfManager. Conference callbacks post codes to ChatHandler, which reacts to a user leaving and
 * to destination-message results.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.Contact;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.ContactView;
import com.wh2007.meeting.fileshare.view.ContactPresenter;
import com.wh2007.meeting.ui.adapters.ChatMessageAdapter;
import com.wh2007.open.handler.BaseHandler;

import java.util.ArrayList;
import java.util.List;

import app.config.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatPresenter extends MeetingBasePresenter<ContactView> implements ContactPresenter,
        View.OnLongClickListener {
    private ChatMessageAdapter chatAdapter = null;
    /**
     * The same list object is handed to ChatMessageAdapter, so adding to it and then notifying is
     * enough to show a new message.
     */
    private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
    /**
     * Set in bindActivity. While it is null, sent messages are not stored.
     */
    private MeetingManager chatManager;
    private ArrayList<Contact> selectedTargets = new ArrayList<Contact>();
    /**
     * Passed both to the ChatMessage that is built and to the queryFull send call.
     */
    private boolean isPrivate = false;
    private long destId = 0;
    private ChatHandler chatHandler = new ChatHandler(this);

    /**
     * Read from the "attendee_info" extra, which AttendeeListPresenter writes when an attendee row
     * is tapped. attendeeId stays 0 when the extra is absent.
     */
    private UserInfo attendeeInfo;
    private long attendeeId;

    @Override
    public void onVideoIndexResult(short resultCode, long opID, byte index) {
        super.onVideoIndexResult(resultCode, opID, index);
        Bundle data = chatHandler.obtainBundle();
        data.putShort("resultCode", resultCode);
        data.putLong("dstID", opID);
        data.putByte("index", index);
        sendMessageToHandler(27, data);
    }

    @Override
    public void onDestinationMessageResult(short resultCode, long opID, long dstID, String content) {
        super.onDestinationMessageResult(resultCode, opID, dstID, content);
        Bundle data = chatHandler.obtainBundle();
        data.putShort("resultCode", resultCode);
        data.putLong("dstID", dstID);
        sendMessageToHandler(33, data);
    }

    @Override
    public void onUserLeftRoom(short resultCode, long userID, UserInfo info) {
        super.onUserLeftRoom(resultCode, userID, info);
        Bundle data = chatHandler.obtainBundle();
        data.putShort("resultCode", resultCode);
        data.putLong("userID", userID);
        data.putSerializable("info", info);
        sendMessageToHandler(26, data);
    }

    @Override
    public boolean onLongClick(View v) {
        // Acts only on tagged messages the local user did not send. If the sender is no longer
        // known, the "all" contact with id 0 is offered instead. The return value is whatever the
        // view reports.
        if (v.getTag() != null && !((ChatMessage) v.getTag()).isIsOwn()) {
            ArrayList<Contact> selected = new ArrayList<>();
            UserInfo info = ConfManager.getInstance().getUser(((ChatMessage) v.getTag()).getOpId());
            if (info == null) {
                selected.add(new Contact(0, getString(R.string.xml_act_chat_all)));
            } else {
                selected.add(new Contact(((ChatMessage) v.getTag()).getOpId(), info.getNickName()));
            }
            return viewProxy.hasSelectedContacts(selected);
        }
        return false;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMsgAdd(ChatMessage msg) {
        if (chatAdapter == null || chatMessages == null) {
            return;
        }
        chatMessages.add(msg);
        chatAdapter.notifyDataSetChanged();
        // The count passed is one less than the message count, for example 4 for 5 messages.
        viewProxy.setContactCount(chatMessages.size() - 1);
    }


    @Override
    protected void bindActivity() {
        super.bindActivity();
        // Registering here pairs with unregistering in unbindActivity, so the subscriber is live
        // only while bound.
        EventBus.getDefault().register(this);
        Bundle extras = viewProxy.getLaunchIntent().getExtras();
            if (null != extras) {
                attendeeInfo = (UserInfo) extras.getSerializable("attendee_info");
                if(attendeeInfo!=null) attendeeId = attendeeInfo.getID();
            }
        // Without a manager, bind stops after hiding the loading view, so no history is loaded and
        // no target is preselected.
        chatManager = MeetingManager.getInstance();
        if (chatManager == null) {
            viewProxy.hideLoading();
            return;
        }
        chatMessages.addAll(MeetingManager.getInstance().getChatMessages(0, 200));
        if (attendeeInfo != null) {
            Contact contact = new Contact(attendeeInfo.getID(), attendeeInfo.getNickName());
            ArrayList<Contact> selected = new ArrayList<>();
            selected.add(contact);
            setSelectedTargets(selected);
        }
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        EventBus.getDefault().unregister(this);
        // When attendeeId is not among the manager's user ids, closeDevice is called for it with a
        // zero byte. With no attendee extra, that id is 0.
        if (chatManager != null && !chatManager.getUserIds().contains(attendeeId)) {
            ConfManager.getInstance().closeDevice(attendeeId, (byte) 0);
        }
        chatHandler.quit();
    }

    @Override
    protected void initViews() {
        chatAdapter = new ChatMessageAdapter(viewProxy.getContext(), chatMessages, this);
        viewProxy.setContactAdapter(chatAdapter);
        viewProxy.showContactInfo(attendeeInfo);
        // Scrolls to the last message. With an empty list this passes -1.
        viewProxy.setSelection(chatMessages.size() - 1);

    }

    /**
     * Returns a copy, so changes made by callers do not reach the internal list.
     */
    public ArrayList<Contact> getSelectedTargets() {
        if (selectedTargets == null) {
            return null;
        }
        return new ArrayList<Contact>(selectedTargets);
    }

    public void scrollToBottom() {
        if (chatMessages == null || chatMessages.isEmpty()) {
            return;
        }
        viewProxy.setSelection(chatMessages.size() - 1);
    }

    /**
     * Of the selected targets, only the last one's id survives in destId. For example, targets
     * with ids 7 and 9 give destId 9 and recipients [9]. With no targets, destId is 0 and every
     * conference user's id becomes a recipient.
     */
    public void sendChatMessage(String chat) {
        ConfManager mConfMgr = ConfManager.getInstance();
        final ArrayList<UserInfo> confAtts = mConfMgr.getUserList();
        final ArrayList<Long> dstids = new ArrayList<Long>();
        if (selectedTargets != null) {
            for (int i = 0; i < selectedTargets.size(); i++) {
                destId = selectedTargets.get(i).getId();
            }
            if (selectedTargets.size() > 0) {
                dstids.add(destId);
            } else {
                destId = 0;
                for (int i = 0; i < confAtts.size(); i++) {
                    dstids.add(confAtts.get(i).getID());
                }
            }
        } else {
            destId = 0;
            for (int i = 0; i < confAtts.size(); i++) {
                dstids.add(confAtts.get(i).getID());
            }
        }
        String dstName;
        if (destId == 0) {
            dstName = getString(R.string.act_menu_dst_name_all);
        } else {
            UserInfo user = mConfMgr.getUser(destId);
            if (user != null) {
                dstName = user.getNickName();
            } else {
                dstName = getString(R.string.act_menu_dst_name_all);
                destId = 0;
            }
        }
        ChatMessage msg = new ChatMessage(mConfMgr.getLocalUserId(), destId, isPrivate, chat, true, dstids);
        // Sends with a fixed font name, size 14 and no styling flags. A return of 0 counts as
        // success, and any other value is shown as an error.
        int ret = mConfMgr.queryFull(isPrivate, "微软雅黑", 14, false, false, false, 0, chat, destId, dstids);
        if (ret == 0) {
            msg.parseMsg(getString( R.string.act_menu_op_name_me), dstName);
            if (chatManager == null) {
                return;
            }
            // Only a successful send is stored, and it is labelled with the "me" sender name and
            // the destination name.
            chatManager.addChatMessage(msg, false);
            return;
        }
        viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
    }

    /**
     * A null argument leaves the current selection unchanged. Otherwise the contents are replaced
     * in place, not the list reference.
     */
    public void setSelectedTargets(ArrayList<Contact> selectedTargets) {
        if (selectedTargets == null) {
            return;
        }
        if (this.selectedTargets == null) {
            return;
        }
        this.selectedTargets.clear();
        this.selectedTargets.addAll(selectedTargets);
    }

    private void sendMessageToHandler(int what, Bundle data){
        Message msg = chatHandler.obtainMessage();
        msg.what = what;
        if(data != null){
            msg.setData(data);
        }
        chatHandler.sendMessage(msg);
    }

    private void onTargetRemoved(long userID){
        // If the user who left is a selected target, the whole selection is reset to the "all"
        // contact with id 0 and the view is told.
        for (int i = selectedTargets.size() - 1; i > -1; i--) {
            if (selectedTargets.get(i).getId() == userID) {
                selectedTargets.clear();
                selectedTargets.add(new Contact(0, getString(R.string.xml_act_chat_all)));
                viewProxy.hasSelectedContacts(selectedTargets);
                break;
            }
        }
    }

    private void onSpeakerLeft(long userID){
        // On a destination-message result for any user other than the local one, hides the loading
        // view.
        if(userID != ConfManager.getInstance().getLocalUserId()){
            viewProxy.hideLoading();
        }
    }

    /**
     * Only codes 26 and 33 are handled. Any other posted code, such as the 27 from
     * onVideoIndexResult, falls through with no action.
     */
    static class ChatHandler extends BaseHandler<ChatPresenter> {

        ChatHandler(ChatPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(ChatPresenter presenter, Message msg, Bundle data) {
            switch(msg.what){
                case 26:
                    if(data!=null){
                        presenter.onTargetRemoved(data.getLong("userID"));
                    }
                    break;
                case 33:
                    if(data!=null){
                        presenter.onSpeakerLeft(data.getLong("dstID"));
                    }
                    break;
            }

        }

        @Override
        protected void beforeQuitLooper(ChatPresenter presenter) {

        }
    }
}
