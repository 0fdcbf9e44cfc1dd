/*
 * Shows login-info tags as rows; tapping a tag selects it and reveals its delete button, and
 * either that button or a second tap deselects it. Selections are kept in a map from position to
 * tag, at most six at a time, and after each change the listener receives the current count.
 * getList returns the selected tags in the map's iteration order, which need not follow position
 * order. The click handlers call the listener directly, so setListener must be called before the
 * first tap.
 */
package com.brirebex.musicclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.R;
import com.brirebex.musicclient.api.LoginInfoTag;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdapterLogininfoTypeTotal extends BaseAdapter {

    private Context context;
    private List<LoginInfoTag> list;
    /**
     * Maps each position to its selected LoginInfoTag; a position is selected exactly when it is a
     * key in this map.
     */
    private Map<Integer, Object> map;
    private TextCheckListener listener;

    public interface TextCheckListener {
        public void checkChange(int count);
    }

    @SuppressLint("UseSparseArrays")
    public AdapterLogininfoTypeTotal(Context context, List<LoginInfoTag> list) {
        this.context = context;
        this.list = list;
        map = new HashMap<Integer, Object>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setListener(TextCheckListener listener) {
        this.listener = listener;
        // Reports a count of 0 at once, whatever the map currently holds.
        listener.checkChange(0);
    }

    /**
     * Builds a new list on every call, so changing the returned list leaves the selections
     * unchanged.
     */
    public List<LoginInfoTag> getList() {
        List<LoginInfoTag> list = new ArrayList<LoginInfoTag>();
        Iterator<Map.Entry<Integer, Object>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Object> entry = iter.next();
            list.add((LoginInfoTag) entry.getValue());
        }
        return list;
    }

    // Returns true only when the item was newly selected
    private boolean checkAndAdd(int position, Button btn) {
        boolean added = false;
        if (!map.containsKey(position)) {
            // The cap is checked before adding: with six tags selected, a seventh tap only shows
            // the limit message, so the map never holds more than six.
            if (map.size() > 5) {
                MRadarUtil.show(context, R.string.logininfo_max_size);
            } else {
                map.put(position, getItem(position));
                btn.setVisibility(View.VISIBLE);
                added = true;
            }
        }
        return added;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_logininfo_type_total, null);
            holder = new ViewHolder();
            holder.frame = (FrameLayout) view.findViewById(R.id.frame);
            holder.text = (TextView) view.findViewById(R.id.item_text_type);
            holder.img = (Button) view.findViewById(R.id.item_img_del);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Button btn = holder.img;
        holder.text.setText(list.get(position).getTag_name());

        holder.frame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A false result means the tag was already selected or the cap was reached; the
                // removal then deselects the tag, or does nothing for an unselected one, and in
                // both cases the button is hidden.
                if (!checkAndAdd(position, btn)) {
                    map.remove(position);
                    btn.setVisibility(View.GONE);
                }
                listener.checkChange(map.size());
            }
        });

        // The delete button deselects the tag directly, reports the new count and hides itself.
        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                map.remove(position);
                listener.checkChange(map.size());
                view.setVisibility(View.GONE);

            }
        });

        // Button visibility is rebuilt from the map on every bind, since a recycled row may still
        // show another tag's state.
        if (map.containsKey(position)) {
            holder.img.setVisibility(View.VISIBLE);
        } else {
            holder.img.setVisibility(View.GONE);
        }

        return view;
    }

    class ViewHolder {
        TextView text;
        Button img;
        FrameLayout frame;

    }
}
