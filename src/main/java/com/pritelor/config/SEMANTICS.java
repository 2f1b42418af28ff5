/*
 * Hands out the guide's on-screen texts for upgrade prompts, login, maps, matches, tags,
 * reminders, beacons and the settings screen's rows. Each public method passes one SEMANTICS_
 * string resource id to the private text helper, which resolves it through the Controller's
 * context on every call. Nothing is cached and no state is kept, so the methods can be called in
 * any order once that context exists.
 */
package com.pritelor.config;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * The wording of this guide: each text comes from the string resource SEMANTICS_<name>, so a
 * build (or a translation) can change it.
 */
public class SEMANTICS {

    /**
     * This is the single point of lookup. Because the text is resolved on each call, a changed
     * locale or resource configuration shows at the next call. Context.getString throws
     * Resources.NotFoundException when the id is absent from the packaged resources. A null from
     * Controller.getContext() fails here with a NullPointerException.
     */
    private static String text(int resId) {
        return Controller.getContext().getString(resId);
    }

    /**
     * Each getter returns the resource exactly as it stands, so a build that sets a text to an
     * empty string gets an empty string back, not a fallback.
     */
    public static String upgradeApplication() {
        return text(R.string.SEMANTICS_upgradeApplication);
    }

    public static String loginDialogFailureDialogMessage() {
        return text(R.string.SEMANTICS_loginDialogFailureDialogMessage);
    }

    public static String rateThisApp() {
        return text(R.string.SEMANTICS_rateThisApp);
    }

    /**
     * The map download and install texts are two separate resources, so a build can word each step
     * on its own.
     */
    public static String mapDownloadText() {
        return text(R.string.SEMANTICS_mapDownloadText);
    }

    public static String mapInstallText() {
        return text(R.string.SEMANTICS_mapInstallText);
    }

    public static String mapRegionSelectButtonTitle() {
        return text(R.string.SEMANTICS_mapRegionSelectButtonTitle);
    }

    public static String actionbarVenueListText() {
        return text(R.string.SEMANTICS_actionbarVenueListText);
    }

    /**
     * The matches texts include the instructions title, the two bottom bar labels (show all and on
     * now) and a description further down. A build changes them one resource at a time.
     */
    public static String matchesInstructionsTitle() {
        return text(R.string.SEMANTICS_matchesInstructionsTitle);
    }

    public static String matchesBottomBarShowAll() {
        return text(R.string.SEMANTICS_matchesBottomBarShowAll);
    }

    public static String matchesBottomBarOnNow() {
        return text(R.string.SEMANTICS_matchesBottomBarOnNow);
    }

    public static String emptyViewNoResultsTitle() {
        return text(R.string.SEMANTICS_emptyViewNoResultsTitle);
    }

    /**
     * The tag login and badge titles are separate from the tag section texts below.
     */
    public static String tagLoginTitle() {
        return text(R.string.SEMANTICS_tagLoginTitle);
    }

    public static String tagBadgeTitle() {
        return text(R.string.SEMANTICS_tagBadgeTitle);
    }

    public static String noPermissionAttendeeList() {
        return text(R.string.SEMANTICS_noPermissionAttendeeList);
    }

    public static String attendeesPermissionViewSubtitle() {
        return text(R.string.SEMANTICS_attendeesPermissionViewSubtitle);
    }

    public static String descriptionMatches() {
        return text(R.string.SEMANTICS_descriptionMatches);
    }

    /**
     * The login screen's title, the two field hints and the scanner method label are four
     * independent resources.
     */
    public static String loginTitle() {
        return text(R.string.SEMANTICS_loginTitle);
    }

    public static String loginHintUsername() {
        return text(R.string.SEMANTICS_loginHintUsername);
    }

    public static String loginHintPassword() {
        return text(R.string.SEMANTICS_loginHintPassword);
    }

    public static String loginMethodScanner() {
        return text(R.string.SEMANTICS_loginMethodScanner);
    }

    /**
     * The username and password errors are separate resources, so each message can name its own
     * field.
     */
    public static String loginErrorMandatoryUsername() {
        return text(R.string.SEMANTICS_loginErrorMandatoryUsername);
    }

    public static String loginErrorMandatoryPassword() {
        return text(R.string.SEMANTICS_loginErrorMandatoryPassword);
    }

    /**
     * The account help texts cover forgotten password, support email, sign-up and the passwordless
     * login button. The passwordless login also has a separate text for the point after the link
     * is sent.
     */
    public static String syncAccountHelp() {
        return text(R.string.SEMANTICS_syncAccountHelp);
    }

    public static String syncForgotPassword() {
        return text(R.string.SEMANTICS_syncForgotPassword);
    }

    public static String syncEmailSupport() {
        return text(R.string.SEMANTICS_syncEmailSupport);
    }

    public static String syncNewUserSignUp() {
        return text(R.string.SEMANTICS_syncNewUserSignUp);
    }

    public static String accountHelpActionPasswordlessLoginButton() {
        return text(R.string.SEMANTICS_accountHelpActionPasswordlessLoginButton);
    }

    public static String accountHelpActionPasswordlessLoginSent() {
        return text(R.string.SEMANTICS_accountHelpActionPasswordlessLoginSent);
    }

    /**
     * Adding and editing a reminder use two distinct texts, so the caller picks one by whether a
     * reminder already exists.
     */
    public static String detailEventReminderAdd() {
        return text(R.string.SEMANTICS_detailEventReminderAdd);
    }

    public static String detailEventReminderEdit() {
        return text(R.string.SEMANTICS_detailEventReminderEdit);
    }

    public static String sectionAddTagDescription() {
        return text(R.string.SEMANTICS_sectionAddTagDescription);
    }

    public static String sectionEditTags() {
        return text(R.string.SEMANTICS_sectionEditTags);
    }

    public static String sectionAddTagButton() {
        return text(R.string.SEMANTICS_sectionAddTagButton);
    }

    /**
     * The beacon texts are a fallback message for the live user count of a session and the title
     * of beacon notifications.
     */
    public static String beaconSessionLiveUserCountFallbackMessage() {
        return text(R.string.SEMANTICS_beaconSessionLiveUserCountFallbackMessage);
    }

    public static String beaconNotificationTitle() {
        return text(R.string.SEMANTICS_beaconNotificationTitle);
    }

    /**
     * The settings rows come as title and subtitle pairs. The attendee, direct message and email
     * rows also have an opt-out text. The push, push location, analytics, user tracking and beacon
     * rows have no opt-out text.
     */
    public static String settingsAttendeeOptin() {
        return text(R.string.SEMANTICS_settingsAttendeeOptin);
    }

    public static String settingsAttendeeOptinSubtitle() {
        return text(R.string.SEMANTICS_settingsAttendeeOptinSubtitle);
    }

    public static String settingsAttendeeOptout() {
        return text(R.string.SEMANTICS_settingsAttendeeOptout);
    }

    public static String settingsDirectMessageOptin() {
        return text(R.string.SEMANTICS_settingsDirectMessageOptin);
    }

    public static String settingsDirectMessageOptinSubtitle() {
        return text(R.string.SEMANTICS_settingsDirectMessageOptinSubtitle);
    }

    public static String settingsDirectMessageOptout() {
        return text(R.string.SEMANTICS_settingsDirectMessageOptout);
    }

    public static String settingsEmailOptin() {
        return text(R.string.SEMANTICS_settingsEmailOptin);
    }

    public static String settingsEmailOptinSubtitle() {
        return text(R.string.SEMANTICS_settingsEmailOptinSubtitle);
    }

    public static String settingsEmailOptout() {
        return text(R.string.SEMANTICS_settingsEmailOptout);
    }

    public static String settingsPushOptin() {
        return text(R.string.SEMANTICS_settingsPushOptin);
    }

    public static String settingsPushOptinSubtitle() {
        return text(R.string.SEMANTICS_settingsPushOptinSubtitle);
    }

    public static String settingsPushLocation() {
        return text(R.string.SEMANTICS_settingsPushLocation);
    }

    public static String settingsPushLocationSubtitle() {
        return text(R.string.SEMANTICS_settingsPushLocationSubtitle);
    }

    /**
     * The analytics rows come in two pairs: the general analytics opt-in, and the user tracking
     * opt-in that follows it.
     */
    public static String settingsAnalyticsOptin() {
        return text(R.string.SEMANTICS_settingsAnalyticsOptin);
    }

    public static String settingsAnalyticsOptinSubtitle() {
        return text(R.string.SEMANTICS_settingsAnalyticsOptinSubtitle);
    }

    public static String settingsAnalyticsUserTrackingOptIn() {
        return text(R.string.SEMANTICS_settingsAnalyticsUserTrackingOptIn);
    }

    public static String settingsAnalyticsUserTrackingOptInSubtitle() {
        return text(R.string.SEMANTICS_settingsAnalyticsUserTrackingOptInSubtitle);
    }

    /**
     * The beacons title and subtitle close the settings rows. Like every text here, each is looked
     * up fresh from its own SEMANTICS_ resource.
     */
    public static String settingsBeacons() {
        return text(R.string.SEMANTICS_settingsBeacons);
    }

    public static String settingsBeaconsSubtitle() {
        return text(R.string.SEMANTICS_settingsBeaconsSubtitle);
    }
}
