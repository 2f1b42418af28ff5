/*
 * Debug screen for the beacon service, built entirely in code as one scrolling column of sections:
 * a service on/off switch, a fake-trigger form, the trigger limit settings, and read-only lists of
 * trigger times, triggered action ids, in-range action ids and a visit log. The fragment registers
 * on the event bus in onCreate, and its @Subscribe handlers either prepend a visit to the log or
 * re-read one list from BeaconService's static getters. Each list has a set...TV method that
 * rebuilds its text from scratch. Those methods dereference the TextView fields, so they are first
 * called from onActivityCreated, after onCreateView has created the views. Fake triggers are
 * posted on the bus as real service events.
 */
package com.selbero.azimov.beacons;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovButton;
import com.selbero.azimov.view.AzimovTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH )
public class BeaconDebug_Fragment extends AzimovFragmentImpl {

    /**
     * Created in initTriggeredActionIds and rewritten by setTriggeredActionIdsTV on each
     * triggered-action event or clear.
     */
    private TextView mTriggeredActionIdsTV;
    /**
     * Created in initInRangeActionIds; it has no clear button and changes only when the in-range
     * set changes.
     */
    private TextView mInRangeActionIdsTV;
    /**
     * Created in initTriggerTimes and refilled by setTriggerTimesTV.
     */
    private TextView mTriggerTimesTV;
    /**
     * Accumulates visit text from the three visit handlers; only the log clear button empties it.
     */
    private TextView mLogTV;

    @Subscribe
    public void onArrival( final BeaconService.OnArrival onArrival ) {
        logVisit( "OnArrival:", onArrival.visit );
    }

    @Subscribe
    public void onReceivedSighting( final BeaconService.OnReceivedSighting onReceivedSighting ) {
        logVisit( "OnReceivedSighting: ", onReceivedSighting.visit );
    }

    @Subscribe
    public void onDeparture( final BeaconService.OnDeparture onDeparture ) {
        logVisit( "OnDeparture: ", onDeparture.visit );
    }

    /**
     * The whole previous log is read back and re-set each time, so the view's text is the only
     * store of the log.
     */
    private void logVisit( final String title, final BeaconVisit visit ) {
        // Newest entry goes on top of the existing log text
        final String text = title + visit + "\n\n" + mLogTV.getText();
        mLogTV.setText( text );
    }

    @Subscribe
    public void onNewActionTriggered( final BeaconService.OnNewActionTriggered onNewActionTriggered ) {
        setTriggeredActionIdsTV();
    }

    @Subscribe
    public void onInRangeBeaconActionsChanged( final BeaconService.OnInRangeBeaconActionsChanged onInRangeBeaconActionsChanged ) {
        setInRangeActionIdsTV();
    }

    @Subscribe
    public void onNewTriggerTime( final BeaconService.OnNewTriggerTime onNewTriggerTime ) {
        setTriggerTimesTV();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        registerForBus();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The ScrollView lets the fixed-height log and the growing lists extend past the screen.
        final ScrollView scrollView = new ScrollView( getActivity() );
        final int pad = Util.dpToPixel( 8 );
        scrollView.setPadding( pad, pad, pad, pad );

        final LinearLayout layout = new LinearLayout( getActivity() );
        layout.setOrientation( LinearLayout.VERTICAL );
        scrollView.addView( layout );

        // One MATCH_PARENT by WRAP_CONTENT params object is passed to most of the column's
        // children; the log and the allowed-triggers row use their own.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        final Switch serviceSwitch = new Switch( getActivity() );
        serviceSwitch.setText( R.string.beacon_debug_service );
        // The switch starts from the service's stored user setting, and each toggle calls enable
        // or disable.
        serviceSwitch.setChecked( BeaconService.isUserEnabled() );
        serviceSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if ( isChecked ) {
                    BeaconService.enable();
                } else {
                    BeaconService.disable();
                }
            }
        } );

        layout.addView( serviceSwitch, layoutParams );

        // The calls run in display order, because each init method appends its header and views to
        // the end of the column.
        initFakeTriggers( layout, layoutParams );
        initAllowedTriggers( layout, layoutParams );
        initTriggerTimes( layout, layoutParams );
        initTriggeredActionIds( layout, layoutParams );
        initInRangeActionIds( layout, layoutParams );
        initLog( layout, layoutParams );

        return scrollView;
    }

    private void initFakeTriggers( final LinearLayout layout, final LinearLayout.LayoutParams layoutParams ) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(),
                        R.string.debug_header_fake_beacon_trigger
                ).getView(),
                layoutParams
        );

        // With attachToRoot true, inflate returns the root, so the findViewById calls below search
        // the whole column, not just the inflated views.
        final View mergeFakeLayout = LayoutInflater.from( Controller.getContext() ).inflate( R.layout.layout_fake_triggers, layout, true );

        final RadioGroup rgTriggerGroup = (RadioGroup) mergeFakeLayout.findViewById( R.id.rg_trigger_group );
        final Button bnTriggerBeacon = (Button) mergeFakeLayout.findViewById( R.id.bn_trigger_beacon );
        final TextView tvBeaconMajorId = (TextView) mergeFakeLayout.findViewById( R.id.tv_beacon_major_id );

        bnTriggerBeacon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                           // The identifier comes from the major id field. The RSSI is the
                           // service's static counter, passed first and then incremented, so
                           // successive fake visits carry 1, 2, 3 and so on above the starting
                           // value.
                           BeaconVisit beaconVisit = new BeaconVisit(
                                tvBeaconMajorId.getText().toString(),
                                10000000000L,
                                BeaconService.sLastFootfallRssi++,
                                System.currentTimeMillis(),
                                null
                            );

                            // getCheckedRadioButtonId returns -1 when nothing is selected, which
                            // falls through to the departure branch, as does any id other than
                            // arrival or linger.
                            int radioButtonId = rgTriggerGroup.getCheckedRadioButtonId();

                            if ( R.id.rb_arrival == radioButtonId ) {
                                // Posting on the bus, rather than calling logVisit, lets every
                                // subscriber to these event types handle the fake visit the way it
                                // handles a real one.
                                BusProvider.post(new BeaconService.OnArrival( beaconVisit ));
                            } else if ( R.id.rb_linger == radioButtonId ) {
                                BusProvider.post(new BeaconService.OnReceivedSighting( beaconVisit ));
                            } else {
                                BusProvider.post(new BeaconService.OnDeparture( beaconVisit ));
                            }
                    }
                }
        );
    }

    private void initTriggerTimes( LinearLayout layout, LinearLayout.LayoutParams layoutParams ) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(),
                        R.string.beacon_debug_trigger_times_header
                ).getView(),
                layoutParams
        );

        mTriggerTimesTV = new AzimovTextView( getActivity() );
        layout.addView( mTriggerTimesTV, layoutParams );

        final Button triggerTimesClearBtn = new AzimovButton( getActivity() );
        triggerTimesClearBtn.setText( R.string.beacon_debug_trigger_times_clear );
        triggerTimesClearBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // The view is re-read right after posting, so it shows whatever
                        // BeaconService holds once the post returns.
                        BusProvider.post( new BeaconService.OnDebugClearTriggerTimes() );
                        setTriggerTimesTV();
                    }
                }
        );

        layout.addView( triggerTimesClearBtn, layoutParams );
    }

    private void initLog( LinearLayout layout, LinearLayout.LayoutParams layoutParams ) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(),
                        R.string.beacon_debug_log_header
                ).getView(),
                layoutParams
        );

        mLogTV = new AzimovTextView( getActivity() );
        // The log has a fixed 300 dp height, unlike the other sections, which wrap their content.
        layout.addView( mLogTV, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPixel( 300 ) ) );

        final Button logClearBtn = new AzimovButton( getActivity() );
        logClearBtn.setText( R.string.beacon_debug_log_clear );
        logClearBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        mLogTV.setText( "" );
                    }
                }
        );

        layout.addView( logClearBtn, layoutParams );
    }

    private void initTriggeredActionIds( LinearLayout layout, LinearLayout.LayoutParams layoutParams ) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(),
                        R.string.beacon_debug_triggered_action_ids_header
                ).getView(),
                layoutParams
        );

        mTriggeredActionIdsTV = new AzimovTextView( getActivity() );
        layout.addView( mTriggeredActionIdsTV, layoutParams );

        final Button triggeredActionIdsClearBtn = new AzimovButton( getActivity() );
        triggeredActionIdsClearBtn.setText( R.string.beacon_debug_triggered_action_ids_clear );
        triggeredActionIdsClearBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // Same pattern as the trigger-times clear: post the clear request, then
                        // re-read the service state into the view.
                        BusProvider.post(new BeaconService.OnDebugClearTriggeredActionIds());
                        setTriggeredActionIdsTV();
                    }
                }
        );

        layout.addView( triggeredActionIdsClearBtn, layoutParams );
    }

    private void initInRangeActionIds( LinearLayout layout, LinearLayout.LayoutParams layoutParams ) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(),
                        R.string.beacon_debug_in_range_action_ids_header
                ).getView(),
                layoutParams
        );

        mInRangeActionIdsTV = new AzimovTextView( getActivity() );
        layout.addView( mInRangeActionIdsTV, layoutParams );
    }

    private void initAllowedTriggers( LinearLayout layout, LinearLayout.LayoutParams layoutParams ) {
        layout.addView(
                ViewUtil.MakeSectionHeaderItem.with(
                        getActivity(),
                        R.string.beacon_debug_allowed_triggers
                ).getView(),
                layoutParams
        );

        // Label, field, label, field and button sit in one horizontal row.
        final LinearLayout allowedTriggersLayout = new LinearLayout( getActivity() );
        allowedTriggersLayout.setOrientation( LinearLayout.HORIZONTAL );
        layout.addView( allowedTriggersLayout, layoutParams );

        final TextView allowedTriggerCountLabelTV = new TextView( getActivity() );
        allowedTriggerCountLabelTV.setText( R.string.beacon_debug_allowed_triggers_max );
        allowedTriggersLayout.addView( allowedTriggerCountLabelTV, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        final EditText allowedTriggersCountET = new EditText( getActivity() );
        // Both fields start from the service's current static values.
        allowedTriggersCountET.setText( Long.toString( BeaconService.sAllowedTriggersCount ) );
        allowedTriggersCountET.setInputType( InputType.TYPE_CLASS_NUMBER );
        // Zero width with weight 1 makes the two fields split the row's leftover space equally
        // after the labels and button take their natural widths.
        allowedTriggersLayout.addView( allowedTriggersCountET, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );

        final TextView allowedTriggerPeriodLabelTV = new TextView( getActivity() );
        allowedTriggerPeriodLabelTV.setText( R.string.beacon_debug_allowed_triggers_period );
        allowedTriggersLayout.addView( allowedTriggerPeriodLabelTV, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        final EditText allowedTriggersPeriodET = new EditText( getActivity() );
        allowedTriggersPeriodET.setText( Long.toString( BeaconService.sAllowedTriggersPeriodSec ) );
        allowedTriggersPeriodET.setInputType( InputType.TYPE_CLASS_NUMBER );
        allowedTriggersLayout.addView( allowedTriggersPeriodET, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );

        final Button allowedTriggersBtn = new Button( getActivity() );
        allowedTriggersBtn.setText( R.string.beacon_debug_allowed_triggers_change );
        allowedTriggersBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        try {
                            // Both fields are parsed before either value is stored. For example,
                            // count "5" with an empty period throws on the period, and the count
                            // is not applied either.
                            final long count = Long.parseLong( allowedTriggersCountET.getText().toString() );
                            final long period = Long.parseLong( allowedTriggersPeriodET.getText().toString() );
                            BeaconService.sAllowedTriggersCount = count;
                            BeaconService.sAllowedTriggersPeriodSec = period;
                        } catch ( NumberFormatException e ) {
                            // Empty or out of range input leaves the current values unchanged
                        }
                    }
                }
        );

        allowedTriggersLayout.addView( allowedTriggersBtn, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }

    @Override
    public void onActivityCreated( final Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // This is the first fill of the three lists; after this the bus handlers keep them
        // current.
        setTriggeredActionIdsTV();
        setInRangeActionIdsTV();
        setTriggerTimesTV();
    }

    private void setTriggeredActionIdsTV() {
        // The map's Long values are not shown; only its keys are joined.
        final Map<String, Long> triggeredActionIds = BeaconService.getTriggeredActionIds();

        if ( triggeredActionIds == null ) {
            mTriggeredActionIdsTV.setText( "" );
        } else {
            // Keys a and b come out as "a - b", in the map's own iteration order; an empty map
            // gives "".
            mTriggeredActionIdsTV.setText( TextUtils.join( " - ", triggeredActionIds.keySet() ) );
        }
    }

    private void setInRangeActionIdsTV() {
        // A null set and an empty set both leave the view blank.
        final Set<BeaconAction> inRangeActions = BeaconService.getInRangeBeaconActions();

        if ( inRangeActions == null ) {
            mInRangeActionIdsTV.setText( "" );
        } else {
            final StringBuilder inRangeActionIds = new StringBuilder();

            for ( BeaconAction beaconAction : inRangeActions ) {
                // The separator goes before every id except the first, so ids x, y and z give "x -
                // y - z".
                if ( inRangeActionIds.length() > 0 ) {
                    inRangeActionIds.append( " - " );
                }

                inRangeActionIds.append( beaconAction.getActionId() );
            }

            mInRangeActionIdsTV.setText( inRangeActionIds.toString() );
        }
    }

    private void setTriggerTimesTV() {
        final List<Date> triggerTimes = BeaconService.getTriggerTimes();

        if ( triggerTimes == null ) {
            mTriggerTimesTV.setText( "" );
        } else {
            final StringBuilder triggerTimesString = new StringBuilder();
            // The pattern gives day of month, then time, so the 5th at 14:03:09 shows as
            // "05.14:03:09". Locale.US keeps the digits ASCII whatever the device locale is, and a
            // new formatter is made on each call rather than shared.
            final SimpleDateFormat sdf = new SimpleDateFormat( "dd.HH:mm:ss", Locale.US );

            for ( Date triggerTime : triggerTimes ) {
                if ( triggerTimesString.length() > 0 ) {
                    triggerTimesString.append( " - " );
                }

                triggerTimesString.append( sdf.format( triggerTime ) );
            }

            mTriggerTimesTV.setText( triggerTimesString.toString() );
        }
    }

}
