/*
 * Builds a developer settings screen entirely in code. It holds switches that write flags straight
 * to the Prefs singleton, a button that posts a typed navigation path, and date and time pickers
 * that store an override datetime in Prefs. It also shows a block of device and build details and
 * has a button that rewrites the stored schema version. Outside debug builds the finished view is
 * hidden and shown again only when the text typed into a dialog matches a constant. The pickers
 * are separate DialogFragments that, after saving, call back through a Handler into this fragment
 * to refresh the date and time buttons, so onCreateView must have created those buttons first.
 */
package com.pritelor.core.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pritelor.core.model.Prefs;
import com.pritelor.core.view.BarLayout;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SetTextI18n")
public class Debug_Fragment extends AzimovFragmentImpl {

  /**
   * Compared with equals against the dialog text in onViewCreated, so only an exact,
   * case-sensitive match reveals the screen outside debug builds.
   */
  private static final String TOP_SECRET_PASS = "DEBUG_PASSWORD_PLACEHOLDER";

  /**
   * Both buttons are created in onCreateView and read by updateDateAndTime, which therefore must
   * not run before the view is built.
   */
  private Button mDateButton;
  private Button mTimeButton;
  /**
   * Shared by both text dialogs. Only the navigation dialog writes it, but both prefill their
   * input from it, and it lasts only as long as this fragment instance.
   */
  private String mLastPathEntered = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerForBus();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = getActivity();
    final ScrollView scrollView = new ScrollView(context);
    final int pad = Util.dpToPixel(8);
    scrollView.setPadding(pad, pad, pad, pad);

    final LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    scrollView.addView(layout);

    final LinearLayout.LayoutParams layoutParams =
      new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    // May be null, and every label checks for that and then keeps the platform's default text
    // colour.
    final Integer textColor =
      Theme.GetColor.with(context).res(R.color.debug_text).getColor();

    final Switch debugModeSwitch = new Switch(context);
    debugModeSwitch.setText("Debug Mode");
    if (textColor != null) {
      debugModeSwitch.setTextColor(textColor);
    }
    // Each switch starts from the value in Prefs and writes back on every toggle, so there is no
    // separate save step and no cancel.
    debugModeSwitch.setChecked(Prefs.getInstance().getDebugMode());
    debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.getInstance().setDebugMode(isChecked);
      }
    });
    layout.addView(debugModeSwitch, layoutParams);
    final Switch showComingSoonPidsSwitch = new Switch(context);
    showComingSoonPidsSwitch.setText("Show Coming Soon PIDs");
    if (textColor != null) {
      showComingSoonPidsSwitch.setTextColor(textColor);
    }
    showComingSoonPidsSwitch.setChecked(Prefs.getInstance().getShowComingSoonPids());
    showComingSoonPidsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.getInstance().setShowComingSoonPids(isChecked);
      }
    });
    layout.addView(showComingSoonPidsSwitch, layoutParams);
    final Switch disableSslPinningSwitch = new Switch(context);
    disableSslPinningSwitch.setText("Disable SSL Pinning");
    if (textColor != null) {
      disableSslPinningSwitch.setTextColor(textColor);
    }
    disableSslPinningSwitch.setChecked(Prefs.getInstance().getDebugDisableSslPinning());
    disableSslPinningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.getInstance().setDebugDisableSslPinning(isChecked);
      }
    });
    layout.addView(disableSslPinningSwitch, layoutParams);
    Switch showHiddenFeedback = new Switch(context);
    showHiddenFeedback.setText("Show hidden feedback");
    if (textColor != null) {
      showHiddenFeedback.setTextColor(textColor);
    }
    showHiddenFeedback.setChecked(Prefs.getInstance().getShowHiddenFeedback());
    showHiddenFeedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.getInstance().setShowHiddenFeedback(isChecked);
      }
    });
    layout.addView(showHiddenFeedback, layoutParams);

    addOpenNavButton(layout);
    // The password-logging button is added only in debug builds, while everything else is built in
    // every build and only hidden later.
    if (Util.isDebugBuild()) {
      addGetAttendeeDb(layout);
    }

    final TextView dateLabel = new TextView(context);
    dateLabel.setText("Date and Time");
    if (textColor != null) {
      dateLabel.setTextColor(textColor);
    }
    layout.addView(dateLabel, layoutParams);

    final BarLayout dateBar = new BarLayout(context);
    layout.addView(dateBar, layoutParams);

    mDateButton = new Button(context);
    mDateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickDate();
      }
    });
    dateBar.addView(mDateButton);

    mTimeButton = new Button(context);
    mTimeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickTime();
      }
    });
    dateBar.addView(mTimeButton);

    final Button clearDateButton = new Button(context);
    clearDateButton.setText("Clear");
    clearDateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Storing null makes both buttons read "Not set" and makes the next date pick fall back to
        // noon for its time.
        Prefs.getInstance().setDebugDatetime(null);
        updateDateAndTime();
      }
    });
    dateBar.addView(clearDateButton);

    final TextView configurationLabel = new TextView(context);
    configurationLabel.setText("Configuration");
    if (textColor != null) {
      configurationLabel.setTextColor(textColor);
    }
    layout.addView(configurationLabel, layoutParams);

    final TextView configurationDetails = new TextView(context);
    // Builds one multi-line block in which each entry ends in a newline. The optional entries
    // further down are left out entirely when their value is null or empty, rather than printed
    // blank.
    StringBuilder sb = new StringBuilder();
    sb.append("Device: ")
      .append(Build.BRAND)
      .append(" ")
      .append(Build.DEVICE)
      .append(" ")
      .append(Build.MODEL)
      .append("\n");
    sb.append("OS: ")
      .append(Build.VERSION.RELEASE)
      .append("\n");
    sb.append("PID: ")
      .append(Model.getPid())
      .append("\n");
    sb.append("Eventbase Product Version: ")
      .append(context.getString(R.string.product_version))
      .append("\n");
    sb.append("App Version: ")
      .append(Util.version(context))
      .append("\n");
    String scheduleVersion = Integer.toString(Database.getDatabaseVersion());
    if (scheduleVersion != null && scheduleVersion.length() > 0) {
      // The same "S " or "L " prefix rule, driven by Settings.isDebug(), is applied to both
      // database versions below.
      final String prefix = Settings.isDebug() ? "S " : "L ";
      sb.append("Schedule DB Version: ")
        .append(prefix)
        .append(scheduleVersion)
        .append("\n");
    }
    String attendeeVersion = AttendeeApi.getInstance().getCurrentDBVersion(context);
    if (attendeeVersion != null && attendeeVersion.length() > 0) {
      final String prefix = Settings.isDebug() ? "S " : "L ";
      sb.append("Attendee DB Version: ")
        .append(prefix)
        .append(attendeeVersion)
        .append("\n");
    }
    String apid = PushServiceAdapter.getInstance().getDevicePushId();
    if (apid != null && apid.length() > 0) {
      sb.append("UA Device Token: ")
        .append(apid)
        .append("\n");
    }
    String cacheFolder = Model.getAppCacheFolder(context);
    if (cacheFolder != null && cacheFolder.length() > 0) {
      sb.append("Cache folder: ")
        .append(cacheFolder)
        .append("\n");
    }
    configurationDetails.setText(sb.toString());
    if (textColor != null) {
      configurationDetails.setTextColor(textColor);
    }
    final int p = Util.dpToPixel(4);
    configurationDetails.setPadding(p, p, p, p);
    layout.addView(configurationDetails, layoutParams);

    // Runs after the date and time buttons exist, so they show the stored override, or "Not set",
    // as soon as the screen appears.
    updateDateAndTime();

    // Added after the configuration text, so this button sits at the bottom of the list.
    addClearDatabaseVersionButton(layout);

    return scrollView;
  }

  /**
   * The button is added without layout params, so it takes the LinearLayout's defaults rather than
   * the explicit MATCH_PARENT and WRAP_CONTENT used by the other buttons.
   */
  private void addClearDatabaseVersionButton(LinearLayout layout) {
    Button bnClearVersion = new Button(layout.getContext());
    bnClearVersion.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContentValues values = new ContentValues();
        values.put("db_version", 1);
        // A null where clause updates every row of the info table, so every row gets db_version 1.
        // The write runs on the thread that delivers the click.
        Database.getDB().getSQLiteDatabase().update("info", values, null, null);
      }
    });
    bnClearVersion.setText("Clear DB Version");
    layout.addView(bnClearVersion);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Outside debug builds the screen stays hidden until the password is entered
    if (!Util.isDebugBuild()) {
      // The view is hidden rather than left unbuilt, so a correct entry only has to switch
      // visibility back on.
      view.setVisibility(View.GONE);

      // a plain dialog: the support library refuses to show an anonymous DialogFragment
          final EditText path = new EditText(getContext());
          // Fixed black text, independent of the themed debug_text colour used for the rest of
          // this screen.
          path.setTextColor(Color.BLACK);
          // Prefilled from the navigation dialog's last entry, not from an earlier password
          // attempt, because only the navigation dialog writes this field.
          path.setText(mLastPathEntered);
          new AlertDialog.Builder(getActivity())
            .setView(path)
            .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // On a mismatch nothing happens and the dialog closes, leaving the view hidden.
                // The prompt appears again only when onViewCreated runs for a new view.
                if (path.getText().toString().equals(TOP_SECRET_PASS)) {
                  view.setVisibility(View.VISIBLE);
                }
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cancelling also leaves the screen hidden for the life of this view.
                dialog.dismiss();
              }
            })
            .show();
    }
  }

  /**
   * Adds a full-width button that asks for a path and hands it to ReplaceInfoUtil.post as a Nav.
   * This fragment does nothing further with the path.
   */
  private void addOpenNavButton(LinearLayout layout) {
    final Button button = new Button(layout.getContext());
    button.setText(R.string.debug_open_nav);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // a plain dialog: the support library refuses to show an anonymous DialogFragment
            final EditText path = new EditText(getContext());
            path.setTextColor(Color.BLACK);
            // The last path entered is preloaded, so a repeated try only needs an edit.
            path.setText(mLastPathEntered);
            new AlertDialog.Builder(getActivity())
              .setView(path)
              .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The text is kept, so the next dialog is prefilled with it.
                  mLastPathEntered = String.valueOf(path.getText());
                  // Parsed leniently, so a path with a space or another character a URI does not
                  // allow is taken as typed rather than thrown on.
                  ReplaceInfoUtil.post(new Nav(mLastPathEntered));
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .show();
      }
    });

    layout.addView(button, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Adds a button that writes the attendee database password to the log under the tag "Debug".
   * onCreateView calls this only in debug builds.
   */
  private void addGetAttendeeDb(LinearLayout layout) {
    final Button button = new Button(layout.getContext());
    button.setText(R.string.debug_print_attendee_pass);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("Debug", "Attendee Pass " + AttendeeApi.getInstance().getDBPass());
      }
    });

    layout.addView(button, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Only delegates to super, so it behaves the same as not overriding.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Reads the override from Prefs on every call instead of caching it, so the buttons reflect
   * whatever the pickers or Clear just stored. Both buttons show "Not set" together when nothing
   * is stored, and otherwise use the default locale's date and time formats.
   */
  private void updateDateAndTime() {
    Date date = Prefs.getInstance().getDebugDateTime();
    mDateButton.setText(date == null ? "Not set" : SimpleDateFormat.getDateInstance().format(date));
    mTimeButton.setText(date == null ? "Not set" : SimpleDateFormat.getTimeInstance().format(date));
  }

  /**
   * The handler is passed through a field rather than fragment arguments, and its only effect is
   * to make this fragment refresh its two buttons.
   */
  private void pickDate() {
    DatePickerFragment fragment = new DatePickerFragment();
    // The no-argument Handler constructor binds to the looper of the calling thread, which here is
    // the thread that delivered the button click.
    fragment.mDismissHandler = new DateTimeDialogDismissHandler(this);
    fragment.show(
      getActivity().getSupportFragmentManager(),
      "datePicker");
  }

  private void pickTime() {
    TimePickerFragment fragment = new TimePickerFragment();
    fragment.mDismissHandler = new DateTimeDialogDismissHandler(this);
    fragment.show(
      getActivity().getSupportFragmentManager(),
      "timePicker");
  }

  /**
   * Holds a direct reference to the fragment. Every message, whatever it contains, triggers one
   * refresh of the date and time buttons.
   */
  private static class DateTimeDialogDismissHandler extends Handler {
    final Debug_Fragment mFragment;

    DateTimeDialogDismissHandler(Debug_Fragment fragment) {
      mFragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      mFragment.updateDateAndTime();
    }
  }

  /**
   * Sets only the hour and minute of the stored override and keeps its date. When no override is
   * stored, it starts from the current moment instead.
   */
  public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    Handler mDismissHandler;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The picker opens at the current clock time, not at the stored override.
      final Calendar c = Calendar.getInstance();
      final int hour = c.get(Calendar.HOUR_OF_DAY);
      final int minute = c.get(Calendar.MINUTE);

      // Whether the picker uses 24-hour mode follows the device's setting.
      return new TimePickerDialog(getActivity(), this, hour, minute,
        DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      // Seconds and milliseconds come from the old value, or from now when none is stored. For
      // example, a stored 09:30:45 changed by picking 14:10 becomes 14:10:45 on the same day.
      Calendar c = Calendar.getInstance();
      Date old = Prefs.getInstance().getDebugDateTime();
      if (old != null) {
        c.setTime(old);
      }
      c.set(Calendar.HOUR_OF_DAY, hourOfDay);
      c.set(Calendar.MINUTE, minute);
      Prefs.getInstance().setDebugDatetime(c.getTime());
      // dispatchMessage calls handleMessage right away on this thread, without queueing, so the
      // date and time buttons show the new value before this returns. mDismissHandler is set only
      // by pickTime, so a picker shown any other way (recreated with its activity) has none here.
      if (mDismissHandler != null) {
        mDismissHandler.dispatchMessage(new Message());
      }
    }
  }

  /**
   * Sets only the year, month and day of the stored override. With no override stored, it uses
   * noon as the time.
   */
  public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    Handler mDismissHandler;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Calendar c = Calendar.getInstance();
      final int year = c.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the value is passed through
      // without adjustment.
      final int month = c.get(Calendar.MONTH);
      final int day = c.get(Calendar.DAY_OF_MONTH);

      return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
      Calendar c = Calendar.getInstance();
      Date old = Prefs.getInstance().getDebugDateTime();
      if (old != null) {
        c.setTime(old);
      } else {
        // Only hour and minute are reset, so seconds and milliseconds stay from the current
        // moment. For example, picking a day at 08:15:27 with nothing stored gives 12:00:27 on
        // that day.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
      }
      c.set(Calendar.YEAR, year);
      // The picker's month is also zero-based, so it is stored exactly as received.
      c.set(Calendar.MONTH, month);
      c.set(Calendar.DAY_OF_MONTH, day);
      Prefs.getInstance().setDebugDatetime(c.getTime());
      // dispatchMessage runs handleMessage right away, without queueing, so the buttons show the
      // new date at once. mDismissHandler is set only by pickDate, not on a recreated picker.
      if (mDismissHandler != null) {
        mDismissHandler.dispatchMessage(new Message());
      }
    }
  }
}
