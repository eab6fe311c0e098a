package cat.playful.sounds.backend;

import cat.playful.sounds.BuildConfig;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.utils.UserAgentHeaderInterceptor;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ServerAccess {
    /**
     * HTTP client that sends the app's User-Agent.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new UserAgentHeaderInterceptor())
            .build();

    /**
     * Gets the popular sounds from the server, most played first.
     *
     * @return List of sounds with their id and popularity, or null if they could not be loaded.
     */
    public static List<Sound> getPopularSounds() {
        Request request = new Request.Builder().url(BuildConfig.POPULAR_SERVER_URL).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }

            // Parse the sounds from the JSON body
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            Type type = new TypeToken<List<Sound>>() {}.getType();
            return gson.fromJson(body.charStream(), type);
        } catch (Exception e) {
            return null;
        }
    }
}
