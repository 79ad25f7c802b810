/*
 * Builds its view as a RecyclerView backed by an AppAdapter over the list given to setItems. The
 * column count and the large-image flag are read from the fragment arguments. setItems must be
 * called before onCreateView, because the adapter receives the list at that point. The arguments
 * bundle must also be set, or the first getInt call fails.
 */
package com.pelleren.launcher.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelleren.launcher.view.activity.BaseActivity;
import com.pelleren.launcher.view.adapter.AppAdapter;

import java.util.List;
import java.util.Map;

/**
 * Shows the launcher items in a grid of "numeroElementos" columns. A click starts the item's
 * intent, stored under "file_path".
 */
public class AppGridFragment extends Fragment {

    private List<Map<String, Object>> items;

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        RecyclerView grid = new RecyclerView(getActivity());
        grid.setNumColumns(arguments.getInt("numeroElementos"));

        // The host activity is cast to BaseActivity, so hosting this fragment in any other
        // activity throws ClassCastException.
        AppAdapter adapter = new AppAdapter(items, (BaseActivity) getActivity(), arguments.getBoolean("imagenGrande"));
        adapter.setOnItemClickListener(new AppAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Map<String, Object> item) {
                // The map value must be an Intent; any other type throws ClassCastException on
                // click.
                startActivity((Intent) item.get("file_path"));
            }
        });
        grid.setAdapter(adapter);
        return grid;
    }
}
