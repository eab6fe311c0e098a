/*
 * Shared UI helpers, plus a few other utility methods, built around the app singleton from
 * SoundsApplication. They cover privacy toggles, formatted text and HTML, debug info, keyboard and
 * custom-tab helpers, and per-sound colouring. The colour helpers derive a stable palette index
 * from a sound id, so one sound always gets the same tint. Widget (RemoteViews) helpers cannot
 * apply drawable filters remotely, so they render tinted or cropped drawables into bitmaps through
 * drawableToBitmap before handing them over.
 */
package cat.playful.sounds.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import cat.playful.sounds.R;
import cat.playful.sounds.SoundsApplication;
import cat.playful.sounds.database.entities.Sound;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Random;

public class UiUtils {

    /**
     * Enables or disables Crashlytics, Performance and Analytics collection from the same consent
     * flag, then reports user properties after collection state is settled.
     */
    public static void applyPrivacySettings() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(ConsentUtils.hasAnalyticsConsent());
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(ConsentUtils.hasAnalyticsConsent());
        FirebaseAnalytics.getInstance(SoundsApplication.getInstance()).setAnalyticsCollectionEnabled(ConsentUtils.hasAnalyticsConsent());

        AnalyticsHelper.trackProperties();
    }

    /**
     * Upper-cases only the first character and leaves the rest untouched; null or empty input
     * yields "" rather than throwing.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Returns the drawable's own backing bitmap when it has one, without copying. Otherwise it
     * renders into a new ARGB_8888 bitmap of the intrinsic size. This also overwrites the
     * drawable's bounds.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables without an intrinsic size report zero or a negative value, so a 1x1 bitmap is
        // used instead of failing in createBitmap.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The credits string uses a small markup: ":" closes a bold heading and starts a new line, ";"
     * is a line break, and "|" adds a shrunken blank gap before reopening bold for the next
     * heading.
     */
    public static Spanned getCreditsHtmlString() {
        String htmlString = "<b>" + SoundsApplication.getInstance().getString(R.string.about_credits_text)
                .replace(";", "<br />")
                .replace(":", "</b><br /><big>&#8203;</big>")
                .replace("|", "<small><small><small><small><br /><br /></small></small></small></small><b>");
        return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Each line ends with " \n" so the text can be pasted into a support message as is.
     */
    public static String getDebugInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("App version: ");
        sb.append(getVersionName(context));
        sb.append(" \n");
        sb.append("Device: ");
        sb.append(getDeviceModelName());
        sb.append(" \n");
        sb.append("OS version: Android ");
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append(" (SDK ");
        sb.append(android.os.Build.VERSION.SDK_INT);
        sb.append(") \n");
        sb.append("Play Services version: ");
        sb.append(GoogleApiAvailability.getInstance().getApkVersion(context));
        sb.append(" \n");
        sb.append("Premium: ");
        sb.append(isPremium());
        sb.append(" \n");
        return sb.toString();
    }

    /**
     * Avoids repeating the maker when the model already starts with it, using a case-sensitive
     * match. Manufacturer "maker" with model "maker 5" gives "Maker 5"; with model "Z1" it gives
     * "Maker Z1".
     */
    private static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the sound's name, drops leading inverted punctuation, apostrophes and spaces,
     * then NFD-decomposes it so an accented first letter splits into base letter plus mark. "Élan"
     * thus yields "E". The name must keep at least one character after stripping.
     */
    public static String getFirstLatinLetter(Sound sound) {
        String mainSoundString = Normalizer.normalize(SoundsApplication.getInstance().getString(sound.getStringResourceId())
                .toUpperCase(Locale.getDefault())
                .replace("¡", "")
                .replace("¿", "")
                .replace("'", "")
                .replace(" ", ""),
            Normalizer.Form.NFD);

        // Ids with this prefix are grouped under the extra-sounds section title instead of a
        // letter.
        if(sound.getId().startsWith("zzzz_")) {
            return SoundsApplication.getInstance().getString(R.string.section_extra_sounds);
        } else {
            return mainSoundString.substring(0, 1);
        }
    }

    /**
     * Integer division truncates, so 12,345,678 shows as 12, and 45,600 shows as 45 in the
     * thousands format. Only the 1M–9M range passes a float, for example 2,500,000 becomes 2.5.
     */
    public static String getFormattedPopularity(int popularity) {
        if(popularity >= 10 * 1000 * 1000) {
            // 10+ millions
            return SoundsApplication.getInstance().getString(R.string.popularity_many_millions, (popularity / 1000000));
        } else if(popularity >= 1000 * 1000) {
            // 1M - 9M
            return SoundsApplication.getInstance().getString(R.string.popularity_millions, ((float) popularity) / 1000000);
        } else if(popularity >= 1000) {
            // 1K - 999K
            return SoundsApplication.getInstance().getString(R.string.popularity_thousands, (popularity / 1000));
        } else {
            // 0 - 999
            return SoundsApplication.getInstance().getString(R.string.popularity_normal, popularity);
        }
    }

    /**
     * The two arrays are parallel, with 12 entries each. Index i in the first is replaced by index
     * i in the second, so their order and lengths must stay in step.
     */
    private static final String[] stripCharactersOrg = {"'", "’", "-", " ", "¡", "¿", "!", "?", ",", "\"", ".", "·"};
    private static final String[] stripCharactersDst = {" ", " ", " ", " ", "",  "",  "",  "",  "",  "",   "",  "·"};
    /**
     * Lower-cases with the default locale, then applies every replacement in order. With
     * removeCharacters false, "Miau-miau!" becomes "miau miau"; with true, every listed character
     * including spaces is removed, giving "miaumiau".
     */
    public static String stripCharacters(String source, boolean removeCharacters) {
        source = source.toLowerCase();
        for(int i = 0; i < stripCharactersOrg.length; i++) {
            source = source.replace(stripCharactersOrg[i], removeCharacters ? "" : stripCharactersDst[i]);
        }
        return source;
    }

    /**
     * NFD splits accented letters into base plus combining mark, and the regex drops the marks, so
     * "é" becomes "e" before punctuation is stripped.
     */
    public static String removeDiacriticalMarksAndStrangeCharacters(String source) {
        String normalized = Normalizer.normalize(source, Normalizer.Form.NFD);
        String regex = "\\p{InCombiningDiacriticalMarks}+";
        String cleanString = normalized.replaceAll(regex, "");
        return stripCharacters(cleanString, false);
    }

    /**
     * Seeding Random with the id's hash makes the pick deterministic per id. getRandomLightColor
     * uses the identical seed and range, so both methods land on the same index and return a
     * matching base/light pair.
     */
    private static int getRandomColor(String soundId) {
        Random generator = new Random(soundId.hashCode() * 17L);
        int randomNumber = generator.nextInt(14);

        return switch (randomNumber) {
            case 0 -> 0xFFBBBBBB;
            case 1 -> 0xFF555555;
            case 2 -> 0xFFFF0000;
            case 3 -> 0xFF00FF00;
            case 4 -> 0xFF0000FF;
            case 5 -> 0xFFFFFF00;
            case 6 -> 0xFF00FFFF;
            case 7 -> 0xFFFF00FF;
            case 8 -> 0xFFFF8000; // Orange
            case 9 -> 0xFF80FF00;
            case 10 -> 0xFF00FF80;
            case 11 -> 0xFF0080FF;
            case 12 -> 0xFF8000FF; // Purple
            default -> 0xFFFF0080;
        };
    }

    private static int getRandomLightColor(String soundId) {
        Random generator = new Random(soundId.hashCode() * 17L);
        int randomNumber = generator.nextInt(14);

        return switch (randomNumber) {
            case 0 -> 0xFFDDDDDD;
            case 1 -> 0xFFAAAAAA;
            case 2 -> 0xFFBB8888;
            case 3 -> 0xFF66BB66;
            case 4 -> 0xFF8888BB;
            case 5 -> 0xFFBBBB66;
            case 6 -> 0xFF66BBBB;
            case 7 -> 0xFFBB88BB;
            case 8 -> 0xFFBB8066; // Orangish
            case 9 -> 0xFF80BB66; // Green apple
            case 10 -> 0xFF66BB80; // Green
            case 11 -> 0xFF6680BB;
            case 12 -> 0xFF8066BB; // Purple
            default -> 0xFFBB6680;
        };
    }

    /**
     * Any failure, not just a missing package, falls back to "Unknown" so debug info can always be
     * built.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isPremium() {
        return SharedPreferencesUtils.getBoolean("is_premium", false);
    }

    public static void openExternalUrl(Context context, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.toolbar_normal_bg_color));

        CustomTabsIntent customTabsIntent = builder.build();
        try {
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_link_cannot_be_opened, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The show call is posted to the view's queue so it runs after the focus request has been
     * processed; showing immediately can be ignored while the view is not yet focused.
     */
    public static void requestFocusAndShowKeyboard(View view) {
        view.requestFocus();
        view.post(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        });
    }

    public static void setBackgroundColorForImage(ImageView view, Sound sound) {
        // mutate() gives this view its own drawable state, so the colour filter does not spread to
        // other views sharing the same background resource.
        Drawable coloredDrawable = view.getBackground().mutate();
        // A layered background needs at least two layers. Layer 0 is the fill, multiplied by the
        // light colour, and layer 1 is the outline, multiplied by the base colour.
        if (coloredDrawable instanceof LayerDrawable) {
            int baseColor = getRandomColor(sound.getId());
            int lightColor = getRandomLightColor(sound.getId());
            LayerDrawable layerDrawable = (LayerDrawable) coloredDrawable;
            Drawable backgroundDrawable = layerDrawable.getDrawable(0).mutate();
            backgroundDrawable.setColorFilter(lightColor, PorterDuff.Mode.MULTIPLY);
            Drawable outlineDrawable = layerDrawable.getDrawable(1).mutate();
            outlineDrawable.setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);
        } else {
            coloredDrawable.setColorFilter(getRandomLightColor(sound.getId()), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Same two-layer tinting as setBackgroundColorForImage, but on a fresh copy of the button
     * background. The result is baked into a bitmap because RemoteViews cannot carry a colour
     * filter.
     */
    public static void setBackgroundColorForRemoteImageViewBorder(Context context, RemoteViews button, Sound sound) {
        Drawable bgDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_button, context.getTheme()).mutate();
        if (bgDrawable instanceof LayerDrawable) {
            int baseColor = getRandomColor(sound.getId());
            int lightColor = getRandomLightColor(sound.getId());
            LayerDrawable originalDrawable = (LayerDrawable) bgDrawable;
            Drawable backgroundDrawable = originalDrawable.getDrawable(0).mutate();
            backgroundDrawable.setColorFilter(lightColor, PorterDuff.Mode.MULTIPLY);
            Drawable outlineDrawable = originalDrawable.getDrawable(1).mutate();
            outlineDrawable.setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);
        } else {
            bgDrawable.setColorFilter(getRandomLightColor(sound.getId()), PorterDuff.Mode.MULTIPLY);
        }

        button.setImageViewBitmap(R.id.widget_sound_button_corners, drawableToBitmap(bgDrawable));
    }

    public static void setCircledImageForRemoteImageView(Context context, RemoteViews button, @DrawableRes int drawableRes) {
        // Crops the drawable into a circle by painting it as a shader
        Drawable originalDrawable = ResourcesCompat.getDrawable(context.getResources(), drawableRes, context.getTheme()).mutate();
        Bitmap bitmap;

        if(originalDrawable.getIntrinsicWidth() <= 0 || originalDrawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(originalDrawable.getIntrinsicWidth(), originalDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        // The source is drawn as a clamped bitmap shader, so only pixels inside the circle painted
        // below are copied and everything outside stays transparent.
        BitmapShader shader = new BitmapShader(drawableToBitmap(originalDrawable), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setAntiAlias(true);
        paint.setShader(shader);

        // The radius is half the shorter side, giving the largest centred circle. A 96x64 image
        // gets radius 32 at centre (48, 32).
        float radius = Math.min(originalDrawable.getIntrinsicHeight() / 2f, originalDrawable.getIntrinsicWidth() / 2f);
        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, radius, paint);

        button.setImageViewBitmap(R.id.widget_sound_button_image, bitmap);
    }
}
