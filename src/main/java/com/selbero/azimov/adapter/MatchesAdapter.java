package com.selbero.azimov.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.azimov.factories.MatchRowFactory;
import com.selbero.azimov.pojo.MatchGroup;
import com.selbero.azimov.pojo.MatchRow;

import java.util.List;

/**
 * The rows of the matches list, one per MatchGroup, built by the MatchRowFactory.
 */
public class MatchesAdapter extends BaseAdapter {

    private final List<MatchGroup> mGroups;
    private final View.OnLongClickListener mOnLongClick;
    private final View.OnClickListener mOnClick;
    private final MatchRowFactory mRowFactory;

    /**
     * @param groups the groups shown; the list is read each time, so changes show after
     *               notifyDataSetChanged
     */
    public MatchesAdapter(List<MatchGroup> groups, View.OnLongClickListener onLongClick,
            View.OnClickListener onClick, MatchRowFactory rowFactory) {
        mGroups = groups;
        mOnLongClick = onLongClick;
        mOnClick = onClick;
        mRowFactory = rowFactory;
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public MatchGroup getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mRowFactory.getRow(parent.getContext(), (MatchRow) convertView, getItem(position),
                mOnLongClick, mOnClick);
    }
}
