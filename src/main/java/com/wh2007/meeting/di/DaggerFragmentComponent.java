/*
 * Implements FragmentMembersInjector in the same way as the activity component. Each public inject
 * overload passes the fragment to a private injectFragment overload. That overload creates a new
 * presenter and hands both to FragmentBinder.injectPresenter. Instances come only from the
 * Builder, which requires a FragmentModule and an AppComponent.
 */
package com.wh2007.meeting.di;

import com.wh2007.meeting.di.module.FragmentModule;
import com.wh2007.meeting.di.module.FragmentModuleFactory;
import com.wh2007.meeting.presenter.ChatPage;
import com.wh2007.meeting.presenter.FileSharePage;
import com.wh2007.meeting.presenter.FileSharePresenter;
import com.wh2007.meeting.presenter.PlaceholderPage;
import com.wh2007.meeting.ui.fragments.DownloadFragment;
import com.wh2007.meeting.ui.fragments.EmotionCompleteFragment;
import com.wh2007.meeting.ui.fragments.EmotionFragment;
import com.wh2007.meeting.ui.fragments.UploadFragment;
import com.wh2007.mvp.base.FragmentBinder;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class DaggerFragmentComponent implements FragmentMembersInjector {
    private DaggerFragmentComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        DoubleCheck.provider(FragmentModuleFactory.create(builder.module));
    }

    /**
     * EmotionFragment gets PlaceholderPage, EmotionCompleteFragment gets ChatPage,
     * DownloadFragment gets FileSharePage and UploadFragment gets FileSharePresenter. A new
     * presenter is made per call, so every injection receives its own object.
     */
    private EmotionFragment injectFragment(EmotionFragment fragment) {
        FragmentBinder.injectPresenter(fragment, new PlaceholderPage());
        return fragment;
    }

    private EmotionCompleteFragment injectFragment(EmotionCompleteFragment fragment) {
        FragmentBinder.injectPresenter(fragment, new ChatPage());
        return fragment;
    }

    private DownloadFragment injectFragment(DownloadFragment fragment) {
        FragmentBinder.injectPresenter(fragment, new FileSharePage());
        return fragment;
    }

    private UploadFragment injectFragment(UploadFragment fragment) {
        // FileSharePresenter is also what DaggerActivityComponent gives FileShareActivity, but
        // each component creates its own instance.
        FragmentBinder.injectPresenter(fragment, new FileSharePresenter());
        return fragment;
    }

    @Override
    public void inject(EmotionFragment fragment) {
        injectFragment(fragment);
    }

    @Override
    public void inject(EmotionCompleteFragment fragment) {
        injectFragment(fragment);
    }

    @Override
    public void inject(DownloadFragment fragment) {
        injectFragment(fragment);
    }

    @Override
    public void inject(UploadFragment fragment) {
        injectFragment(fragment);
    }

    /**
     * Setters may be called in any order. Each rejects null at once through checkNotNull and keeps
     * the last value given.
     */
    public static final class Builder {
        private FragmentModule module;
        private AppComponent appComponent;

        private Builder() {
        }

        public Builder module(FragmentModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        /**
         * module is checked before appComponent, so with neither set the message names
         * FragmentModule.
         */
        public FragmentMembersInjector build() {
            if (module == null) {
                throw new IllegalStateException(FragmentModule.class.getCanonicalName() + " must be set");
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerFragmentComponent(this);
        }
    }
}
