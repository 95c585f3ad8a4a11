/*
 * Settings screen: a RecyclerView lists options through an adapter the presenter supplies, and the
 * presenter drives the rest through the ChatView callbacks below. Three callbacks open other
 * activities with a Bundle. The others build a dialog on their first call, cache it in a field,
 * and on later calls only toggle it: they dismiss it if it is showing and show it otherwise. User
 * choices go back through presenter methods. Some of those return a boolean, and the dialog closes
 * only when it is true, so rejected input stays on screen for correction.
 */
package com.wh2007.meeting.ui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EditTextLengthLimiter;
import com.wh2007.common.resolution.DrawTypeItem;
import com.wh2007.common.resolution.FpsItem;
import com.wh2007.common.resolution.Resolution;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.presenter.MorePresenter;
import com.wh2007.meeting.fileshare.view.ChatView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.wheel.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.AppInfoUtils;

import java.util.ArrayList;

/**
 * Presenter-backed activity whose dialog fields persist for the activity's lifetime, so text typed
 * into a cached dialog survives a dismiss and reshow.
 */
public class MoreActivity extends BaseMobileActivity<MorePresenter> implements ChatView {

    /**
     * Filled from R.id.rv_more by the binding annotation; initViews gives it a layout manager and
     * setChatAdapter supplies its adapter.
     */
    @BindView(R.id.rv_more)
    RecyclerView mRvMore;

    /**
     * Assigned only when the wait-join dialog is first built; later calls keep using this list
     * view and the adapter set on it then.
     */
    private ListView waitListView;
    /**
     * Kept as a field so a later showChatNotice call can refill the cached name dialog with the
     * current nickname before reshowing it.
     */
    private EditText nameEditText;
    /**
     * Bottom-anchored picker dialogs, each created by the first call of its show method. A null
     * field means the dialog has not been built yet, or its window was unavailable and the build
     * was abandoned.
     */
    private Dialog videoDecodePickerDialog;
    private Dialog roomTypePickerDialog;
    private Dialog drawTypePickerDialog;
    private Dialog delayPickerDialog;
    private Dialog fpsPickerDialog;
    private Dialog resolutionPickerDialog;
    /**
     * The only picker wheel kept in a field, which lets showAudioMessages reset its selection on
     * every later call, not just the first.
     */
    private WheelView roomTypeWheelView;

    /**
     * Input and list dialogs built with AlertDialog.Builder and reused across calls in the same
     * toggle pattern as the pickers.
     */
    private AlertDialog changePasswordDialog;
    private AlertDialog editPasswordDialog;
    private AlertDialog editNameDialog;
    private AlertDialog waitJoinDialog;
    private Dialog aboutDialog;

    /**
     * Hands the base class the layout resource, a colour resource and a flag; the layout must
     * contain rv_more and iv_back for the binding annotations to resolve.
     */
    public MoreActivity() {
        super(R.layout.activity_more, R.color.common_base_color_dark,true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The back icon closes this screen directly, with no confirmation.
     */
    @OnClick(R.id.iv_back)
    public void onClick(View v) {
        finish();
    }

    /**
     * Presenter callback that opens FileShareActivity, forwarding the given Bundle unchanged as
     * its extras.
     */
    @Override
    public void loadChatHistory(Bundle data) {
        openActivity(FileShareActivity.class, data);
    }


    /**
     * Presenter callback that opens UpdateCameraActivity with the given Bundle.
     */
    @Override
    public void saveChatState(Bundle data) {
        openActivity(UpdateCameraActivity.class, data);
    }


    /**
     * Presenter callback that opens UpdateAudioActivity with the given Bundle.
     */
    @Override
    public void restoreChatState(Bundle data) {
        openActivity(UpdateAudioActivity.class, data);
    }


    /**
     * Closes the wait-join dialog if it exists and is visible; if it was never built or is already
     * hidden, nothing happens.
     */
    @Override
    public void refreshChat() {
        if (waitJoinDialog != null && waitJoinDialog.isShowing()) {
            waitJoinDialog.dismiss();
        }
    }

    @Override
    public void scrollToBottom() {
        if (aboutDialog == null) {
            aboutDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_about_us, null);
            Window window = aboutDialog.getWindow();
            // Clearing the field makes the next call retry the whole build instead of toggling a
            // dialog that has no window.
            if (window == null) {
                aboutDialog = null;
                return;
            }

            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            // Vertical offset of -20 relative to the bottom gravity; the changed attributes reach
            // the window through the setAttributes call further down.
            WindowManager.LayoutParams wmlp = window.getAttributes();
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);

            TextView appname = linearLayout.findViewById(R.id.tv_appname);
            TextView description = linearLayout.findViewById(R.id.tv_description);//描述
            ImageView imageView = linearLayout.findViewById(R.id.product_logo);
            Button confirmButton = linearLayout.findViewById(R.id.btn_dialogconfirm);
            Button officialButton = linearLayout.findViewById(R.id.btn_officialaccess);
            TextView versionTextView = linearLayout.findViewById(R.id.tv_version);
            Bitmap bitmap = AppInfoUtils.getAppIcon(this);
            TextView copyrightTextView = linearLayout.findViewById(R.id.tv_copyright);
            imageView.setImageBitmap(bitmap);
            copyrightTextView.setText(OemConfig.getCopyright());

            // Three outcomes: feature off removes the button from the layout (GONE); feature on
            // with no URL keeps its space but hides it (INVISIBLE); otherwise the button opens the
            // URL.
            if(!OemConfig.isOfficialAccessEnabled()){//官方网站
                officialButton.setVisibility(View.GONE);
            }else {
                String webViewURL = OemConfig.getOfficialUrl();
                if (webViewURL == null || webViewURL.isEmpty()) {
                    officialButton.setVisibility(View.INVISIBLE);
                } else {
                    officialButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Parsed at click time from the URL captured when the dialog was
                            // built. A URL no installed app can handle would make startActivity
                            // throw, since no handler check is made here.
                            Uri uri = Uri.parse(webViewURL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                }
            }

            // The version comes from this app's own PackageInfo; flags 0 asks for the basic
            // package fields only.
            PackageManager pm = this.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(this.getPackageName(), 0);
                // An empty or null versionName leaves the version view with whatever text the
                // layout gave it.
                if (pi != null) {
                    if (null != pi.versionName && pi.versionName.length() > 0) {
                        versionTextView.setText(pi.versionName);
                    }
                }
                // Inside the try, so if the package lookup throws, the name and description views
                // also stay as the layout defined them.
                appname.setText(AppInfoUtils.getAppName(this));
                description.setText(getString(R.string.xml_more_efficiency));

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The confirm button only closes the dialog; the null and isShowing checks make
            // repeated taps harmless.
            confirmButton.setOnClickListener(new View.OnClickListener() {//确认
                @Override
                public void onClick(View v) {
                    if (aboutDialog != null && aboutDialog.isShowing()) {
                        aboutDialog.dismiss();
                    }
                }
            });

            // Applies the gravity offset set on wmlp above; the window animation was already set
            // directly on the window.
            window.setAttributes(wmlp);
            // Outside touches are ignored, so the dialog closes only through confirm, back, or a
            // repeat call of this method.
            aboutDialog.setCanceledOnTouchOutside(false);
            aboutDialog.setContentView(linearLayout);
            aboutDialog.show();
        } else {
            // Cached case: a repeat call acts as a toggle, so calling this twice in a row shows
            // the dialog and then closes it.
            if (aboutDialog.isShowing()) {
                aboutDialog.dismiss();
            } else {
                aboutDialog.show();
            }
        }
    }

    /**
     * Dialog that asks for a password to become temporary administrator. It reuses the generic
     * edit-password layout, hiding the title, hint and message views and putting the label in the
     * edit title.
     */
    @Override
    public void clearChat() {
        if (editPasswordDialog == null) {
            LinearLayout dialogView = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_edit_password, null);
            final EditText editPassword = dialogView.findViewById(R.id.et_roompassword);
            TextView title = dialogView.findViewById(R.id.tv_title);
            TextView editTitle = dialogView.findViewById(R.id.tv_edit_title);
            Button dialogsure = dialogView.findViewById(R.id.btn_room_dialog_commit);// confirm button
            Button dialogcancel = dialogView.findViewById(R.id.btn_room_dialog_cancel);
            TextView message = dialogView.findViewById(R.id.tv_message);
            TextView hint = dialogView.findViewById(R.id.tv_hint);

            // The title text is set even though the next lines hide it, so it has no visible
            // effect.
            title.setText(getString(R.string.xml_more_become_temporary_administrator));
            hint.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            editTitle.setText(getString(R.string.xml_more_become_temporary_administrator));
            editPassword.setHint(getString(R.string.pt_more_input_admin_password_hint));
            message.setVisibility(View.GONE);

            // The dialog closes before the presenter sees the password, and saveOption is called
            // even for an empty entry. Any validation or error display is left to the presenter.
            dialogsure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pass = editPassword.getText().toString();
                    AndroidVersion.hideKeyboard(context, editPassword);
                    editPasswordDialog.dismiss();
                    presenter.saveOption(pass);
                }
            });
            dialogcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidVersion.hideKeyboard(context, editPassword);
                    editPasswordDialog.dismiss();
                }
            });
            // Created after the listeners are wired. The listeners read editPasswordDialog only
            // when clicked, by which point this assignment has run.
            editPasswordDialog = new AlertDialog.Builder(this).create();
            editPasswordDialog.setCanceledOnTouchOutside(false);
            editPasswordDialog.setView(dialogView);
            editPasswordDialog.show();
        } else {
            // The reused dialog keeps the last typed password in its field, because nothing clears
            // it between shows.
            if (editPasswordDialog.isShowing()) {
                editPasswordDialog.dismiss();
            } else {
                editPasswordDialog.show();
            }
        }
    }

    /**
     * Change-password dialog with old, new and confirm fields; the presenter compares and
     * validates them, not this activity.
     */
    @Override
    public void hideChatInput() {
        if (changePasswordDialog == null) {
            LinearLayout editPass = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_more_edit_password, null);
            final EditText editOld = editPass.findViewById(R.id.et_roompassword_old);
            final EditText editNew = editPass.findViewById(R.id.et_roompassword_new);
            final EditText editEnter = editPass.findViewById(R.id.et_roompassword_enter);
            TextView message = editPass.findViewById(R.id.tv_message);

            Button dialogsure = editPass.findViewById(R.id.btn_room_dialog_commit);
            Button dialogcancel = editPass.findViewById(R.id.btn_room_dialog_cancel);

            //edit length 64
            EditTextLengthLimiter.limitLength(editOld, 64);
            EditTextLengthLimiter.limitLength(editNew, 64);
            EditTextLengthLimiter.limitLength(editEnter, 64);

            message.setVisibility(View.GONE);

            // Reads all three fields, then hides the keyboard using the old-password field as the
            // anchor view.
            dialogsure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String passold = editOld.getText().toString();
                    String pass = editNew.getText().toString();
                    String temp = editEnter.getText().toString();
                    AndroidVersion.hideKeyboard(context, editOld);
                    // Closes only when the presenter accepts the change. On rejection the dialog
                    // stays open with all three entries intact so the user can correct them.
                    if (presenter.changePassword(passold, pass, temp)) {
                        changePasswordDialog.dismiss();
                    }
                }
            });
            dialogcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidVersion.hideKeyboard(context, editOld);
                    changePasswordDialog.dismiss();
                }
            });
            changePasswordDialog = new AlertDialog.Builder(this).create();
            changePasswordDialog.setCanceledOnTouchOutside(false);
            changePasswordDialog.setView(editPass);
            changePasswordDialog.show();
        } else {
            if (changePasswordDialog.isShowing()) {
                changePasswordDialog.dismiss();
            } else {
                changePasswordDialog.show();
            }
        }
    }



    /**
     * The presenter builds the option list; this only attaches it to the RecyclerView, which
     * already has its layout manager from initViews.
     */
    @Override
    public void setChatAdapter(MoreListRvAdapter moreListRvAdapter) {
        mRvMore.setAdapter(moreListRvAdapter);
    }


    /**
     * The first call builds a dialog listing the people waiting to join, bound to the given
     * adapter. Later calls notify the passed adapter of a data change and then toggle the dialog.
     */
    @SuppressLint("InflateParams")
    @Override
    public void setWaitJoinAdapter(WaitJoinRoomAdapter waitJoinRoomAdapter) {

        if (waitJoinDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getSystemService can return null; bailing out leaves waitJoinDialog null, so the
            // next call tries the build again.
            if(inflater==null){
                return ;
            }
            LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.dialog_wait_join_room, null);
            waitListView = rootView.findViewById(R.id.lv_waits);
            TextView title = rootView.findViewById(R.id.tv_title);
            Button dialogsure = rootView.findViewById(R.id.btn_commit);
            Button dialogcancel = rootView.findViewById(R.id.btn_cancel);

            title.setText(getString(R.string.xml_more_wait_join_room));//待加入的会员
            // Bound once. If a later call passes a different adapter object, that adapter is
            // notified but never displayed.
            waitListView.setAdapter(waitJoinRoomAdapter);
            // Confirm calls setAllMuted(true) and cancel calls setAllMuted(false); both close the
            // dialog before the presenter call.
            dialogsure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitJoinDialog.dismiss();
                    presenter.setAllMuted(true);
                }
            });
            dialogcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitJoinDialog.dismiss();
                    presenter.setAllMuted(false);
                }
            });
            waitJoinDialog = new AlertDialog.Builder(this).create();
            // Unlike the other dialogs, a tap outside dismisses this one, and in that case neither
            // presenter call is made.
            waitJoinDialog.setCanceledOnTouchOutside(true);
            waitJoinDialog.setView(rootView);
            waitJoinDialog.show();
        } else {
            // Refreshes the list before the toggle, so a reshow shows current data; the refresh
            // also runs when the call is about to dismiss it.
            waitJoinRoomAdapter.notifyDataSetChanged();
            if (waitJoinDialog.isShowing()) {
                waitJoinDialog.dismiss();
            } else {
                waitJoinDialog.show();
            }
        }
    }

    @Override
    public void showChatNotice(String oldNickName) {
        // Nickname dialog. oldNickName fills the name field on the first build and again on
        // reshow.
        if (editNameDialog == null) {
            LinearLayout editName = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_edit_name, null);
            // The name layout reuses the et_roompassword id for its text field; the input type is
            // forced to plain text.
            nameEditText = editName.findViewById(R.id.et_roompassword);
            nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            TextView title = editName.findViewById(R.id.tv_title);
            TextView hint = editName.findViewById(R.id.tv_hint);
            hint.setText(getString(R.string.act_more_nick_name) + "：");
            title.setText(getString(R.string.act_more_edit_name));

            // The cap is applied before the old name is inserted, so a longer stored name is
            // subject to the same 64-character limit as typed input.
            EditTextLengthLimiter.limitLength(nameEditText, 64);
            nameEditText.setText(oldNickName);
            // Places the cursor after the last character; for a 5-character name the selection
            // index is 5.
            nameEditText.setSelection(nameEditText.getText().length());

            TextView message = editName.findViewById(R.id.tv_message);
            Button dialogsure = editName.findViewById(R.id.btn_room_dialog_commit);// confirm button
            Button dialogcancel = editName.findViewById(R.id.btn_room_dialog_cancel);
            message.setVisibility(View.GONE);
            dialogsure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEditText.getText().toString();
                    AndroidVersion.hideKeyboard(context, nameEditText);
                    // The dialog closes only if the presenter accepts the new name; otherwise the
                    // typed text stays for editing.
                    if (presenter.updateNickName(name)) {
                        editNameDialog.dismiss();
                    }
                }
            });
            dialogcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidVersion.hideKeyboard(context, nameEditText);
                    editNameDialog.dismiss();
                }
            });
            editNameDialog = new AlertDialog.Builder(this).create();
            editNameDialog.setCanceledOnTouchOutside(false);
            editNameDialog.setView(editName);
            editNameDialog.show();
        } else {
            if (editNameDialog.isShowing()) {
                editNameDialog.dismiss();
            } else {
                // The refill happens only on the show branch, so a dismissing call leaves any
                // unsaved typing in the field.
                if (nameEditText != null) {
                    nameEditText.setText(oldNickName);
                    nameEditText.setSelection(nameEditText.getText().length());
                }
                editNameDialog.show();
            }
        }
    }

    /**
     * Camera resolution picker: a wheel over dataList starting at selectIndex. The list must be
     * non-null, because isEmpty is called on it first.
     */
    @Override
    public void showFileMessages(ArrayList<Resolution> dataList, int selectIndex) {
        // An empty list only shows an error, and no picker.
        if(dataList.isEmpty()){
            showError(getString(R.string.act_more_no_camera));
            return;
        }
        // dataList and selectIndex are used only on this first build; later calls toggle the
        // cached dialog and ignore the new arguments.
        if (resolutionPickerDialog == null) {
            resolutionPickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_picker, null);
            Window window = resolutionPickerDialog.getWindow();
            if (window == null) {
                resolutionPickerDialog = null;
                return;
            }

            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wmlp = window.getAttributes();
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wheel index maps directly onto dataList. With three resolutions and the
                    // wheel moved to the last one, index 2 is passed on.
                    int index = wheelView.getCurrentItem();
                    // A false result keeps the picker open, so the user can pick another entry
                    // without reopening it.
                    if (!presenter.selectResolution(index)) {
                        return;
                    }

                    if (resolutionPickerDialog != null && resolutionPickerDialog.isShowing()) {
                        resolutionPickerDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resolutionPickerDialog != null && resolutionPickerDialog.isShowing()) {
                        resolutionPickerDialog.dismiss();
                    }
                }
            });
            // The wheel is set to non-cyclic, so scrolling stops at the first and last entries
            // instead of wrapping.
            wheelView.setAdapter(new WheelAdapter<>(dataList));
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            // Sets the wheel's starting position from the caller's current choice; the value must
            // be a valid position in dataList.
            wheelView.setCurrentItem(selectIndex);

            window.setAttributes(wmlp);
            resolutionPickerDialog.setCanceledOnTouchOutside(false);
            resolutionPickerDialog.setContentView(linearLayout);
            resolutionPickerDialog.show();
        } else {
            // Reached on every call after the first. For example, a second call while the picker
            // is up closes it, and a third reopens it on the last wheel position the user left.
            if (resolutionPickerDialog.isShowing()) {
                resolutionPickerDialog.dismiss();
            } else {
                resolutionPickerDialog.show();
            }
        }
    }

    /**
     * Frame-rate picker built exactly like the resolution picker, but with no empty-list check
     * before the wheel is filled.
     */
    @Override
    public void showPinnedMessages(final ArrayList<FpsItem> dataList, final int selectIndex) {
        if (fpsPickerDialog == null) {
            fpsPickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_picker, null);
            Window window = fpsPickerDialog.getWindow();
            if (window == null) {
                fpsPickerDialog = null;
                return;
            }

            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wmlp = window.getAttributes();
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = wheelView.getCurrentItem();
                    // Same rule as the resolution picker: only an accepted frame rate closes the
                    // dialog.
                    if (!presenter.selectFps(index)) {
                        return;
                    }

                    if (fpsPickerDialog != null && fpsPickerDialog.isShowing()) {
                        fpsPickerDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fpsPickerDialog != null && fpsPickerDialog.isShowing()) {
                        fpsPickerDialog.dismiss();
                    }
                }
            });
            wheelView.setAdapter(new WheelAdapter<>(dataList));
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            wheelView.setCurrentItem(selectIndex);

            window.setAttributes(wmlp);
            fpsPickerDialog.setCanceledOnTouchOutside(false);
            fpsPickerDialog.setContentView(linearLayout);
            fpsPickerDialog.show();
        } else {
            // Later calls ignore the new dataList and selectIndex and only toggle the cached
            // picker.
            if (fpsPickerDialog.isShowing()) {
                fpsPickerDialog.dismiss();
            } else {
                fpsPickerDialog.show();
            }
        }
    }

    /**
     * Delay picker over DelayOption entries, sharing the picker layout and the bottom placement of
     * the others.
     */
    @Override
    public void showMessages(final ArrayList<DelayOption> dataList, final int selectIndex) {
        if (delayPickerDialog == null) {
            delayPickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_picker, null);
            Window window = delayPickerDialog.getWindow();
            if (window == null) {
                delayPickerDialog = null;
                return;
            }

            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wmlp = window.getAttributes();
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = wheelView.getCurrentItem();
                    // selectDelay decides whether the choice stands; a false result leaves the
                    // wheel open at the chosen row.
                    if (!presenter.selectDelay(index)) {
                        return;
                    }

                    if (delayPickerDialog != null && delayPickerDialog.isShowing()) {
                        delayPickerDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delayPickerDialog != null && delayPickerDialog.isShowing()) {
                        delayPickerDialog.dismiss();
                    }
                }
            });
            wheelView.setAdapter(new WheelAdapter<>(dataList));
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            wheelView.setCurrentItem(selectIndex);

            window.setAttributes(wmlp);
            delayPickerDialog.setCanceledOnTouchOutside(false);
            delayPickerDialog.setContentView(linearLayout);
            delayPickerDialog.show();
        } else {
            // Later calls only toggle; the wheel keeps whatever position the user last left it on.
            if (delayPickerDialog.isShowing()) {
                delayPickerDialog.dismiss();
            } else {
                delayPickerDialog.show();
            }
        }
    }

    /**
     * Draw-type picker over DrawTypeItem entries; it differs from the pickers above in how confirm
     * is handled.
     */
    @Override
    public void showImageMessages(final ArrayList<DrawTypeItem> dataList, final int selectIndex) {
        if (drawTypePickerDialog == null) {
            drawTypePickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_picker, null);
            Window window = drawTypePickerDialog.getWindow();
            if (window == null) {
                drawTypePickerDialog = null;
                return;
            }
            // The attributes are fetched before the views are looked up here. The order makes no
            // difference, because the offset is applied only by setAttributes at the end.
            WindowManager.LayoutParams wmlp = window.getAttributes();
            final WheelView wheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);
            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The presenter's answer is not consulted, so the picker closes after every
                    // confirm.
                    presenter.selectDrawType(wheelView.getCurrentItem());
                    if (drawTypePickerDialog != null && drawTypePickerDialog.isShowing()) {
                        drawTypePickerDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawTypePickerDialog != null && drawTypePickerDialog.isShowing()) {
                        drawTypePickerDialog.dismiss();
                    }
                }
            });
            wheelView.setAdapter(new WheelAdapter<>(dataList));
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            wheelView.setCurrentItem(selectIndex);
            window.setAttributes(wmlp);
            drawTypePickerDialog.setCanceledOnTouchOutside(false);
            drawTypePickerDialog.setContentView(linearLayout);
            drawTypePickerDialog.show();
        } else {
            // Toggle branch; the new list and index are not applied.
            if (drawTypePickerDialog.isShowing()) {
                drawTypePickerDialog.dismiss();
            } else {
                drawTypePickerDialog.show();
            }
        }
    }

    /**
     * Video-decode type picker; its entries are DrawTypeItem values like the draw-type picker's.
     */
    @Override
    public void showVideoMessages(final ArrayList<DrawTypeItem> dataList, final int selectIndex) {
        if (videoDecodePickerDialog == null) {
            videoDecodePickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_picker, null);
            Window window = videoDecodePickerDialog.getWindow();
            if (window == null) {
                videoDecodePickerDialog = null;
                return;
            }
            WindowManager.LayoutParams wmlp = window.getAttributes();
            final WheelView wheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);
            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the wheel index and closes unconditionally, like the draw-type
                    // picker.
                    presenter.setVideoDecodeType(wheelView.getCurrentItem());
                    if (videoDecodePickerDialog != null && videoDecodePickerDialog.isShowing()) {
                        videoDecodePickerDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoDecodePickerDialog != null && videoDecodePickerDialog.isShowing()) {
                        videoDecodePickerDialog.dismiss();
                    }
                }
            });
            wheelView.setAdapter(new WheelAdapter<>(dataList));
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            wheelView.setCurrentItem(selectIndex);
            window.setAttributes(wmlp);
            videoDecodePickerDialog.setCanceledOnTouchOutside(false);
            videoDecodePickerDialog.setContentView(linearLayout);
            videoDecodePickerDialog.show();
        } else {
            // Toggle branch only; nothing is rebuilt from the arguments.
            if (videoDecodePickerDialog.isShowing()) {
                videoDecodePickerDialog.dismiss();
            } else {
                videoDecodePickerDialog.show();
            }
        }
    }

    /**
     * Room-type picker. It is the only picker that reapplies selectIndex on later calls, through
     * the roomTypeWheelView field.
     */
    @Override
    public void showAudioMessages(final ArrayList<DrawTypeItem> dataList, final int selectIndex) {
        if (roomTypePickerDialog == null) {
            roomTypePickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_more_picker, null);

            Window window = roomTypePickerDialog.getWindow();
            if(window == null){
                roomTypePickerDialog = null;
                return;
            }
            WindowManager.LayoutParams wmlp = window.getAttributes();
            // Stored in a field, not a local, so the else branch below can reach the wheel after
            // the build.
            roomTypeWheelView = linearLayout.findViewById(R.id.wv_picker);
            Button confirmButton = linearLayout.findViewById(R.id.btn_enter);
            Button cancelButton = linearLayout.findViewById(R.id.btn_cancel);

            //设定窗口位置
            window.setGravity(Gravity.BOTTOM);
            wmlp.y = -20;
            //设置窗口动画
            window.setWindowAnimations(R.style.MoreDialog);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the wheel index and closes without checking a result.
                    presenter.changeRoomType(roomTypeWheelView.getCurrentItem());

                    if (roomTypePickerDialog != null && roomTypePickerDialog.isShowing()) {
                        roomTypePickerDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (roomTypePickerDialog != null && roomTypePickerDialog.isShowing()) {
                        roomTypePickerDialog.dismiss();
                    }
                }
            });

            roomTypeWheelView.setAdapter(new WheelAdapter<>(dataList));
            roomTypeWheelView.setCyclic(false);
            roomTypeWheelView.setHide(false);
            roomTypeWheelView.setCurrentItem(selectIndex);

            window.setAttributes(wmlp);
            roomTypePickerDialog.setCanceledOnTouchOutside(false);
            roomTypePickerDialog.setContentView(linearLayout);
            roomTypePickerDialog.show();
        } else {
            // Runs before the toggle, so a reshow starts on the presenter's current room type; on
            // a dismissing call it only moves the hidden wheel.
            roomTypeWheelView.setCurrentItem(selectIndex);
            if (roomTypePickerDialog.isShowing()) {
                roomTypePickerDialog.dismiss();
            } else {
                roomTypePickerDialog.show();
            }
        }
    }


    /**
     * Satisfies the view interface by returning this activity as the Context.
     */
    @Override
    public Context getContext() {
        return this;
    }


    /**
     * Hands this activity to the base class's component for injection.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }


    /**
     * Runs the base setup before touching titleView, which the base class provides, and sets the
     * screen title.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(getString(R.string.xml_more_func));

        // A RecyclerView lays out no items without a layout manager. This gives a vertical list,
        // so it must be set whenever the adapter arrives through setChatAdapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvMore.setLayoutManager(layoutManager);
    }
}
