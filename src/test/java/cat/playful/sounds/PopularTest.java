/*
 * Tests the popular sounds screen against a MockWebServer bound to the port of the build's popular
 * server URL, so the app's requests reach it. The server is started before each test and shut down
 * after it, and each test queues its response before opening the screen. openPopular opens the
 * screen from the drawer, then polls the loading layout up to 500 times, sleeping 20 ms and idling
 * each time (about ten seconds), until it is hidden. The sleep gives time to work that runs
 * outside the looper idle() drives.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cat.playful.sounds.backend.ServerAccess;
import cat.playful.sounds.ui.activities.MainActivity;

import com.google.android.material.navigation.NavigationView;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PopularTest extends AppTestCase {
    private static final HttpUrl URL = HttpUrl.get(BuildConfig.POPULAR_SERVER_URL);

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // Only the port is taken from the configured URL; the path is checked later against the
        // recorded request.
        server.start(URL.port());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Opens the popular sounds from the drawer and waits until they are loaded. */
    private View openPopular() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_popular, 0);
        idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        View loading = view.findViewById(R.id.sounds_loading_layout);
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        return view;
    }

    @Test
    public void popularSoundsAreShownInTheServersOrderWithTheirPlays() throws Exception {
        // The server lists five ids, one of them unknown to the app. The list must keep the
        // server's order, drop the unknown id and format plays: 10000000 as 10M, 1523400 as 1.5M,
        // 12345 as 12K and 999 unchanged.
        server.enqueue(new MockResponse().setBody("[{\"id\":\"sad_trombone\",\"popularity\":10000000},"
                + "{\"id\":\"evil_laugh\",\"popularity\":1523400},{\"id\":\"unknown\",\"popularity\":5000},"
                + "{\"id\":\"air_horn\",\"popularity\":12345},{\"id\":\"drum_roll\",\"popularity\":999}]"));
        RecyclerView list = openPopular().findViewById(R.id.sounds_recycler_view);

        // takeRequest returns the request the screen made. Its path must be the configured path,
        // and its User-Agent must start with the app tag and version.
        RecordedRequest request = server.takeRequest();
        assertEquals(URL.encodedPath(), request.getPath());
        assertTrue(request.getHeader("User-Agent").startsWith("PlayfulApps/Android/5.2.1 ["));
        String[][] expected = {{"Sad trombone", "10M plays"}, {"¡Evil laugh!", "1.5M plays"},
                {"Air horn", "12K plays"}, {"Drum roll", "999 plays"}};
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected[i][0], ((TextView) item.findViewById(R.id.sound_button_text)).getText().toString());
            assertEquals(expected[i][1], ((TextView) item.findViewById(R.id.sound_button_popularity)).getText().toString());
        }
    }

    @Test
    public void aFailingOrAbsentServerShowsTheError() throws Exception {
        // A 500 status must show the error layout even though the body is a valid list.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("[{\"id\":\"air_horn\",\"popularity\":1}]"));
        View view = openPopular();
        assertEquals(View.VISIBLE, view.findViewById(R.id.sounds_error_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sounds_recycler_view).getVisibility());

        // With the server shut down, nothing listens on the port, and getPopularSounds returns
        // null.
        server.shutdown();
        assertNull(ServerAccess.getPopularSounds());
    }
}
