/*
 * Maps the action string carried by an Intent to the handler that runs it. fromAction scans the
 * constants in declaration order and returns the first whose string equals the given one, falling
 * back to UNKNOWN; createHandler on that constant then builds the handler for one request.
 * Handlers keep per-request fields such as action, status and the result, and each createHandler
 * call constructs a new instance. Matching uses the string, not the constant name, and several
 * constants share a handler class that tells them apart by the action it reads.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;

public enum ActionType {

    AUTHENTICATE("de.dallevan.musiksammler.ACTION_AUTHENTICATE") {
        @Override public ActionHandler<?> createHandler(Context context) { return new AuthenticateAction(context); }
    },
    ACTIVATE_ALARM("de.dallevan.musiksammler.ACTION_ACTIVATE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new ActivateAlarmAction(context); }
    },
    ACTIVATE_MESSAGE_ALARM("de.dallevan.musiksammler.ACTION_ACTIVATE_MESSAGE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new ActivateMessageAlarmAction(context); }
    },
    /**
     * Both update-alarm constants create ToggleUpdateAlarmAction, which schedules the periodic job
     * only for this string and cancels it for any other.
     */
    ACTIVATE_UPDATE_ALARM("de.dallevan.musiksammler.ACTION_ACTIVATE_UPDATE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new ToggleUpdateAlarmAction(context); }
    },
    /**
     * The string says CHANGE_ALARM; UpdateAlarmAction re-registers the collection alarm with a new
     * interval.
     */
    UPDATE_ALARM("de.dallevan.musiksammler.ACTION_CHANGE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new UpdateAlarmAction(context); }
    },
    UPDATE_MESSAGE_ALARM("de.dallevan.musiksammler.ACTION_CHANGE_MESSAGE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new UpdateMessageAlarmAction(context); }
    },
    DEACTIVATE_ALARM("de.dallevan.musiksammler.ACTION_DEACTIVATE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new DeactivateAlarmAction(context); }
    },
    DEACTIVATE_MESSAGE_ALARM("de.dallevan.musiksammler.ACTION_DEACTIVATE_MESSAGE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new PassthroughTask(context); }
    },
    DEACTIVATE_UPDATE_ALARM("de.dallevan.musiksammler.ACTION_DEACTIVATE_UPDATE_ALARM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new ToggleUpdateAlarmAction(context); }
    },
    /**
     * This is the string scheduleMessageCheck and UpdateMessageAlarmAction put on the message
     * alarm's Intent.
     */
    HAS_UNREAD_MESSAGES("de.dallevan.musiksammler.ACTION_HAS_UNREAD_MESSAGES") {
        @Override public ActionHandler<?> createHandler(Context context) { return new MessageNotifyTask(context); }
    },

    FETCH_MEDIA("de.dallevan.musiksammler.ACTION_FETCH_MEDIA") {
        @Override public ActionHandler<?> createHandler(Context context) { return new FetchReleaseAction(context); }
    },
    FETCH_ALBUM("de.dallevan.musiksammler.ACTION_FETCH_ALBUM") {
        @Override public ActionHandler<?> createHandler(Context context) { return new FetchAlbumAction(context); }
    },
    FETCH_ARTIST("de.dallevan.musiksammler.ACTION_FETCH_ARTIST") {
        @Override public ActionHandler<?> createHandler(Context context) { return new FetchArtistAction(context); }
    },
    ADD_MEDIA_TO_COLLECTION("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION") {
        @Override public ActionHandler<?> createHandler(Context context) { return new AddMediaToCollectionAction(context); }
    },
    REMOVE_MEDIA_FROM_COLLECTION("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION") {
        @Override public ActionHandler<?> createHandler(Context context) { return new RemoveMediaFromCollectionAction(context); }
    },
    REMOVE_MEDIA_FROM_COLLECTION_BY_ID("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION_BY_ID") {
        @Override public ActionHandler<?> createHandler(Context context) { return new RemoveMediaFromCollectionByIdAction(context); }
    },
    ADD_MEDIA_TO_SHOPPING_LIST("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_SHOPPING_LIST") {
        @Override public ActionHandler<?> createHandler(Context context) { return new AddMediaToShoppingListAction(context); }
    },
    REMOVE_MEDIA_FROM_SHOPPING_LIST("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST") {
        @Override public ActionHandler<?> createHandler(Context context) { return new RemoveMediaFromShoppingListAction(context); }
    },
    /**
     * The string ends in BY_BL_ID while the constant ends in BY_ID; senders must use the string.
     */
    REMOVE_MEDIA_FROM_SHOPPING_LIST_BY_ID("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST_BY_BL_ID") {
        @Override public ActionHandler<?> createHandler(Context context) { return new RemoveMediaFromShoppingListByIdAction(context); }
    },
    CHANGE_PURCHASE_DATA("de.dallevan.musiksammler.ACTION_CHANGE_PURCHASE_DATA"){
        @Override public ActionHandler<?> createHandler(Context context) { return new ChangePurchaseDataAction(context); }
    },

    /**
     * Same string scheduleLoadCollection and UpdateAlarmAction put on the collection alarm's
     * Intent.
     */
    LOAD_COLLECTION("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION") {
        @Override public ActionHandler<?> createHandler(Context context) { return new LoadCollectionAction(context); }
    },
    LOAD_SHOPPING_LIST("de.dallevan.musiksammler.ACTION_LOAD_SHOPPING_LIST") {
        @Override public ActionHandler<?> createHandler(Context context) { return new LoadShoppingListAction(context); }
    },
    FIX_COVER_IN_COLLECTION("de.dallevan.musiksammler.ACTION_FIX_COVER_IN_COLLECTION") {
        @Override public ActionHandler<?> createHandler(Context context) { return new FixCoverInCollectionAction(context); }
    },
    SEARCH("de.dallevan.musiksammler.ACTION_SEARCH") {
        @Override public ActionHandler<?> createHandler(Context context) { return new SearchAction(context); }
    },
    RENT("de.dallevan.musiksammler.ACTION_RENT") {
        @Override public ActionHandler<?> createHandler(Context context) { return new RentReleaseTask(context); }
    },
    RENT_BACK("de.dallevan.musiksammler.ACTION_RENT_BACK") {
        @Override public ActionHandler<?> createHandler(Context context) { return new RentBackAction(context); }
    },
    LOAD_RENTAL_LIST("de.dallevan.musiksammler.ACTION_LOAD_RENTAL_LIST") {
        @Override public ActionHandler<?> createHandler(Context context) { return new LoadRentalListAction(context); }
    },

    /**
     * This string lacks the ACTION_ segment the others carry, so senders must match it exactly.
     */
    LOAD_STATISTICS("de.dallevan.musiksammler.LOAD_STATISTICS") {
        @Override public ActionHandler<?> createHandler(Context context) { return new LoadStatisticsAction(context); }
    },

    /**
     * CHECK_FOR_UPDATE and DOWNLOAD_UPDATE both create UpdateCheckTask; their strings equal those
     * set by createCheckUpdateIntent and createDownloadUpdateIntent.
     */
    CHECK_FOR_UPDATE("de.dallevan.musiksammler.ACTION_CHECK_FOR_UPDATE") {
        @Override public ActionHandler<?> createHandler(Context context) { return new UpdateCheckTask(context); }
    },
    DOWNLOAD_UPDATE("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE") {
        @Override public ActionHandler<?> createHandler(Context context) { return new UpdateCheckTask(context); }
    },

    /**
     * Change and delete share SortOrderTask, which receives the action through the Intent.
     */
    CHANGE_SORT_ORDER("de.dallevan.musiksammler.ACTION_CHANGE_SORT_ORDER"){
        @Override public ActionHandler<?> createHandler(Context context) {return new SortOrderTask(context);}
    },
    DELETE_SORT_ORDER("de.dallevan.musiksammler.ACTION_DELETE_SORT_ORDER"){
        @Override public ActionHandler<?> createHandler(Context context) {return new SortOrderTask(context);}
    },
    /**
     * Matches the string createConfirmPolicyIntent sets.
     */
    CHECK_CONFIRMED_DATA_PROTECTION_POLICY("de.dallevan.musiksammler.ACTION_CHECK_CONFIRMED_DATAPROTECTION_POLICY") {
        @Override public ActionHandler<?> createHandler(Context context) { return new ServerCheckTask(context); }
    },

    /**
     * Returned by fromAction when nothing matches; UnknownAction only logs.
     */
    UNKNOWN("de.dallevan.musiksammler.UNKNOWN") {
        @Override public ActionHandler<Void> createHandler(Context context) { return new UnknownAction(context); }
    };

    /**
     * Must be unique, since fromAction returns the first match and a later duplicate would never
     * be reached.
     */
    private final String action;

    /**
     * Comparison is case-sensitive; a null action throws NullPointerException because equals is
     * called on it. The ACTION_SEARCH string yields SEARCH, a misspelled one yields UNKNOWN.
     */
    public static ActionType fromAction(String action) {
        for (ActionType e : values()) {
            if (action.equals(e.action)) {
                return e;
            }
        }
        return UNKNOWN;
    }

    ActionType(String action) {
        this.action = action;
    }

    /**
     * custom handling method for each action type
     *
     * @param context the context passed to the handler
     * @return the handler for the corresponding action type
     */
    public abstract ActionHandler<?> createHandler(Context context);
}
