/*
 * Keeps a chat view's active state in line with the local user's chat permission in ConfManager.
 * Speaker, cancel-speak, grant, frame and privilege callbacks each pack their arguments into a
 * Bundle and post a numbered message to PrivilegeHandler. The handler then calls applyPrivilege,
 * which sets the view from ConfManager alone. The handler is quit only after the base class has
 * unbound the activity.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.StatePresenter;
import com.wh2007.meeting.fileshare.view.StateView;
import com.wh2007.open.handler.BaseHandler;

public class ChatPage extends MeetingBasePresenter<StateView> implements StatePresenter {
    /**
     * Built from this presenter, which handleMessage receives back as its context; it is set once
     * here and never recreated.
     */
    private PrivilegeHandler handler = new PrivilegeHandler(this);

    @Override
    protected void bindActivity() {
        super.bindActivity();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        // Runs after the base unbind, so the base class finishes its own teardown before the
        // handler stops.
        handler.quit();
    }

    @Override
    protected void initViews() {
        ConfManager confManager = ConfManager.getInstance();
        // initViews and applyPrivilege set the same "chat allowed" state, so each handled message
        // re-reads it from ConfManager rather than from the message data.
        viewProxy.setActive(confManager.setName(confManager.getLocalUserId(), "chat"));
    }

    /**
     * nowPrivilege is not read. The state depends only on ConfManager when the message is
     * handled.
     */
    private void applyPrivilege(int nowPrivilege) {
        ConfManager confManager = ConfManager.getInstance();
        viewProxy.setActive(confManager.setName(confManager.getLocalUserId(), "chat"));
    }

    @Override
    public void onSpeakerResult(short resultCode, long opID, long speakerID) {
        super.onSpeakerResult(resultCode, opID, speakerID);
        Bundle data = handler.obtainBundle();
        data.putShort("resultCode", resultCode);
        data.putLong("opID", opID);
        data.putLong("speakerID", speakerID);
        // The handler reads none of these keys for message 31; the post only triggers
        // applyPrivilege.
        postMessage(31, data);
    }

    @Override
    public void onCancelSpeakResult(short resultCode, long opID, long speakerID) {
        super.onCancelSpeakResult(resultCode, opID, speakerID);
        Bundle data = handler.obtainBundle();
        data.putShort("resultCode", resultCode);
        data.putLong("opID", opID);
        // The speaker ID is stored under cancelID here, unlike onSpeakerResult; message 32 is
        // handled exactly like 31.
        data.putLong("cancelID", speakerID);
        postMessage(32, data);

    }
    @Override
    public void onFrameChanged(int privilege, int nowPrivilege) {
        Bundle data = handler.obtainBundle();
        // nowPrivilege is the only key message 61 carries and the only key handleMessage reads.
        data.putInt("nowPrivilege", nowPrivilege);
        postMessage(61, data);
    }

    @Override
    public void onGrantResult(short resultCode, long opID, long userID, boolean grantSpeaker) {
        super.onGrantResult(resultCode, opID, userID, grantSpeaker);
        // A plain Bundle rather than handler.obtainBundle(); postMessage attaches either kind the
        // same way.
        Bundle data = new Bundle();
        data.putShort("resultCode", resultCode);
        data.putLong("opID", opID);
        data.putBoolean("bGrant", grantSpeaker);
        postMessage(86, data);
    }

    @Override
    public void onUserPrivilegeChanged(int privilege, long userID) {
        super.onUserPrivilegeChanged(privilege, userID);
        Bundle data = handler.obtainBundle();
        data.putLong("userID", userID);
        // Only userID is packed; the new privilege value is not posted, because the refresh reads
        // ConfManager.
        postMessage(47, data);
    }


    /**
     * Takes a Message from the handler, tags it with the code and attaches data when non-null,
     * then queues it, so the refresh runs later on the handler's looper rather than inside the
     * callback.
     */
    private void postMessage(int what, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    static class PrivilegeHandler extends BaseHandler<ChatPage> {

        PrivilegeHandler(ChatPage activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(ChatPage context, Message msg, Bundle data) {
            switch (msg.what) {
                // grant, speak, cancel speak, privilege update and user removal all refresh the view
                case 86:
                case 31:
                case 32:
                case 61:
                case 47:
                    // For every code but 61 the bundle has no nowPrivilege key, so getInt yields
                    // 0.
                    if (data != null) {
                        context.applyPrivilege(data.getInt("nowPrivilege"));
                    }
                    break;

                // Any other code is dropped.
                default: break;
            }
        }

        @Override
        protected void beforeQuitLooper(ChatPage context) {

        }
    }

}
