package com.selbero.azimov.factories;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.controllers.FeedbackValidationController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.sections.ActionLaunchSection;
import com.selbero.azimov.pojo.sections.AddressSection;
import com.selbero.azimov.pojo.sections.CategoriesSection;
import com.selbero.azimov.pojo.sections.CommonFavoritesSection;
import com.selbero.azimov.pojo.sections.DataExtensionSection;
import com.selbero.azimov.pojo.sections.DeepMapSection;
import com.selbero.azimov.pojo.sections.FavoriteSection;
import com.selbero.azimov.pojo.sections.FeedbackDataExtensionSection;
import com.selbero.azimov.pojo.sections.FriendScheduleSection;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.pojo.sections.ImageMapSection;
import com.selbero.azimov.pojo.sections.InvalidSection;
import com.selbero.azimov.pojo.sections.LivePollSection;
import com.selbero.azimov.pojo.sections.LiveRadarSection;
import com.selbero.azimov.pojo.sections.LiveStreamSection;
import com.selbero.azimov.pojo.sections.LongHeaderSectionImpl;
import com.selbero.azimov.pojo.sections.MapSection;
import com.selbero.azimov.pojo.sections.NotesSection;
import com.selbero.azimov.pojo.sections.ParentObjSection;
import com.selbero.azimov.pojo.sections.ParticipantsSection;
import com.selbero.azimov.pojo.sections.RelatedSection;
import com.selbero.azimov.pojo.sections.ReminderSection;
import com.selbero.azimov.pojo.sections.ScheduleSection;
import com.selbero.azimov.pojo.sections.ShareMyScheduleSection;
import com.selbero.azimov.pojo.sections.ShareSection;
import com.selbero.azimov.pojo.sections.SponsorSection;
import com.selbero.azimov.pojo.sections.SubEventSection;
import com.selbero.azimov.pojo.sections.SubIndexByGroupSection;
import com.selbero.azimov.pojo.sections.SubIndexSection;
import com.selbero.azimov.pojo.sections.SubVenuesSection;
import com.selbero.azimov.pojo.sections.TagsSection;
import com.selbero.azimov.pojo.sections.TicketsSection;
import com.selbero.azimov.pojo.sections.TwitterSection;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to return the visual screen elements dynamically
 */
public class DetailsSectionFactory {

    /**
     * The data object and view are passed to every section this factory builds.
     */
    protected final DataObject mDataObject;
    protected final DetailsView mView;
    /**
     * Created lazily on the first FEEDBACK section. It is then shared by every feedback section
     * this factory makes, so they all use one controller.
     */
    protected FeedbackValidationController mFeedbackValidationController;
    /**
     * Replaced on every getDetailsSectionFrom call, and sections get this cursor itself. Columns
     * read here: 2 is the style, 3 is the data extension key, 4 is the options JSON, 5 is the
     * restriction.
     */
    protected Cursor mSectionInfo;

    /**
     * Get a details section from the section query
     * NOTE: this returns null if the section is not visible
     *
     * @param sectionCursor
     */
    public DetailsSection getDetailsSectionFrom(final Cursor sectionCursor) {

        // store
        mSectionInfo = sectionCursor;

        // value
        DetailsSection section = null;

        // check if its visible
        if (checkIfSectionVisible() == true) {
            // Built only when the row passes the restriction and reminder checks; otherwise the
            // caller gets null.
            section = createSection();
        }

        return section;

    }

    /**
     * The details section factory will create various sections
     *
     * @param dataObject
     * @param view
     */
    public DetailsSectionFactory(final DataObject dataObject, final DetailsView view) {
        mDataObject = dataObject;
        mView = view;
    }

    /**
     * This will create the section
     */
    private DetailsSection createSection() {

        final DetailsSection section;
        // The data extension test runs before the style switch. A row with a data extension key, a
        // "url" option or a "feedback_set" option becomes a data extension section whatever its
        // style says.
        if (isDataExtensionSection()) {
            section = getDataExtensionSection();
        } else {
            section = getSectionFromStyle();
        }

        return section;

    }

    /**
     * Generate the data extension section
     */
    protected DetailsSection getDataExtensionSection() {

        // get the section
        final DataExtensionSection section;

        // get the style
        final String style = mSectionInfo.getString(2);
        final DetailsDisplay.DisplayStyle displayStyle = DetailsDisplay.DisplayStyle.with(style);
        // Casts on the assumption that getStyle returns an EStyle.
        final DetailsDisplay.EStyle eStyle = (DetailsDisplay.EStyle) displayStyle.getStyle();

        // check what style we are using
        if (eStyle == DetailsDisplay.EStyle.FEEDBACK) {

            // check if we need a controller
            if (mFeedbackValidationController == null) {
                // Kept in the field so later feedback rows reuse this same controller.
                mFeedbackValidationController = new FeedbackValidationController();
            }

            // feedback section
            section = new FeedbackDataExtensionSection(mSectionInfo, mView, mDataObject, mFeedbackValidationController);

        } else {

            // regular data extension
            section = new DataExtensionSection(mSectionInfo, mView, mDataObject);
        }

        return section;

    }

    /**
     * Get the section from the style, this will use mSectionInfo to generate a new
     * one
     */
    private DetailsSection getSectionFromStyle() {

        // get the section
        final String style = mSectionInfo.getString(2);
        final DetailsDisplay.DisplayStyle displayStyle = DetailsDisplay.DisplayStyle.with(style);
        // Same parsing of column 2 as in getDataExtensionSection.
        final DetailsDisplay.EStyle eStyle = (DetailsDisplay.EStyle) displayStyle.getStyle();

        // forward to next method
        return getSectionFrom(eStyle);

    }

    /**
     * Can be overridden to use our own detail sections
     */
    protected DetailsSection getSectionFrom(final DetailsDisplay.EStyle eStyle) {

        // section
        final DetailsSection section;

        // look up the style
        switch (eStyle) {
            // Both header styles go through getHeaderSection, so a subclass can replace the header
            // by overriding one method.
            case HEADER:
            case HEADER_CENTERED_TITLE:

                // get the header section
                section = getHeaderSection();

                break;
            case HEADER_LONGBREATHED_TITLE_AND_CATEGORY:

                section = new LongHeaderSectionImpl(mSectionInfo, mView, mDataObject);

                break;

            case ADD_FAVORITE:

                section = new FavoriteSection(mSectionInfo, mView, mDataObject);

                break;

            case SCHEDULE:

                section = new ScheduleSection(mSectionInfo, mView, mDataObject);

                break;

            case NOTES:

                section = new NotesSection(mSectionInfo, mView, mDataObject);

                break;

            case PARENT_OBJS:

                section = new ParentObjSection(mSectionInfo, mView, mDataObject);

                break;
            // Both map styles share getMapSection, which picks the deep, image or plain map.
            case VENUE_MAP:
            case VENUE_ARCGIS_MAP:

                // create the map section either deep or normal, and return it
                section = getMapSection();

                break;
            case PARTICIPANTS:

                section = new ParticipantsSection(mSectionInfo, mView, mDataObject);

                break;
            case SESSION_LIVE_STREAM:

                section = new LiveStreamSection(mSectionInfo, mView, mDataObject);

                break;

            case SESSION_LIVE_RADAR:

                section = new LiveRadarSection(mSectionInfo, mView, mDataObject);

                break;

            case SESSION_LIVE_POLLS:

                section = new LivePollSection(mSectionInfo, mView, mDataObject);

                break;
            case SESSION_LIVE_TWITTER:

                section = new TwitterSection(mSectionInfo, mView, mDataObject);

                break;
            case ACTION_ADDRESS:

                section = new AddressSection(mSectionInfo, mView, mDataObject);

                break;

            case ACTION_TICKETS:

                section = new TicketsSection(mSectionInfo, mView, mDataObject);

                break;
            case SHARE:

                section = new ShareSection(mSectionInfo, mView, mDataObject);

                break;

            case CATEGORIES:

                section = new CategoriesSection(mSectionInfo, mView, mDataObject);

                break;

            case SUBEVENTS:

                section = new SubEventSection(mSectionInfo, mView, mDataObject);

                break;

            case SUBVENUES:

                section = new SubVenuesSection(mSectionInfo, mView, mDataObject);

                break;

            case SHARE_MY_SCHEDULE:

                section = new ShareMyScheduleSection(mSectionInfo, mView, mDataObject);

                break;

            case ADD_REMINDER:

                section = new ReminderSection(mSectionInfo, mView, mDataObject);

                break;

            case SUBINDEX_COMBINED:

                section = new SubIndexSection(mSectionInfo, mView, mDataObject);

                break;

            case SUBINDEX_BY_GROUP:

                section = new SubIndexByGroupSection(mSectionInfo, mView, mDataObject);

                break;

            case TAGS:

                section = new TagsSection(mSectionInfo, mView, mDataObject);

                break;

            case SPONSORS:

                section = new SponsorSection(mSectionInfo, mView, mDataObject);

                break;

            case ACTION_LAUNCH_EXTERNAL:

                section = new ActionLaunchSection(mSectionInfo, mView, mDataObject);

                break;

            case FRIEND_COMMON_FAVORITES:

                section = new CommonFavoritesSection(mSectionInfo, mView, mDataObject);

                break;

            case FRIEND_SCHEDULE:

                section = new FriendScheduleSection(mSectionInfo, mView, mDataObject);
                break;

            case RELATED:

                section = new RelatedSection(mSectionInfo, mView, mDataObject);
                break;

            // Styles not listed here get an InvalidSection rather than null, so a visible row
            // always yields a section.
            default:

                section = new InvalidSection();

                break;
        }

        // return that
        return section;

    }

    /**
     * Return the header section, can be overridden
     */
    protected HeaderSectionImpl getHeaderSection() {
        return new HeaderSectionImpl(mSectionInfo, mView, mDataObject);
    }

    /**
     * Return a map section or a deep map section given the data object
     */
    protected DetailsSection getMapSection() {

        //section
        final DetailsSection section;

        // check if we do a deep map
        if (DeepMapSettings.getInstance().isEnabled() && hasDeepMap() == true) {

            // A deep map is used only when deep maps are enabled in the settings and the object's
            // venue region is in the deep map.
            section = new DeepMapSection(mSectionInfo, mView, mDataObject);

        } else {

            // check if we have an image map
            final Venue venue = DataObjectUtil.getVenueFromObject(mDataObject);

            // check if we have a venue
            if (venue != null) {

                // get the overlay url of the venue
                final String mapUrl = MapRegion.getOverlayUrlFromVenueSerial(venue.serial());

                // check if the overlay is an image map
                if (MapUtil.isImageMap(mapUrl) == true) {
                    // An image overlay on the venue takes precedence over the plain map section.
                    // Objects with no venue skip this check.
                    return new ImageMapSection(mSectionInfo, mView, mDataObject);
                }
            }

            // DEFAULT: return the regular map section
            section = new MapSection(mSectionInfo, mView, mDataObject);

        }

        return section;

    }

    /**
     * Check if we have a deep map, just checks the venue serial really
     */
    protected boolean hasDeepMap() {

        // properties
        final boolean inDeepMap;

        // A venue checks itself. An event or event_type object looks up its venue by serial. Any
        // other type never gets a deep map.
        if (mDataObject.isType("venue") == true) {
            inDeepMap = ((Venue) mDataObject).isRegionInDeepMap();
        } else if (mDataObject.isType("event") == true) {
            final long venueSerial = ((Event) mDataObject).venueSerial();
            final Venue venue = new Venue(venueSerial);
            inDeepMap = venue.isRegionInDeepMap();
        } else if (mDataObject.isType("event_type") == true) {
            final long venueSerial = ((Index) mDataObject).venue();
            final Venue venue = new Venue(venueSerial);
            inDeepMap = venue.isRegionInDeepMap();
        } else {
            inDeepMap = false;
        }

        return inDeepMap;
    }

    /*
     * Parse the style options, empty if missing or invalid
     */
    private static JSONObject getStyleOptions(final String options) {
        // Starts empty so callers can call has() without a null check. Blank or unparseable
        // options both yield an empty object.
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(options)) {
            try {
                json = new JSONObject(options);
            } catch (JSONException ex) {
                // nothing
            }
        }
        return json;
    }

    /**
     * Forward to data extension if we need to
     */
    private boolean isDataExtensionSection() {
        final String dataExtensionKey = mSectionInfo.getString(3);
        final JSONObject options = getOptions();
        // Any one of these three conditions sends the row to the data extension path.
        return !TextUtils.isEmpty(dataExtensionKey) //
                || options.has("url") //
                || options.has("feedback_set");
    }

    /**
     * Get the options from the section row
     */
    private JSONObject getOptions() {
        final String options = mSectionInfo.getString(4);
        return getStyleOptions(options);
    }

    /**
     * Check if a section is visible
     */
    protected boolean checkIfSectionVisible() {

        // get the restriction
        final String restriction = mSectionInfo.getString(5);

        // check if we can access the restriction
        boolean isAllowed = notRestricted(restriction);
        // The restriction is checked first; the reminder rule applies only to rows that pass it.
        if (isAllowed == true) {

            // check if we have an event, if not then dont include a reminder
            if ((mDataObject instanceof Event) == false) {
                // get the style string
                final String styleString = mSectionInfo.getString(2);
                final DetailsDisplay.DisplayStyle style = DetailsDisplay.DisplayStyle.with(styleString);
                // This uses instanceof Event, while hasDeepMap uses isType("event"). An object is
                // judged here by its class, not its type string.
                if (style.getStyle() == DetailsDisplay.EStyle.ADD_REMINDER) {
                    // no reminder to a non-event
                    isAllowed = false;
                }
            }

        }

        return isAllowed;
    }

    /**
     * Check the access restriction
     *
     * @param restriction
     */
    protected boolean notRestricted(final String restriction) {
        // Delegates to the Restrictions singleton using the application context from Controller.
        // Subclasses may override this.
        return Restrictions.getInstance()
                .isAllowed(Controller.getContext(), restriction);
    }
}
