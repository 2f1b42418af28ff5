package com.selbero.azimov.pojo.sections;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Launches an outside app (style ACTION_LAUNCH_EXTERNAL), as the section's options name it:
 * {"package": android package, "link": url, "text": button label}. A tap starts the app when it is
 * installed, else opens the link ("{:column:}" tokens take the item's values), else the app's
 * store page. Not attached when the options name neither.
 */
public class ActionLaunchSection extends DetailsSectionImpl {

    private final String mPackage;
    private final String mLink;
    private final String mText;

    public ActionLaunchSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
        mPackage = mStyleOptions.optString("package");
        mLink = dataObject.formatObjectValues(getContext(), mStyleOptions.optString("link"), null, true);
        mText = mStyleOptions.optString("text");
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_action_button, null);
        final Button button = (Button) view.findViewById(R.id.btn_action);
        button.setText(TextUtils.isEmpty(mText) ? getContext().getString(R.string.action_launch_open) : mText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch();
            }
        });
        return view;
    }

    private void launch() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = TextUtils.isEmpty(mPackage) ? null
                : activity.getPackageManager().getLaunchIntentForPackage(mPackage);
        if (intent == null) {
            final String url = !TextUtils.isEmpty(mLink) ? mLink : "market://details?id=" + mPackage;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        activity.startActivity(intent);
    }

    @Override
    public Status getStatus() {
        return TextUtils.isEmpty(mPackage) && TextUtils.isEmpty(mLink) ? Status.NOT_ATTACHED : Status.VISIBLE;
    }
}
