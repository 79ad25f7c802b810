/*
 * Lays items out in a GridView, whereas the real RecyclerView leaves that to a LayoutManager.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * Stand-in for the support library's RecyclerView under its short member names: a framework
 * GridView whose items are created and bound through the adapter a, each holder v knowing its
 * position.
 */
public class RecyclerView extends GridView {

    public RecyclerView(Context context) {
        super(context);
    }

    public void setAdapter(final a adapter) {
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.a();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                // View type is always 0; the real RecyclerView asks the adapter's getItemViewType.
                v holder = convertView == null ? adapter.a(parent, 0) : (v) convertView.getTag();
                holder.itemView.setTag(holder);
                holder.position = position;
                adapter.a(holder, position);
                return holder.itemView;
            }
        });
    }

    public abstract static class a<VH extends v> {

        public abstract int a();

        public abstract void a(VH holder, int position);

        public abstract VH a(ViewGroup parent, int viewType);
    }

    public abstract static class v {

        public final View itemView;
        private int position = -1;

        public v(View itemView) {
            this.itemView = itemView;
        }

        public final int d() {
            return position;
        }
    }
}
