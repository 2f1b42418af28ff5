package com.selbero.azimov.pojo.menuitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PushStatusChanged;
import com.squareup.otto.Subscribe;

/**
 * The menu row for the push messages: the title and the number of unread messages, kept up to
 * date while the row shows.
 */
public class PushMessageMenuItem extends StandardMenuItem {

    public PushMessageMenuItem(NavigationItem item) {
        super(item);
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null || row.getId() != R.id.menu_row_push) {
            row = LayoutInflater.from(context).inflate(R.layout.menu_row_push, parent, false);
            row.addOnAttachStateChangeListener(new UnreadCountUpdater((TextView) row.findViewById(R.id.menu_row_count)));
        }
        final TextView title = (TextView) row.findViewById(R.id.menu_row_title);
        title.setText(mItem.getTitle());
        showUnreadCount((TextView) row.findViewById(R.id.menu_row_count));
        return row;
    }

    /**
     * Shows the number of unread push messages; nothing when there are none.
     */
    private static void showUnreadCount(TextView countView) {
        final PersistentStorage storage = new PersistentStorage();
        storage.open(countView.getContext());
        final int unread = storage.pushUnreadMessageCount();
        storage.close();
        countView.setText(String.valueOf(unread));
        countView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Listens for push changes while its row is on screen, and shows the new unread count.
     */
    private static class UnreadCountUpdater implements View.OnAttachStateChangeListener {

        private final TextView mCountView;

        UnreadCountUpdater(TextView countView) {
            mCountView = countView;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            BusProvider.register(this);
            showUnreadCount(mCountView);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            BusProvider.unregister(this);
        }

        @Subscribe
        public void onPushStatusChanged(PushStatusChanged event) {
            showUnreadCount(mCountView);
        }
    }
}
