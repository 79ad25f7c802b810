/*
 * Shows a list of app entries, each a map with a name, a drawable and a component name, as
 * inflated card views in a RecyclerView. Holders share the adapter's list and forward clicks with
 * the clicked item to a listener that is static, so all adapters share it. Focus changes show or
 * hide a highlight view inside each card.
 */
package com.pelleren.launcher.view.adapter;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelleren.launcher.R;
import com.pelleren.launcher.view.activity.BaseActivity;

import java.util.List;
import java.util.Map;

public class AppAdapter extends RecyclerView.a<AppAdapter.AppViewHolder> {
    private List<Map<String, Object>> items;
    private BaseActivity context;
    private Boolean showIcons;
    /**
     * Static, so setOnItemClickListener on any adapter replaces the listener for every holder.
     */
    static OnItemClickListener clickListener;

    public AppAdapter() {
    }

    public AppAdapter(List<Map<String, Object>> items, BaseActivity context, Boolean showIcons) {
        this.items = items;
        this.context = context;
        this.showIcons = showIcons;
    }

    /**
     * Returns -1 for every package, so bindItem always sets the icon when the item has a drawable.
     */
    public static int indexOfPackage(String packageName) {
        return -1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int a() {
        // Reports zero items when the adapter was built without a list.
        return items == null ? 0 : items.size();
    }

    @Override
    public void a(AppViewHolder holder, int position) {
        this.bindItem(holder, position);
    }

    /**
     * Reads the "item_name", "item_type" and "item_symbol" keys. When "item_type" holds a
     * Drawable, "item_symbol" must be a ComponentName, or the cast throws.
     */
    public void bindItem(AppViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        holder.label.setText((String) item.get("item_name"));
        if (item.get("item_type") instanceof Drawable) {
            int index = indexOfPackage(((ComponentName) item.get("item_symbol")).getPackageName());
            if (index == -1)
                 holder.icon.setImageDrawable((Drawable) item.get("item_type"));
        }
    }

    @Override
    public AppViewHolder a(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    /**
     * Inflates without attaching to the parent, and hands the holder the same list reference so
     * clicks can look up items.
     */
    public AppViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.fragment_cardview_itemaplicacion, parent,false);
        return new AppViewHolder(v, parent, items);
    }

    public static class AppViewHolder extends RecyclerView.v implements View.OnClickListener, View.OnFocusChangeListener {
        protected ImageView icon;
        protected TextView label;
        protected List<Map<String, Object>> items;

        /**
         * Each card view listens for its own clicks and focus changes.
         */
        public AppViewHolder(View view, ViewGroup parent, List<Map<String, Object>> list) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.image_item_applicacion);
            this.label = (TextView) view.findViewById(R.id.description_item_home);
            this.items = list;
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click does nothing when no listener has been set.
            if (clickListener!=null)
                clickListener.onItemClick(v, items.get(this.d()));
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The highlight view is set to INVISIBLE rather than GONE, so the layout keeps its
            // space when focus leaves.
            view.findViewById(R.id.backgroundXX).setVisibility(hasFocus?View.VISIBLE:View.INVISIBLE);
        }
    }


    public static interface OnItemClickListener {
        void onItemClick(View view, Map<String, Object> item);
    }
}
