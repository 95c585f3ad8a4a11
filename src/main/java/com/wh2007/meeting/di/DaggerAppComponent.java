/*
 * Builds the application-level component from an AppModule that its nested Builder requires. The
 * activity and fragment component builders each demand an AppComponent, which is the type this
 * build returns.
 */
package com.wh2007.meeting.di;

import com.wh2007.meeting.di.module.AppModule;
import com.wh2007.meeting.di.module.AppModuleFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class DaggerAppComponent implements AppComponent {
    private DaggerAppComponent(DaggerAppComponent.Builder builder) {
        initialize(builder);
    }

    public static DaggerAppComponent.Builder builder() {
        return new DaggerAppComponent.Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final DaggerAppComponent.Builder builder) {
        DoubleCheck.provider(AppModuleFactory.create(builder.module));
    }

    public static final class Builder {
        private AppModule module;

        private Builder() {
        }

        public DaggerAppComponent.Builder module(AppModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AppComponent build() {
            // Fails with IllegalStateException naming AppModule if module() was never called. A
            // null argument is already rejected inside module().
            if (module == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerAppComponent(this);
        }
    }
}
