package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.selbero.azimov.model.Database;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * The host's part, under Robolectric: starts activities the app asks for, runs the main looper,
 * delivers results, and reads and taps what the top window shows, the way a person uses the screen.
 */
public class ScreenDriver {
    /**
     * Lets ViewAnimator run its own code, as a device does (robolectric.properties names it):
     * Robolectric's shadow keeps a shown child of its own that ViewSwitcher.getNextView does not
     * read, so an ImageSwitcher wrote every other picture into its hidden view.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /** The driver of the test that ran last: its activities would have gone with its process */
    private static ScreenDriver sLast;

    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<Integer> mRequestCodes = new ArrayDeque<>();
    /** The intents for other apps the app started, oldest first */
    private final Deque<Intent> mOutsideIntents = new ArrayDeque<>();
    private int mToastsSeen;
    /** A test's user agrees to the terms of use when they show; the launcher's user answers them */
    private boolean mAgreesToTerms = true;
    private ShadowActivity.PermissionsRequest mPermissionsAnswered;

    public <T extends Activity> ScreenDriver start(Class<T> activityClass, Intent intent) {
        // the app's statics (its bus) outlive a test: close the activities an earlier test left open
        if (sLast != null && sLast != this) {
            sLast.closeAll();
        }
        sLast = this;
        // the device's disks show the free space of the machine's disk
        long blocks = Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        for (File disk : new File[]{Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(disk, (int) blocks, (int) blocks, (int) blocks);
        }
        if (System.getProperty("launch.log") != null) {
            ShadowLog.stream = System.out;
        }
        mStack.push(Robolectric.buildActivity(activityClass, intent).setup());
        mRequestCodes.push(-1);
        return this;
    }

    public Activity activity() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** The next intent the app sent outside itself (a browser, the store, a share), or null. */
    public Intent nextOutsideIntent() {
        return mOutsideIntents.poll();
    }

    /** Runs the app for about the given real time: the looper, started and finished activities. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs until the condition holds, or the time is up; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity top = activity();
        if (top == null) {
            return;
        }
        playVideosToTheirEnd(top.getWindow().getDecorView());
        if (mAgreesToTerms && dialog() != null && find(topWindow(), top.getString(R.string.loader_terms_of_use_title)) != null) {
            tap(top.getString(R.string.Agree));
        }
        ShadowActivity shadow = shadowOf(top);
        // Robolectric keeps each start in two lists, with and without its request code: take it off both
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        Intent startedPlain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent started = forResult != null ? forResult.intent : startedPlain;
        if (started != null && started.getComponent() == null) {
            mOutsideIntents.add(started);
        }
        if (started != null && started.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                if (top.isFinishing()) {
                    pop();
                }
                mStack.push(Robolectric.buildActivity(cls, started).setup());
                mRequestCodes.push(forResult != null ? forResult.requestCode : -1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (top.isFinishing()) {
            int requestCode = mRequestCodes.peek();
            // Robolectric finds the request by the intent that started the finished activity
            Intent request = top.getIntent();
            pop();
            Activity parent = activity();
            if (parent != null && requestCode >= 0) {
                shadowOf(parent).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
    }

    /** The permissions that the screen on top asks for and the user has not answered yet, or null */
    public ShadowActivity.PermissionsRequest permissionsAsked() {
        ShadowActivity.PermissionsRequest asked = activity() == null ? null : shadowOf(activity()).getLastRequestedPermission();
        return asked == mPermissionsAnswered ? null : asked;
    }

    /** Answers the system's permission dialog: grants what the screen on top asks for, or refuses it. */
    public boolean answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest asked = permissionsAsked();
        if (asked == null) {
            return false;
        }
        mPermissionsAnswered = asked;
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return true;
    }

    /** Leaves the terms of use to the user, who answers them by a tap. */
    public ScreenDriver leaveTermsToTheUser() {
        mAgreesToTerms = false;
        return this;
    }

    /** Robolectric has no video decoder: a started video plays to its end at once, and its VideoView's completion listener hears so. */
    private void playVideosToTheirEnd(View view) {
        if (view instanceof VideoView && ((VideoView) view).isPlaying()) {
            MediaPlayer.OnCompletionListener listener = shadowOf((VideoView) view).getOnCompletionListener();
            ((VideoView) view).stopPlayback();
            if (listener != null) {
                listener.onCompletion(null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playVideosToTheirEnd(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Closes the activities it started, the way the system ends the app: a test's app then leaves nothing running for the next. */
    public void stop() {
        // a DB check the main screen began ends first: its flag outlives the test, and a flag left
        // on keeps the next test's start from checking
        runUntil(() -> !Database.isDatabaseDownloading(), 10000);
        while (!mStack.isEmpty()) {
            pop();
        }
    }

    /** Closes every activity this driver started, the top one first. */
    public void closeAll() {
        while (!mStack.isEmpty()) {
            try {
                pop();
            } catch (RuntimeException e) {
                // an activity left half-way by its test
            }
        }
    }

    private void pop() {
        ActivityController<? extends Activity> controller = mStack.pop();
        mRequestCodes.pop();
        controller.pause().stop().destroy();
    }

    /** The dialog on top, if one shows. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View topWindow() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity activity = activity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** What the top window shows: title, texts, list rows and buttons, a line each. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity == null) {
            return "(no activity: the app has closed)\n";
        }
        out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
        appendTexts(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("== dialog\n");
            if (dialog instanceof ProgressDialog) {
                out.append("  progress ").append(((ProgressDialog) dialog).getProgress()).append('\n');
            }
            appendTexts(dialog.getWindow().getDecorView(), out, "  ");
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > mToastsSeen) {
            mToastsSeen = toasts;
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void appendTexts(View view, StringBuilder out, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // a row on screen as the list shows it (filled in later by the app, maybe), else a new one
                View rowView = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()
                        ? list.getChildAt(i - list.getFirstVisiblePosition()) : adapter.getView(i, null, list);
                if (rowView == null || rowView.getVisibility() != View.VISIBLE) {
                    continue;
                }
                StringBuilder row = new StringBuilder();
                appendTexts(rowView, row, "");
                // the row's texts first, then its pictures
                List<String> parts = new ArrayList<>(Arrays.asList(row.toString().trim().split("\n")));
                parts.sort(Comparator.comparing(part -> part.startsWith("image: ")));
                out.append(indent).append("row ").append(i).append(": ").append(String.join(" | ", parts)).append('\n');
            }
            return;
        }
        if (view instanceof ImageView && describe((ImageView) view) != null) {
            out.append(indent).append("image: ").append(describe((ImageView) view)).append('\n');
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "switch" : view.isClickable() ? "button" : "text";
            if (view instanceof EditText && shown.length() == 0 && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (view instanceof CompoundButton) {
                shown = shown + (((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            if (shown.length() > 0) {
                out.append(indent).append(kind).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out, indent);
            }
        }
    }

    /** Taps the view, list row or dialog button that shows the text; false when none does. */
    public boolean tap(String text) {
        View window = topWindow();
        View view = find(window, text);
        if (view != null) {
            return click(view);
        }
        List<AdapterView<?>> lists = new ArrayList<>();
        collectLists(window, lists);
        for (AdapterView<?> list : lists) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (find(adapter.getView(i, null, list), text) != null) {
                    return list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                }
            }
        }
        return false;
    }

    /** Taps the view as a finger does: the view itself or the nearest one around it that takes taps, or its list row. */
    private boolean click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v.performClick();
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return view.performClick();
    }

    /** Presses and holds the view that shows the text: the nearest view around it that takes a long press, or its list row. */
    public boolean longPress(String text) {
        for (View v = find(topWindow(), text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable()) {
                return v.performLongClick();
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.getOnItemLongClickListener() != null
                        && list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** Types into the field with that hint, id name or text. */
    public boolean type(String field, String value) {
        View view = findField(topWindow(), field);
        if (view instanceof EditText) {
            ((EditText) view).setText(value);
            return true;
        }
        return false;
    }

    /** The user leaves the screen on top and comes back to it. */
    public void pauseAndResume() {
        mStack.peek().pause().resume();
    }

    /** The device turns: the activity on top is made again, with its saved state. */
    public void recreate() {
        mStack.peek().recreate();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (activity() != null) {
            activity().onBackPressed();
        }
    }

    public void menu() {
        if (activity() != null) {
            activity().openOptionsMenu();
        }
    }

    /**
     * What an image view shows: its picture's resource name, or its size and the colour at its
     * middle (a picture from the backend); null when it shows nothing.
     */
    private static String describe(ImageView view) {
        Drawable picture = view.getDrawable();
        if (picture == null) {
            return null;
        }
        int resId = shadowOf(picture).getCreatedFromResId();
        if (resId > 0) {
            return view.getResources().getResourceEntryName(resId);
        }
        if (picture instanceof ColorDrawable) {
            return String.format("#%06x", ((ColorDrawable) picture).getColor() & 0xffffff);
        }
        Bitmap bitmap = picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() : null;
        if (bitmap != null) {
            return String.format("%dx%d #%06x", bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff);
        }
        return picture.getClass().getSimpleName() + " " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight();
    }

    private View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ImageView && text.equalsIgnoreCase(describe((ImageView) view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findField(View view, String name) {
        if (view == null) {
            return null;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (name.equals(id) || (edit.getHint() != null && name.equalsIgnoreCase(edit.getHint().toString()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findField(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void collectLists(View view, List<AdapterView<?>> lists) {
        if (view instanceof AdapterView) {
            lists.add((AdapterView<?>) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectLists(group.getChildAt(i), lists);
            }
        }
    }
}
