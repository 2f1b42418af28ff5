/*
 * Shows the stream held by SocialMessageStore and turns taps into SocialMessageApi calls: sync on
 * open, like, comment and delete. Every redraw goes through reload, which gives the store the
 * current tag filter, copies its messages into mMessages and records the store version. Reload
 * runs when the filter changes, on each SocialMessagesUpdated bus event, and on resume when the
 * store's version differs from the one last shown. The row adapter reads only mMessages and binds
 * every part of a recycled row afresh.
 */
package com.selbero.azimov.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.SocialLikesStore;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.otto.SocialMessagesUpdated;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialMessageApi;
import com.selbero.azimov.store.SocialMessageStore;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The private social network stream (/psn): its messages, newest first, with their pictures,
 * hashtags, likes and comments. A tag shows only the messages that have it (/psn?tag=x, or a tap on
 * a tag); the user writes a post (/psn_post), likes, comments, and deletes their own messages.
 * The stream is synced with the backend when it opens.
 */
public class Private_Social_Network_Fragment extends AzimovFragmentImpl {

    /** The route of the post screen */
    public static final String ROUTE_POST = "/psn_post";

    /**
     * Query parameter of the fragment's nav uri that names the tag to filter by.
     */
    private static final String PARAM_TAG = "tag";

    /**
     * Snapshot of the store's messages taken by reload; the adapter reads only this list, so what
     * is shown changes only there.
     */
    private final List<SocialMessage> mMessages = new ArrayList<>();
    private MessageAdapter mAdapter;
    private TextView mTvFilter;
    /**
     * Tag whose messages are shown, or null for the whole stream; an empty tag from the nav is
     * turned into null before it gets here.
     */
    private String mTagFilter;
    /**
     * Store version as of the last reload; it stays -1 until then, so the first onResume reloads
     * unless the store itself reports -1.
     */
    private int mShownVersion = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_psn_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView list = (ListView) view.findViewById(R.id.psn_list);
        mAdapter = new MessageAdapter();
        list.setAdapter(mAdapter);
        // With no messages, for instance under a tag no message carries, the list shows psn_empty
        // instead.
        list.setEmptyView(view.findViewById(R.id.psn_empty));
        mTvFilter = (TextView) view.findViewById(R.id.psn_filter);
        mTvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the filter label drops the filter and reloads the whole stream.
                setTagFilter(null);
            }
        });
        view.findViewById(R.id.psn_write_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the post screen; when the user comes back, onResume sees the store's new
                // version and reloads.
                ReplaceInfoUtil.post(new Nav(ROUTE_POST));
            }
        });
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);
        // Registered before the sync below starts, so SocialMessagesUpdated events posted later
        // reach onSocialMessagesUpdated.
        registerForBus();
        final Nav nav = getNavFromArgs();
        // For /psn?tag=food the tag is "food"; with no nav or no tag parameter it is null, and
        // /psn?tag= gives an empty string that the next line turns into null.
        final String tag = nav != null ? nav.toUri().getQueryParameter(PARAM_TAG) : null;
        // setTagFilter touches mTvFilter, so the views from onViewCreated must already exist; it
        // also draws the list once from what the store holds before the sync.
        setTagFilter(TextUtils.isEmpty(tag) ? null : tag);
        // The sync starts after the filter is set; what it brings shows only through a later
        // reload.
        SocialMessageApi.getInstance().syncMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from the post screen, or after changes made while away
        if (mShownVersion != SocialMessageStore.getInstance().getVersion()) {
            reload();
        }
    }

    @Subscribe
    public void onSocialMessagesUpdated(SocialMessagesUpdated ev) {
        // Redraws from the store on every update event, whatever changed.
        reload();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.psn_title);
    }

    private void setTagFilter(String tag) {
        mTagFilter = tag;
        // With no tag the label is hidden and its text left as it was.
        mTvFilter.setVisibility(tag != null ? View.VISIBLE : View.GONE);
        if (tag != null) {
            mTvFilter.setText(getString(R.string.psn_filter, tag));
        }
        reload();
    }

    private void reload() {
        // Bus events or a filter change can come while there is no view; nothing is drawn and
        // mShownVersion is left as it was, so onResume still sees a differing version and catches
        // up.
        if (getView() == null) {
            return;
        }
        final SocialMessageStore store = SocialMessageStore.getInstance();
        // The filter is set on the shared store before its messages are read, so the list holds
        // what the store returns for this tag.
        store.setTagFilter(mTagFilter);
        // Recorded at the same moment the messages are read, so the compare in onResume matches
        // exactly what was drawn.
        mShownVersion = store.getVersion();
        mMessages.clear();
        mMessages.addAll(store.getMessages());
        mAdapter.notifyDataSetChanged();
    }

    private void comment(final SocialMessage message) {
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.psn_comment_hint);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.psn_comment)
                .setView(input)
                .setPositiveButton(R.string.dm_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace is trimmed; an empty or blank comment sends nothing and
                        // tracks no event, though the dialog still closes.
                        final String text = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            // Sent by the message's UUID, not by its position in the list.
                            SocialMessageApi.getInstance().commentMessage(message.getUUID(), text);
                            Analytics.getInstance().trackEvent(getNav(), Analytics.ACTION_PSN_MESSAGE_REPLIED, null);
                        }
                    }
                })
                .setNegativeButton(R.string.psn_upload_cancel, null)
                .show();
    }

    private static String authorName(long serial) {
        // A serial of zero or below gives an empty name, which the rows show as psn_anonymous.
        return serial > 0 ? new Attendee(serial).name() : "";
    }

    /**
     * The message rows
     */
    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public SocialMessage getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever reload filters or reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each bind, including the ones
            // emptied or hidden.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.psn_message_row, parent, false);
            final SocialMessage message = getItem(position);
            final String uuid = message.getUUID();
            final Attendee user = AttendeeApi.getInstance().getCurrentAttendee();

            // A message without an author, or whose author serial gives an empty name, shows as
            // psn_anonymous.
            final String author = message.isAuthorExist() ? authorName(message.getAuthorId()) : null;
            ((TextView) view.findViewById(R.id.psn_author)).setText(TextUtils.isEmpty(author)
                    ? getString(R.string.psn_anonymous) : author);
            ((TextView) view.findViewById(R.id.psn_date)).setText(message.getDate() != null
                    ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(message.getDate()) : "");
            ((TextView) view.findViewById(R.id.psn_text)).setText(message.getMessage());

            // each tag shows the stream of that tag
            final LinearLayout tags = (LinearLayout) view.findViewById(R.id.psn_tags);
            // Clears the tag views left from the message this recycled row showed before.
            tags.removeAllViews();
            for (final String tag : message.getHashTags()) {
                final TextView tagView = new TextView(parent.getContext());
                tagView.setText("#" + tag);
                tagView.setPadding(0, 0, 16, 0);
                tagView.setTextColor(getResources().getColor(R.color.psn_tag_color));
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Filters the stream to this tag and reloads, the same call the nav tag
                        // parameter goes through.
                        setTagFilter(tag);
                    }
                });
                tags.addView(tagView);
            }

            // the uploaded picture, else the local one not uploaded yet
            final ImageView picture = (ImageView) view.findViewById(R.id.psn_picture);
            // Clears the recycled row's old picture so it isn't shown while the new one loads.
            picture.setImageDrawable(null);
            // A picture with a url wins; the local image path is used only when there is no url,
            // decoded from the file at screen size on the spot.
            if (message.getPicture() != null && !TextUtils.isEmpty(message.getPicture().getUrl())) {
                picture.setVisibility(View.VISIBLE);
                ImageUtil.PopulateImageView.with(picture, message.getPicture().getUrl()).run();
            } else if (!TextUtils.isEmpty(message.getImagePath())) {
                picture.setVisibility(View.VISIBLE);
                picture.setImageBitmap(ImageUtil.decodeBitmapAtScreenSize(new File(message.getImagePath())));
            } else {
                picture.setVisibility(View.GONE);
            }

            // likes
            final List<SocialMessage.Like> likes = message.getLikes();
            final List<String> names = new ArrayList<>();
            for (SocialMessage.Like like : likes) {
                names.add(like.getUserName());
            }
            final TextView likesView = (TextView) view.findViewById(R.id.psn_likes);
            // Hidden when there are no likes; the text is set anyway so a recycled row never keeps
            // another message's names.
            likesView.setVisibility(likes.isEmpty() ? View.GONE : View.VISIBLE);
            likesView.setText(getString(R.string.psn_liked_by, TextUtils.join(", ", names)));
            // Whether the current user liked the message comes from SocialLikesStore, not from the
            // likes list.
            final boolean liked = SocialLikesStore.getInstance().isLikedByUser(uuid);
            final Button like = (Button) view.findViewById(R.id.psn_like);
            // The label carries the like count, e.g. psn_unlike formatted with 3 when the user is
            // one of three likers.
            like.setText(getString(liked ? R.string.psn_unlike : R.string.psn_like, likes.size()));
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles from the state read at bind time: liked sends false, otherwise true;
                    // the label stays as it is until the row is bound again.
                    SocialMessageApi.getInstance().likeMessage(uuid, !liked);
                    Analytics.getInstance().trackEvent(getNav(), Analytics.ACTION_PSN_MESSAGE_LIKE_SELECTED, null);
                }
            });

            // comments
            final LinearLayout comments = (LinearLayout) view.findViewById(R.id.psn_comments);
            comments.removeAllViews();
            for (Comment comment : message.getComments()) {
                final TextView commentView = new TextView(parent.getContext());
                // Anonymous comments, and authors whose serial gives no name, read as
                // psn_anonymous; the others read as "Name: text".
                final String name = comment.isAnonymous() ? null : authorName(comment.getAttendeeId());
                commentView.setText((TextUtils.isEmpty(name) ? getString(R.string.psn_anonymous) : name)
                        + ": " + comment.getMessage());
                comments.addView(commentView);
            }
            view.findViewById(R.id.psn_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    comment(message);
                }
            });

            // the user's own messages can be deleted
            final View delete = view.findViewById(R.id.psn_delete);
            // Only the current attendee's own messages: with no current attendee, or a message
            // without an author, the button stays hidden.
            final boolean own = user != null && message.isAuthorExist() && user.serial() == message.getAuthorId();
            delete.setVisibility(own ? View.VISIBLE : View.GONE);
            // The listener is set on every row but can only be tapped where the button is visible.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row stays in the list until the store updates and reload copies the
                    // messages again.
                    SocialMessageApi.getInstance().deleteMessage(uuid);
                    Analytics.getInstance().trackEvent(getNav(), Analytics.ACTION_PSN_MESSAGE_DELETED, null);
                }
            });
            return view;
        }
    }
}
