/*
 * OkHttp interceptor that replaces the User-Agent header on each request with an app identifier
 * and version, followed by the platform's default agent in brackets. The version is looked up on
 * every call and falls back to "unknown".
 */
package cat.playful.sounds.utils;

import android.content.pm.PackageManager;

import cat.playful.sounds.SoundsApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String versionName;
        try {
            versionName = SoundsApplication.getInstance().getPackageManager().getPackageInfo(SoundsApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
        }

        Request originalRequest = chain.request();
        String originalUserAgent = System.getProperty("http.agent");
        // header() replaces any existing User-Agent rather than adding a second one.
        Request requestWithUserAgent = originalRequest
            .newBuilder()
            .header("User-Agent", "PlayfulApps/Android/" + versionName + " [" + originalUserAgent + "]")
            .build();
        return chain.proceed(requestWithUserAgent);
    }
}
