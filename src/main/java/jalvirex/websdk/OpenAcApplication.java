package jalvirex.websdk;

import android.app.Application;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.android.thinkive.framework.util.PreferencesUtil;

public class OpenAcApplication extends Application {

    public static OpenAcApplication INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        // The framework only starts once the user has agreed to the privacy policy; before that
        // MainActivity asks first and calls initFramework itself.
        if (getSharedPreferences(PreferencesUtil.PREFERENCE_NAME, MODE_PRIVATE).getBoolean("is_agree_privacy", false)) {
            initFramework();
        }
    }

    /**
     * 初始化框架
     */
    public void initFramework() {
        ThinkiveInitializer.getInstance().initialize(this);
    }
}
