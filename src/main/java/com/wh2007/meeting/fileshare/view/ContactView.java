/*
 * Contact screen contract: the presenter sets an adapter, a contact count, a selected index and
 * user info, and can ask hasSelectedContacts about a list, the one member that returns a value.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.meeting.model.Contact;
import com.wh2007.meeting.ui.adapters.ChatMessageAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

import app.config.UserInfo;

public interface ContactView extends MvpView {

    void showContactInfo(UserInfo userInfo);

    void setContactAdapter(ChatMessageAdapter contactListAdapter);

    boolean hasSelectedContacts(ArrayList<Contact> selCtList);

    void setContactCount(int count);

    void setSelection(int i);
}
