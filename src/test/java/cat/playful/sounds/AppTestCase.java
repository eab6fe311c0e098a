package cat.playful.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cat.playful.sounds.data.SoundsPlayer;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the tests: Robolectric is the host, with a phone-sized screen and a sound device on which every
 * sound lasts a second. Each test gets a new app (database, preferences) and a new EventBus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public abstract class AppTestCase {
    /** Length of every sound on the host, in milliseconds. */
    protected static final int SOUND_LENGTH = 1000;

    @Before
    public void setUpSoundDevice() {
        // 1000 ms per sound and a preparation delay of 0, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SOUND_LENGTH, 0));
    }

    @After
    public void resetStatics() throws Exception {
        // The player's state is static and would otherwise carry into the next test.
        SoundsPlayer.stopPlaying();
        // EventBus.getDefault() keeps one static instance. Clearing it gives the next test a bus
        // without the subscribers of dead activities. This depends on the library's field name.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
