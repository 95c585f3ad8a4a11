/*
 * Implements ActivityMembersInjector by pairing each activity type with a presenter class. Each
 * public inject method calls the private injectActivity overload for the same type. That overload
 * creates a new presenter and passes it, with the activity, to ActivityBinder.injectPresenter.
 * Instances come only from the nested Builder, which requires both an ActivityModule and an
 * AppComponent before build returns one. No state is kept between inject calls, so one component
 * can serve any number of activities in any order.
 */
package com.wh2007.meeting.di;

import com.wh2007.meeting.di.module.ActivityModule;
import com.wh2007.meeting.di.module.ActivityModuleFactory;
import com.wh2007.meeting.presenter.AttendeeDetailPresenter;
import com.wh2007.meeting.presenter.AttendeeListPresenter;
import com.wh2007.meeting.presenter.ChatPresenter;
import com.wh2007.meeting.presenter.FileSharePresenter;
import com.wh2007.meeting.presenter.HallPage;
import com.wh2007.meeting.presenter.IpConfigPresenter;
import com.wh2007.meeting.presenter.LoginPresenter;
import com.wh2007.meeting.presenter.MorePresenter;
import com.wh2007.meeting.presenter.MeetingManager;
import com.wh2007.meeting.presenter.MorePresenter2;
import com.wh2007.meeting.presenter.MoreMenuPresenter;
import com.wh2007.meeting.presenter.ReceiverPresenter;
import com.wh2007.meeting.presenter.SingleVideoPresenter;
import com.wh2007.meeting.presenter.SplashPresenter;
import com.wh2007.meeting.presenter.VideoLoopPresenter;
import com.wh2007.meeting.ui.activities.AttendeeActivity;
import com.wh2007.meeting.ui.activities.AttendeeDetailsActivity;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.ChatActivity;
import com.wh2007.meeting.ui.activities.FileShareActivity;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.IPConfigActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.MultipleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.PickReceiverActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.SingleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.UpdateAudioActivity;
import com.wh2007.meeting.ui.activities.UpdateCameraActivity;
import com.wh2007.mvp.base.ActivityBinder;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class DaggerActivityComponent implements ActivityMembersInjector {
    /**
     * Private, so construction goes only through Builder.build, which has already checked both
     * inputs.
     */
    private DaggerActivityComponent(DaggerActivityComponent.Builder builder) {
        initialize(builder);
    }

    public static DaggerActivityComponent.Builder builder() {
        return new DaggerActivityComponent.Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final DaggerActivityComponent.Builder builder) {
        DoubleCheck.provider(ActivityModuleFactory.create(builder.activityModule));
    }

    /**
     * Each call creates a fresh presenter, so injecting the same activity twice hands
     * ActivityBinder two distinct presenter objects.
     */
    private LoginActivity injectActivity(LoginActivity activity) {
        ActivityBinder.injectPresenter(activity, new LoginPresenter());
        return activity;
    }

    private IPConfigActivity injectActivity(IPConfigActivity activity) {
        ActivityBinder.injectPresenter(activity, new IpConfigPresenter());
        return activity;
    }

    /**
     * Presenter classes need not share the activity's name (RoomActivity gets MeetingManager,
     * HallActivity gets HallPage). To find which presenter an activity receives, trace this table
     * rather than guessing from names.
     */
    private RoomActivity injectActivity(RoomActivity activity) {
        ActivityBinder.injectPresenter(activity, new MeetingManager());
        return activity;
    }

    private HallActivity injectActivity(HallActivity activity) {
        ActivityBinder.injectPresenter(activity, new HallPage());
        return activity;
    }

    private AttendeeActivity injectActivity(AttendeeActivity activity) {
        ActivityBinder.injectPresenter(activity, new AttendeeListPresenter());
        return activity;
    }

    private ChatActivity injectActivity(ChatActivity activity) {
        ActivityBinder.injectPresenter(activity, new ChatPresenter());
        return activity;
    }

    private MoreActivity injectActivity(MoreActivity activity) {
        ActivityBinder.injectPresenter(activity, new MorePresenter());
        return activity;
    }

    private SingleVideoPlayActivity injectActivity(SingleVideoPlayActivity activity) {
        ActivityBinder.injectPresenter(activity, new SingleVideoPresenter());
        return activity;
    }

    private MultipleVideoPlayActivity injectActivity(MultipleVideoPlayActivity activity) {
        ActivityBinder.injectPresenter(activity, new VideoLoopPresenter());
        return activity;
    }

    private PickReceiverActivity injectActivity(PickReceiverActivity activity) {
        ActivityBinder.injectPresenter(activity, new ReceiverPresenter());
        return activity;
    }

    private AttendeeDetailsActivity injectActivity(AttendeeDetailsActivity activity) {
        ActivityBinder.injectPresenter(activity, new AttendeeDetailPresenter());
        return activity;
    }

    /**
     * UpdateCameraActivity and UpdateAudioActivity receive different presenter classes:
     * MoreMenuPresenter here and MorePresenter2 below.
     */
    private UpdateCameraActivity injectActivity(UpdateCameraActivity activity) {
        ActivityBinder.injectPresenter(activity, new MoreMenuPresenter());
        return activity;
    }

    private UpdateAudioActivity injectActivity(UpdateAudioActivity activity) {
        ActivityBinder.injectPresenter(activity, new MorePresenter2());
        return activity;
    }

    private FileShareActivity injectActivity(FileShareActivity activity) {
        ActivityBinder.injectPresenter(activity, new FileSharePresenter());
        return activity;
    }

    /**
     * CallUpActivity is paired with SplashPresenter.
     */
    private CallUpActivity injectActivity(CallUpActivity activity) {
        ActivityBinder.injectPresenter(activity, new SplashPresenter());
        return activity;
    }

    /**
     * The activity is changed in place and nothing is returned. The parameter type chosen here
     * fixes which injectActivity overload runs.
     */
    @Override
    public void inject(LoginActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(IPConfigActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(RoomActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(HallActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(AttendeeActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(ChatActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(MoreActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(SingleVideoPlayActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(MultipleVideoPlayActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(PickReceiverActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(AttendeeDetailsActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(UpdateCameraActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(UpdateAudioActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(FileShareActivity activity) {
        injectActivity(activity);
    }

    @Override
    public void inject(CallUpActivity activity) {
        injectActivity(activity);
    }

    /**
     * Collects the two required inputs. Setters may be called in any order and repeated, with the
     * last value kept.
     */
    public static final class Builder {
        private ActivityModule activityModule;
        private AppComponent appComponent;

        private Builder() {
        }

        public DaggerActivityComponent.Builder activityModule(ActivityModule activityModule) {
            // checkNotNull rejects null at once, so build can only find a field unset if its
            // setter was never called.
            this.activityModule = Preconditions.checkNotNull(activityModule);
            return this;
        }

        public DaggerActivityComponent.Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        /**
         * activityModule is checked first, so with both inputs missing the exception names
         * ActivityModule.
         */
        public ActivityMembersInjector build() {
            if (activityModule == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerActivityComponent(this);
        }
    }
}
