// Stand-in for CustomActivityOnCrash's CaocConfig (the app maker's own library, which may not be used): a
// small replacement written from its callers: which activities to open on a crash and what they show.
package cat.ereza.customactivityoncrash.config;

import android.app.Activity;

import java.io.Serializable;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

public class CaocConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean showErrorDetails = true;
    private boolean showRestartButton = true;
    private Class<? extends Activity> errorActivityClass;
    private Class<? extends Activity> restartActivityClass;

    public boolean isShowErrorDetails() {
        return showErrorDetails;
    }

    public boolean isShowRestartButton() {
        return showRestartButton;
    }

    public Class<? extends Activity> getErrorActivityClass() {
        return errorActivityClass;
    }

    public Class<? extends Activity> getRestartActivityClass() {
        return restartActivityClass;
    }

    public static class Builder {
        private final CaocConfig config = new CaocConfig();

        private Builder() {
        }

        /** A builder with the defaults: error details and restart button shown, no activities. */
        public static Builder create() {
            return new Builder();
        }

        /** The activity opened on a crash. */
        public Builder errorActivity(Class<? extends Activity> errorActivityClass) {
            config.errorActivityClass = errorActivityClass;
            return this;
        }

        /** The activity that restarting the app opens. */
        public Builder restartActivity(Class<? extends Activity> restartActivityClass) {
            config.restartActivityClass = restartActivityClass;
            return this;
        }

        public CaocConfig get() {
            return config;
        }

        /** Makes this the config used by the crash handler. */
        public void apply() {
            CustomActivityOnCrash.setConfig(config);
        }
    }
}
