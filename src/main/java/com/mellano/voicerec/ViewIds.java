package com.mellano.voicerec;

/**
 * View ids by the names the code uses. The first group are the numbers IdIds holds (pinned in
 * res/values/public.xml); the layouts in res/layout declare them.
 */
public final class ViewIds {
    // TextItemAdapter's row (layout checked_list_item)
    public static final int checkedItemText = R.id.checkedItemText;

    // EVAWidget (layout widget_layout)
    public static final int widgetRoot = R.id.widgetRoot;
    public static final int defaultBackground = R.id.defaultBackground;
    public static final int redBackground = R.id.redBackground;
    public static final int wakeArea = R.id.wakeArea;
    public static final int profileText = R.id.profileText;
    public static final int messagesText = R.id.messagesText;
    public static final int reminderText = R.id.reminderText;
    public static final int reminderTimeText = R.id.reminderTimeText;
    public static final int refreshIndicator = R.id.refreshIndicator;

    // ConsoleActivity (layout console)
    public static final int consoleContainer = R.id.consoleContainer;
    public static final int consoleView = R.id.consoleView;
    public static final int consoleDetail = R.id.consoleDetail;
    public static final int consoleList = R.id.consoleList;

    // ImageViewer (layout image_viewer)
    public static final int IMAGE_CONTAINER = R.id.imageContainer;

    // MapsActivity: the map of layouts G, H and I, and the box for the zoom controls
    public static final int bH = R.id.mapView;
    public static final int bI = R.id.mapViewLarge;
    public static final int bJ = R.id.mapViewLargeAlt;
    public static final int cZ = R.id.zoomControlsBox;

    // ActivityMain (layout main): ProfileMenu's slots, status line, conversation, Speak button
    public static final int upperMenuLayout = R.id.upperMenuLayout;
    public static final int lowerMenuLayout = R.id.lowerMenuLayout;
    public static final int statusText = R.id.statusText;
    public static final int conversationList = R.id.conversationList;
    public static final int processingIndicator = R.id.processingIndicator;
    public static final int speakButton = R.id.speakButton;

    // The car screen's Music page (layout car_mode): the seek bar of the playing track
    public static final int musicSeekBar = R.id.musicSeekBar;

    // One conversation row (layout conversation_row)
    public static final int rowText = R.id.rowText;
    /** The buttons of a feed row (a found place: details, call, map, navigate, share, website). */
    public static final int rowButtons = R.id.rowButtons;
}
