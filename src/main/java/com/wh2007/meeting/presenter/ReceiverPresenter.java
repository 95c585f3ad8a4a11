/*
 * Lets the user pick a single message receiver from the conference participants and keeps that
 * list in step with people joining and leaving. loadUsers rebuilds the full list from ConfManager,
 * puts a synthetic "all" entry with id 0 first and drops the local user. initViews creates the
 * adapter with the receiver passed in the launch intent as the selected id. search rebuilds and
 * filters the list, and updateAdapter keeps the selection only if it is still shown. Room join and
 * leave callbacks arrive on the caller's thread and are posted as messages 5 and 26. On the
 * handler they change the full list and refresh the adapter.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.include.config.AttenderConfig;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.model.Contact;
import com.wh2007.meeting.fileshare.view.ParticipantListPresenter;
import com.wh2007.meeting.fileshare.view.ParticipantListView;
import com.wh2007.meeting.ui.adapters.PickReceiverAdapter;
import com.wh2007.open.handler.BaseHandler;
import app.config.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceiverPresenter extends MeetingBasePresenter<ParticipantListView>
        implements ParticipantListPresenter {

    /**
     * Full, unfiltered participant list. Index 0 is always the "all" entry once loadUsers has run;
     * filterUsers depends on that position.
     */
    private ArrayList<UserInfo> users = null;
    private PickReceiverAdapter adapter = null;
    /**
     * Receives the join and leave messages posted by onUserJoinedRoom and onUserLeftRoom, so
     * addUser and removeUser run on the handler's thread, not inside the conference callbacks.
     */
    private ReceiverHandler handler = new ReceiverHandler(this);

    @Override
    protected void bindActivity() {
        super.bindActivity();
    }

    @Override
    protected void initViews() {
        // With no launch intent or no extras the adapter is never created; getSelectedUsers then
        // returns an empty list and updateAdapter does nothing.
        Intent data = viewProxy.getLaunchIntent();
        if (data == null) {
            return ;
        }

        Bundle extras = data.getExtras();
        if (extras == null) {
            return ;
        }
        @SuppressWarnings("unchecked")
        ArrayList<Contact> receiver = (ArrayList<Contact>) extras.getSerializable("select_receiver");
        // A missing or empty receiver list is replaced by one default Contact, so receiver.get(0)
        // below always has an element to read.
        if (receiver == null || receiver.isEmpty()) {
            receiver = new ArrayList<>();
            receiver.add(new Contact());
        }

        loadUsers();

        // The adapter is handed the full users list and the first passed receiver's id as its
        // initial selection; updateAdapter then pushes that list through the selection check.
        adapter = new PickReceiverAdapter(viewProxy.getContext(), users, receiver.get(0).getId());
        viewProxy.setParticipantAdapter(adapter);
        updateAdapter(users);
    }

    /**
     * 获取当前勾选单位
     */
    public List<UserInfo> getSelectedUsers() {
        List<UserInfo> userInfo;
        // Returns whatever list the adapter currently holds, so the result follows the last
        // updateAdapter call.
        if (adapter != null) {
            userInfo = adapter.getData();
        } else {
            userInfo = new ArrayList<>();
        }
        return userInfo;
    }

    public void search(String keyWord) {
        // The list is rebuilt from ConfManager on every search, so each keyword is matched against
        // the current participants and not against an earlier filtered result.
        loadUsers();
        updateAdapter(filterUsers(keyWord));
    }

    private ArrayList<UserInfo> filterUsers(String keyWord) {
        ArrayList<UserInfo> filteredUsers = new ArrayList<>();
        filteredUsers.clear();
        if (users == null) {
            return filteredUsers;
        }

        if (!TextUtils.isEmpty(keyWord)) {
            if (users.size() > 0) {
                // The "all" entry is always kept as the first result, whatever the keyword.
                filteredUsers.add(users.get(0));
            }

            for (UserInfo contact : users) {
                String nickName = contact.getNickName();
                // The reference check skips the "all" entry already added, and users with a null
                // nickname never match. Matching ignores case because both sides are upper-cased:
                // "an" matches "Dan".
                if (nickName != null && contact != users.get(0)) {
                    nickName = nickName.toUpperCase();
                    keyWord = keyWord.toUpperCase();
                    if (nickName.contains(keyWord)) {
                        filteredUsers.add(contact);
                    }
                }
            }
        } else {
            // An empty or null keyword copies the whole list, so clearing the search restores
            // every participant.
            filteredUsers.addAll(users);
        }

        return filteredUsers;
    }

    private void updateAdapter(ArrayList<UserInfo> filteredContacts) {
        if (filteredContacts == null) {
            filteredContacts = new ArrayList<>();
        }

        if (adapter == null) return;

        // The selection is kept only if it is still among the shown entries. With the selection at
        // id 42 and a filter that hides user 42, the id falls back to 0, the id given to the "all"
        // entry.
        long seletedID = adapter.getSelectedId();

        boolean exist = false;
        for (UserInfo contact : filteredContacts) {
            if (contact.getID() == seletedID) {
                exist = true;
            }
        }

        if (!exist) {
            seletedID = 0;
        }

        adapter.updateData(filteredContacts, seletedID);
    }

    static class ReceiverHandler extends BaseHandler<ReceiverPresenter> {

        ReceiverHandler(ReceiverPresenter owner) {
            super(owner);
        }

        @Override
        protected void handleMessage(ReceiverPresenter owner, Message msg, Bundle data) {

            int what = msg.what;
            switch (what) {
                case 5:
                    if (data != null) {
                        // Only the user id and info are read; the result code and room id in the
                        // bundle go unused here.
                        long dstID = data.getLong("userID");
                        UserInfo userInfo = (UserInfo) data.getSerializable("info");
                        owner.addUser(dstID, userInfo);
                    }
                    break;
                case 26:
                    if (data != null) {
                        owner.removeUser(data.getLong("userID"));
                    }
                    break;
                default:

                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(ReceiverPresenter owner) {

        }
    }

    private void postMessage(int what, Bundle dataBundle) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (dataBundle != null) {
            msg.setData(dataBundle);
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onUserLeftRoom(short resultCode, long dstID, UserInfo infor) {
        super.onUserLeftRoom(resultCode, dstID, infor);

        // The bundle is filled on the calling thread and read back in handleMessage as message 26,
        // which passes only the user id to removeUser.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dstID);
        bundle.putSerializable("info", infor);
        postMessage(26, bundle);
    }

    @Override
    public void onUserJoinedRoom(short resultCode, int roomID, long dstID, UserInfo info) {
        super.onUserJoinedRoom(resultCode, roomID, dstID, info);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putInt("roomID", roomID);
        bundle.putLong("userID", dstID);
        bundle.putSerializable("info", info);

        postMessage(5, bundle);
    }

    private void loadUsers() {
        // Entries equal to the local user id are removed after the merge, so the user can never
        // pick themselves. The "all" entry is inserted before the ConfManager list is appended.
        ArrayList<UserInfo> configs = ConfManager.getInstance().getUserList();

        if (users == null) {
            users = new ArrayList<>();
        }

        users.clear();

        AttenderConfig all = new AttenderConfig();
        // Id 0 marks the "all" entry; updateAdapter falls back to this id when the chosen user is
        // no longer shown.
        all.setAttenderId(0);
        all.setNickname(getString2(R.string.xml_act_chat_all));

        users.add(0, new UserInfo(all));

        users.addAll(configs);

        Iterator<UserInfo> iterator = users.iterator();
        while (iterator.hasNext()) {
            UserInfo next = iterator.next();
            if (next.getID() == ConfManager.getInstance().getLocalUserId()) {
                iterator.remove();
            }
        }
    }

    private void removeUser(long id) {
        // Removes by id from the full list only, then tells the adapter its data changed.
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getID() == id) {
                UserInfo info = users.get(i);
                users.remove(info);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void addUser(long dstID, UserInfo userInfo) {
        // Appends the joined user to the end of the full list without checking for an existing
        // entry with the same id.
        users.add(userInfo);

        adapter.notifyDataSetChanged();
    }
}
