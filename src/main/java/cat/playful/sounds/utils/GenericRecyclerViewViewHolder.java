/*
 * Caches a row's child views under string keys: setView stores a view, and getView returns null
 * for an unknown key. The typed getView uses Class.cast, which throws ClassCastException when the
 * type is wrong. Hashtable rejects null keys and values.
 */
package cat.playful.sounds.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Hashtable;

public class GenericRecyclerViewViewHolder extends RecyclerView.ViewHolder {

    private Hashtable<String, View> holder;

    public GenericRecyclerViewViewHolder (View view) {
        super(view);
        this.holder = new Hashtable<String, View>();
    }

    public View getView (final String key) {
        return this.holder.get(key);
    }

    public <T> T getView (final String key, Class<T> clazz) {
        return clazz.cast(this.getView(key));
    }

    public void setView (final String key, View view) {
        this.holder.put(key, view);
    }
}
