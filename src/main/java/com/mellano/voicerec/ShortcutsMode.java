/*
 * Voice mode that keeps user shortcuts in ShortcutDatabase and builds a JSGF grammar from the
 * names of rows without a button key. A spoken or tapped row is launched either as an in-app
 * request or as an Android intent. Registration is a spoken flow tracked in flowState: a
 * RequestRegisterShortcut command opens the system chooser after a delay, and onActivityResult
 * copies the picked shortcut into static fields. A name chosen from a shown list then saves the
 * row and rebuilds the grammar. A bound toggle button instead takes its label from a name prompt,
 * and CreateNewAndroidShortcut flows end by handing a launcher shortcut back through
 * deliverShortcut.
 */
package com.mellano.voicerec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * There are two constructors, one for the activity (ActivityMain) and one for the service host
 * (VoiceHost). The inherited parent and service references are checked for null throughout,
 * because either may be unset.
 */
public class ShortcutsMode extends VoiceMode {

    /**
     * Rows from the last query for entries with no button key; a grammar "pos" tag indexes into
     * this list, so it must match the grammar that was built from it.
     */
    ArrayList shortcutRows;
    /** Rows behind the shown shortcut list; a list position indexes into this list. */
    ArrayList shownRows;
    /**
     * Set only by the service branch of reloadGrammar and nulled when that load fails, so the next
     * reload removes from ruleGrammars only a grammar that was actually added.
     */
    RuleGrammar shortcutsGrammar;

    /**
     * Current spoken flow: null when idle, or RequestRegisterShortcut, CreateNewAndroidShortcut or
     * CreateNewAndroidShortcutDone. The value also forms the response path modeName + "/" +
     * flowState read by getResponse.
     */
    String flowState;
    /**
     * Tag of the bound toggle button, set by bindToggleButton. DelayedToggleTask reads it when its
     * delay ends, not when it is scheduled.
     */
    String toggleCommand;

    /**
     * Name picked in the CreateNewAndroidShortcut step. The Done step delivers it as the
     * shortcut's data, while the choice picked in that step becomes the label.
     */
    private String chosenName = null;
    /**
     * Choices shown for the naming step. listItemSelected indexes this list with the tapped
     * position and treats the last position as a request to ask again.
     */
    private ArrayList nameChoices;
    /**
     * Pushed 30 seconds into the past when a registration flow ends with no shortcut picked.
     */
    long lastPromptTime;

    /**
     * Static fields describing the shortcut in progress, shared by every ShortcutsMode instance.
     * onActivityResult fills them from the chooser or intent result, and saveShortcut or
     * saveToggleShortcut writes them as one row in insertEntry's argument order.
     */
    static String shortcutName;
    static String shortcutAction;
    static String shortcutComponent;
    static String shortcutPackage;
    static String shortcutType;
    static String shortcutFlags;
    static String shortcutData;
    static String shortcutExtras;
    static String shortcutIcon;
    static String iconPackage;
    static String iconResource;
    /**
     * Name spoken for the shortcut in the RequestRegisterShortcut flow. A name that
     * parent.isKnownName accepts is refused instead of saved.
     */
    static String pendingName;
    /**
     * Utterance echoed through showUtterance at the end of processParseResults; an empty string
     * means nothing is echoed.
     */
    String lastSpeech = "";
    /**
     * Label and button tag of a toggle-bound row. saveToggleShortcut stores them, saveShortcut
     * passes null in their place, and onActivityResult clears them before reading each new result.
     */
    static String toggleLabel;
    static String toggleTag;

    /**
     * Non-zero only while a chooser result (8888 or 8889) is parked because another flow was
     * active. deliverShortcut then replays it through onActivityResult.
     */
    int resultRequestCode = 0;
    /**
     * Flow that was active when the result was parked. deliverShortcut restores it, and while it
     * is non-null a known name finishes CreateNewAndroidShortcut at once.
     */
    String savedFlow = null;

    /**
     * Loaded only by the service constructor and kept disabled until a naming step.
     * resetGrammarsRemote disables it again.
     */
    RuleGrammar newNameGrammar;

    /**
     * Non-null while a Button is bound. onActivityResult then shows the name prompt instead of
     * continuing a spoken flow, and setUsername restyles this button.
     */
    Button toggleButton;

    /**
     * Filled once by loadIcon from the default display and reused by every later call.
     */
    static DisplayMetrics screenMetrics;


    /**
     * Grammar keys for the shortcut names and the new-name grammar. The code switches them
     * together: names on and naming off when idle, the reverse while a name is awaited.
     */
    static String shortcutsGrammarKey = "com.mellano" + ".Shortcuts";
    static String newShortcutNameKey = "com.mellano" + ".GetNewShortcutName";

    static ArrayList cachedRows = null;
    static ArrayList cachedNames = null;

    /**
     * Registers this mode with the manager, then builds the names grammar straight away.
     */
    public ShortcutsMode(ActivityMain parent, RecognitionManager manager) {
        super(parent, manager);

        modeIdentifier = 10049;
        modeName = "Shortcuts";
        manager.registerMode(this);
        reloadGrammar();

    }


    /**
     * Service-side setup: both flow grammars are loaded from assets before reloadGrammar adds the
     * names grammar. A failure at any step, including inside reloadGrammar, is printed and logged
     * and skips the steps after it.
     */
    public ShortcutsMode(VoiceHost host, RecognitionManager manager) {
        super(host, manager);

        modeIdentifier = 10049;
        modeName = "Shortcuts";
        try {
            RuleGrammar grammar = manager.loadGrammarFile(modeName + "/RegisterNewShortcut.jsgf", this);
            grammar.setKeywords(new String[]{"shortcut", "shortcuts", "book"});
            ruleGrammars.add(grammar);
            newNameGrammar = manager.loadGrammarFile(modeName + "/" + "GetNewShortcutName.jsgf", this);
            // Kept disabled until a naming step enables it.
            newNameGrammar.setEnabled(false);
            ruleGrammars.add(newNameGrammar);


            reloadGrammar();
        } catch (Exception e) {
            host.printMessage("Failed to load grammar: " + modeName + ".jsgf");
            host.logException(e);
        }
    }

    /**
     * Returns a dim-by-dim drawable, or null when no source gives one. A positive size is used as
     * is; size 0 takes the main button size and a negative size the small one, both derived from
     * the screen's short side. Sources are tried in order: encoded bitmap, named resource of
     * iconPackage, app icon of iconPackage, then a built-in icon picked by buttonTag.
     */
    public static Drawable loadIcon(String shortcutIcon, String iconPackage, String iconResource, String buttonTag, boolean carMode, int size) {
        Drawable iconDrawable = null;
        int dim = size;
        if (size <= 0) {
            // Read on first use and cached in the static field.
            if (screenMetrics == null) {
                screenMetrics = new DisplayMetrics();
                ActivityMain.instance.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
            }

            int shortSide;
            // The shorter side drives both sizes, so portrait and landscape give the same result.
            if (screenMetrics.widthPixels < screenMetrics.heightPixels)
                shortSide = screenMetrics.widthPixels;
            else
                shortSide = screenMetrics.heightPixels;
            // Example: a short side of 1080 gives 1080 / 4.28 = 252.3, cut to 252, and a small
            // size of 1080 / 6.55 = 164.9, cut to 164.
            int mainButtonDim = (int) (shortSide / 4.28f);

            float mainIconButtonDividerFactor = 6.55f;
            int smallButtonDim = (int) (shortSide / mainIconButtonDividerFactor);

            // Below 500 pixels the main size uses 4.78, so 480 / 4.78 gives 100. In the compact
            // layout, unless screenMode is 1, it shrinks further to 480 / 5.78 = 83. The small
            // size is unchanged.
            if (shortSide < 500) {
                //other dividers for smaller screens

                float smallScreenFactor = 4.78f;
                mainButtonDim = (int) (shortSide / smallScreenFactor);

                if (ActivityMain.instance.isCompactLayout()) {
                    if (ActivityMain.screenMode != 1)
                        mainButtonDim = (int) (shortSide / 5.78f);
                }
            }

            //size 0 selects the main button size, otherwise the small one
            if (size == 0)
                dim = mainButtonDim;
            else
                dim = smallButtonDim;
        }

	/*
     * First, retrieve the icon from the bitmap if possible.
	 */
        if (shortcutIcon != null) {
            // A stored bitmap wins over every other source. It is decoded from the string that
            // readShortcutExtras made with VoiceUtil.encodeBitmap.
            Bitmap bm = VoiceUtil.decodeBitmap(shortcutIcon);
            // Passing filter false scales by nearest sample, with no smoothing.
            bm = Bitmap.createScaledBitmap(bm, dim, dim, false);

            iconDrawable = new BitmapDrawable(ActivityMain.instance.getResources(), bm);

        } else if (iconResource != null) {
            //retrieve the icon from the package's resources
            try {
                // getResourcesForApplication throws for a package that is not installed, and the
                // catch below then leaves the result null.
                Resources r = ActivityMain.instance.getPackageManager().getResourcesForApplication(iconPackage);

                // getIdentifier is called with a null type and package, so iconResource must be a
                // full package:type/name string. An unknown name yields id 0, getDrawable then
                // throws, and the result stays null.
                if (r != null) {
                    //retrieve the resource ID given the resource name
                    int resourceID = r.getIdentifier(iconResource, null, null);
                    //get the drawable using the resource ID
                    iconDrawable = r.getDrawable(resourceID);
                    // Only bitmap drawables can be rescaled this way; any other drawable type
                    // throws on the cast, and the catch leaves the result null.
                    iconDrawable = new BitmapDrawable(r, Bitmap.createScaledBitmap(((BitmapDrawable) iconDrawable).getBitmap(), dim, dim, false));
                }
            } catch (Exception e) {
            }
        } else if (iconPackage != null) {
            //maybe it's just an app
            try {
                // The application icon of iconPackage is rescaled the same way, and the same cast
                // rule applies.
                iconDrawable = ActivityMain.instance.getPackageManager().getApplicationIcon(iconPackage);
                Resources resources = ActivityMain.instance.getResources();

                if (resources != null) {
                    Bitmap bm = ((BitmapDrawable) iconDrawable).getBitmap();
                    bm = Bitmap.createScaledBitmap(bm, dim, dim, false);
                    iconDrawable = new BitmapDrawable(resources, bm);
                }
            } catch (Exception x) {
            }
        } else {
            try {
                //built-in icon chosen by the button tag
                Resources resources = ActivityMain.instance.getResources();
                Bitmap bm = null;

                if (resources != null) {
                    // Tags starting with CustomMenu, Custom or Fav all get the generic custom
                    // icon. Other tags are matched exactly or by prefix. An unmatched tag leaves
                    // both bm and iconDrawable null, so the method returns null, and a null
                    // buttonTag throws here with the same result.
                    if (buttonTag.startsWith("CustomMenu")) {
                        iconDrawable = resources.getDrawable(DrawableIds.customIcon);
                        bm = null;
                    } else if (!buttonTag.startsWith("Custom") && !buttonTag.startsWith("Fav")) {
                        if (buttonTag.equals("Menu1")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.menu1Icon);
                        } else if (buttonTag.equals("Menu2")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.menu2Icon);
                        } else if (buttonTag.equals("Menu4")) {
                            bm =
                                    ActivityMain.instance.useAlternateMenuIcon() ?
                                            BitmapFactory.decodeResource(resources, DrawableIds.menu4AltIcon)
                                            :
                                            BitmapFactory.decodeResource(resources, DrawableIds.menu4Icon);
                        } else if (buttonTag.equals("carButton1")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.carButton1Icon);
                        } else if (buttonTag.equals("CarMenu3")) {
                            // With carMode set, CarMenu3 shows the carButton1 icon, and
                            // carButton2, carButton4 and some music buttons switch to their
                            // car-mode icons.
                            bm = carMode ? BitmapFactory.decodeResource(resources, DrawableIds.carButton1Icon) : BitmapFactory.decodeResource(resources, DrawableIds.carMenu3Icon);
                        } else if (buttonTag.equals("carButton2") || buttonTag.equals("WakeMenu6")) {
                            bm = carMode
                                    ? BitmapFactory.decodeResource(resources, DrawableIds.carButton2CarModeIcon)
                                    : BitmapFactory.decodeResource(resources, DrawableIds.carButton2Icon);
                        } else if (buttonTag.equals("carButton3")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.carButton3Icon);
                        } else if (buttonTag.equals("carButton4")) {
                            bm = carMode ? BitmapFactory.decodeResource(resources, DrawableIds.carButton4CarModeIcon) : BitmapFactory.decodeResource(resources, DrawableIds.carButton4Icon);
                        } else if (buttonTag.startsWith("callsButton2")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.callsButton2Icon);
                        } else if (buttonTag.startsWith("callsButton4")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.callsButton4Icon);
                        } else if (buttonTag.startsWith("callsButton6")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.callsButton6Icon);
                        } else if (buttonTag.startsWith("musicButton1")) {
                            bm = carMode
                                    ? BitmapFactory.decodeResource(resources, DrawableIds.musicButton1CarModeIcon)
                                    : BitmapFactory.decodeResource(resources, DrawableIds.musicButton1Icon);
                        } else if (buttonTag.startsWith("musicButton3")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.musicButton3Icon);
                        } else if (buttonTag.startsWith("musicButton4")) {
                            bm = BitmapFactory.decodeResource(resources, DrawableIds.musicButton4Icon);
                        } else if (buttonTag.startsWith("musicButton5")) {
                            bm = carMode
                                    ? BitmapFactory.decodeResource(resources, DrawableIds.musicButton5CarModeIcon)
                                    : BitmapFactory.decodeResource(resources, DrawableIds.musicButton5Icon);
                        } else if (buttonTag.startsWith("musicButton6")) {
                            bm = carMode
                                    ? BitmapFactory.decodeResource(resources, DrawableIds.musicButton6CarModeIcon)
                                    : BitmapFactory.decodeResource(resources, DrawableIds.musicButton6Icon);
                        } else
                            bm = null;
                    } else {
                        iconDrawable = resources.getDrawable(DrawableIds.customIcon);
                        bm = null;
                    }

                    // The custom icon is taken back as a bitmap so that it is rescaled to dim like
                    // the decoded icons.
                    if (iconDrawable != null) {
                        bm = ((BitmapDrawable) iconDrawable).getBitmap();
                    }

                    if (bm != null) {
                        bm = Bitmap.createScaledBitmap(bm, dim, dim, false);
                        iconDrawable = new BitmapDrawable(resources, bm);
                    }
                }
            } catch (Exception e) {
            }

        }

        // Null when no branch produced a drawable or when a branch threw.
        return iconDrawable;
    }

    /**
     * Builds the shortcut result: an intent that reopens this activity, with the shortcut name as
     * its data URI and the app's shortcut key (ActivityMain.shortcutKey) as an extra.
     */
    private void deliverShortcut(String displayName, String shortcutName) {
	            /*
	             * Intent that reopens this activity with the shortcut name as data.
	             */
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Built from the parent's runtime class, so the shortcut reopens whichever activity class
        // this mode runs in.
        ComponentName cn = new ComponentName(parent, parent.getClass().getName());
        intent.setClassName(cn.getPackageName(), cn.getClassName());
        intent.setData(Uri.parse(shortcutName));
        intent.putExtra("ShortcutKey", parent.shortcutKey());

        /* Assign information to the return intent. */
        final Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        returnIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, displayName);

        // The launcher icon is the app's own shortcut drawable, not the icon of the picked
        // shortcut.
        Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(parent, DrawableIds.shortcut);
        returnIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, sir);

        // A parked chooser result means the request came from inside a flow: the saved flow is
        // restored and onActivityResult runs again with this return intent. Otherwise the app's
        // task goes to the back and the launcher shortcut activity returns RESULT_OK with the
        // intent.
        if (resultRequestCode != 0) {
            flowState = savedFlow;
            savedFlow = null;
            onActivityResult(resultRequestCode, Activity.RESULT_CANCELED, returnIntent);

        } else {
            parent.moveTaskToBack(true);
            LauncherShortcutActivity.instance.setResult(Activity.RESULT_OK, returnIntent);
        }
        // Runs in both cases, so LauncherShortcutActivity.instance must be set before this method
        // is called.
        LauncherShortcutActivity.instance.finish();
    }

    /**
     * Launches one database row and returns the text to speak, or an empty string for in-app
     * requests. Columns 2 to 8 hold action, component, package, type, flags, data and extras.
     * Column 1 names the row in logs, and column 12 replaces &shortcutname in the response.
     */
    public String launchShortcut(String[] rowData) {
        // Default success response; it is replaced by the StartFail response when any step below
        // throws.
        String muSoStartResult = getResponse(modeName + "/StartShortcut", -1);

        // launch the shortcut

        try {
            String shortcutAction = rowData[2];
            String shortcutComponent = rowData[3];
            String shortcutPackage = rowData[4];
            String shortcutType = rowData[5];
            String shortcutFlags = rowData[6];
            String shortcutData = rowData[7];
            String shortcutExtras = rowData[8];

            if(shortcutAction!=null && shortcutAction.equals("android.intent.action.CALL_PRIVILEGED")) shortcutAction = "android.intent.action.CALL";

            // Rows whose component starts with this app's package run as in-app requests: the data
            // column is the request text, run on a background thread after 500 ms. A null data
            // column throws at startsWith and ends in the StartFail response.
            if (shortcutComponent != null && shortcutComponent.startsWith("com.mellano.voicerec")  && parent!=null) {  // handle in-app requests
                parent.prepareRequests();


                // Any request not starting with "say " clears lastSpeech, so no utterance is
                // echoed for it.
                if(!shortcutData.startsWith("say "))
                    lastSpeech = "";

                ArrayList list = new ArrayList();

                list.add(shortcutData);

                Thread t = new Thread(new RequestListTask(this, list));
                t.start();

                // Callers treat an empty return as silence; processParseResults and
                // listItemSelected skip responding when the text is empty.
                return "";   // no spoken response

            } else {

                Intent intent = new Intent(shortcutAction);

                if (shortcutComponent != null)
                    intent.setComponent(ComponentName.unflattenFromString(shortcutComponent));

                if (shortcutPackage != null)
                    intent.setPackage(shortcutPackage);

                if (shortcutType != null)
                    intent.setType(shortcutType);

                // Flags are stored as a decimal string by readShortcutExtras or
                // readIntentShortcut. A null or non-numeric value throws NumberFormatException and
                // ends in StartFail.
                intent.addFlags(Integer.parseInt(shortcutFlags));

                if (shortcutData != null)
                    intent.setData(Uri.parse(shortcutData));

                // Extras come back from the string that VoiceUtil.encodeBundle produced when the
                // shortcut was read.
                if (shortcutExtras != null)
                    intent.putExtras(VoiceUtil.decodeBundle(shortcutExtras));

                // Each of parent and service that is set starts the intent.
                if(parent!=null)
                    parent.launchIntent(intent);

                if(service!=null)
                    service.host.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure swaps in the StartFail response and logs the row name, with the
            // exception, to whichever of parent and service is set.
            muSoStartResult = getResponse(modeName + "/StartFail", 0);
            if (parent != null)
                parent.logError("shortcut=" + rowData[1]);
            if (parent != null)
                parent.logException(e);

            if (service != null)
                service.host.logError("shortcut=" + rowData[1]);
            if (service != null)
                service.host.logException(e);
        }

        // Example: with column 12 holding "music", every &shortcutname in the response becomes
        // "music". A null column 12 leaves the placeholder in place.
        if (rowData[12] != null)
            muSoStartResult = muSoStartResult.replace("&shortcutname", rowData[12]);
        return muSoStartResult;
    }

    /**
     * Rebuilds the shortcuts grammar from the rows that have no button key; with zero rows the
     * service case loads no new grammar.
     */
    public void reloadGrammar() {

        // The previous names grammar is removed first, so repeated reloads keep at most one copy
        // in ruleGrammars.
        if (shortcutsGrammar != null && ruleGrammars.indexOf(shortcutsGrammar) >= 0) {
            ruleGrammars.remove(shortcutsGrammar);
        }

        //load the shortcuts that are not bound to a button

        ShortcutDatabase db;
        // When a service is present, it supplies the database context instead of the parent.
        if (parent != null)
            db = new ShortcutDatabase(parent);
        else
            db = null;


        if (service != null)
            db = new ShortcutDatabase(service.host);

        // Only rows with no button key become speakable names.
        shortcutRows = db.queryEntries("EntryButtonKey is null", null);

        db.initialize();
        db.close();

        //generate the shortcuts grammar from the template
        if (shortcutRows.size() != 0 || service == null) {
            // Without a service the template is registered even with zero rows, then holding no
            // shortcut names.
            StringBuffer grammarText = new StringBuffer();

            //read the template
            try {
                // The template comes from the app's assets. A read failure is swallowed and leaves
                // only the text read so far.
                InputStream infile = getAssets().open(modeName + "/ShortcutsTemplate.jsgf");
                InputStreamReader inreader = new InputStreamReader(infile);
                BufferedReader buffreader = new BufferedReader(inreader, 1024);

                String line = buffreader.readLine();
                while (line != null) {
                    grammarText.append(line);
                    grammarText.append("\n");
                    line = buffreader.readLine();
                }

            } catch (Exception e) {
            }

            String grammarPart1 = grammarText.toString();
            grammarText.setLength(0);

            //insert the shortcut names
            int idx = 0;
            // The names are inserted 8 characters past the start of "( dummy", just after its
            // following space. For example, "( dummy )" becomes "( dummy  | ( music ) { this.pos =
            // "0"; } )".
            int offset = grammarPart1.indexOf("( dummy") + 8;
            grammarText.append(grammarPart1.substring(0, offset));

            for (String[] shortcutRow : (ArrayList<String[]>) shortcutRows) {
                grammarText.append(" | ( ");
                // pos is the row's index in shortcutRows: the third row gets "2", and
                // processParseResults parses it back to pick shortcutRows.get(2).
                grammarText.append(VoiceUtil.toGrammarText(VoiceUtil.cleanName(shortcutRow[12].toLowerCase())));  //get the shortcut name from the shortcut database
                grammarText.append(" ) { this.pos = \"" + Integer.toString(idx) + "\"; } ");
                idx++;
            }
            grammarPart1 = grammarText.append(grammarPart1.substring(offset)).toString();

            //create and enable the Shortcut grammar
            if (!grammarPart1.equals("")) {

                // The service loads and adds the grammar itself; on failure the reference is
                // cleared so the next reload does not try to remove it. The activity path
                // registers the text with the parser instead.
                if (service != null) {
                    try {
                        shortcutsGrammar = parser.loadGrammarText("Shortcuts.jsgf", grammarPart1, this);
                        ruleGrammars.add(shortcutsGrammar);
                    } catch (Exception e) {
                        println("Failed to load grammar: Shortcuts.jsgf");
                        service.logException(e);
                        shortcutsGrammar = null;
                    }

                } else
                    parser.registerGrammarText("Shortcuts.jsgf", grammarPart1, this, null);
            }
        }
    }

    /**
     * Runs the bound toggle command on a new thread after delay milliseconds; without a bound
     * command nothing is scheduled.
     */
    public void scheduleToggle(long delay) {

        if (toggleCommand != null) {
            Runnable r = new DelayedToggleTask(this, delay);
            new Thread(r).start();
        }
    }

    /**
     * Copies a chooser result into the static shortcut fields. With null data nothing changes, so
     * shortcutName stays as onActivityResult cleared it.
     */
    public void readShortcutExtras(Intent data) {

        if (data != null) {
            Bundle extras = data.getExtras();

            shortcutName = (String) extras.get(Intent.EXTRA_SHORTCUT_NAME);
            Intent shortcutIntent = (Intent) extras.get(Intent.EXTRA_SHORTCUT_INTENT);

            shortcutAction = shortcutIntent.getAction();

            // Each optional field is reset to null first so values from an earlier shortcut do not
            // carry over.
            shortcutComponent = null;
            if (shortcutIntent.getComponent() != null)
                shortcutComponent = shortcutIntent.getComponent().flattenToString();

            shortcutPackage = null;
            if (shortcutIntent.getPackage() != null)
                shortcutPackage = shortcutIntent.getPackage();

            // Flags are kept as a decimal string (FLAG_ACTIVITY_NEW_TASK alone is 268435456) and
            // are parsed back by launchShortcut.
            shortcutFlags = Integer.toString(shortcutIntent.getFlags());

            shortcutType = null;
            if (shortcutIntent.getType() != null)
                shortcutType = shortcutIntent.getType();

            shortcutExtras = null;
            Bundle myExtras = shortcutIntent.getExtras();
            if (myExtras != null)
                shortcutExtras = VoiceUtil.encodeBundle(myExtras);

            shortcutData = shortcutIntent.getDataString();

            Bitmap shortcutImg = (Bitmap) extras.get(Intent.EXTRA_SHORTCUT_ICON);
            Object resourceObject = extras.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

            iconPackage = null;
            iconResource = null;
            shortcutIcon = null;
            Intent.ShortcutIconResource iconResource1 = null;

            // A result may carry both a bitmap and an icon resource. Both are kept, and loadIcon
            // prefers the bitmap.
            if (shortcutImg != null)
                shortcutIcon = VoiceUtil.encodeBitmap(shortcutImg);
            Parcelable iconExtra = (Parcelable) resourceObject;
            if (iconExtra != null && iconExtra instanceof Intent.ShortcutIconResource) {
                iconResource1 = (Intent.ShortcutIconResource) iconExtra;
                iconPackage = iconResource1.packageName;
                iconResource = iconResource1.resourceName;
            }
        }
    }

    /**
     * Deletes the row by key, then rebuilds the grammar so the name can no longer be spoken.
     */
    public void deleteShortcut(String entryKey) {
        ShortcutDatabase db = new ShortcutDatabase(parent);
        db.deleteEntry(entryKey);
        db.initialize();
        db.close();

        reloadGrammar();
    }

    /**
     * Binding a view ends any spoken flow. A view that is not a Button clears the binding, so
     * onActivityResult takes the flow path instead.
     */
    public void bindToggleButton(String tag, View toggleButton) {
        flowState = null;
        if (toggleButton instanceof Button) {
            toggleCommand = tag;
            this.toggleButton = (Button) toggleButton;
        } else {
            toggleCommand = null;
            this.toggleButton = null;
        }
    }

    /**
     * Writes the pending shortcut with no toggle label or tag, then rebuilds the grammar so the
     * new name is speakable at once. An insertEntry result below 1 is logged, and the grammar is
     * still rebuilt.
     */
    public void saveShortcut() {

        ShortcutDatabase db = new ShortcutDatabase(parent);
        if (db.insertEntry(shortcutName, shortcutAction, shortcutComponent, shortcutPackage, shortcutType, shortcutFlags, shortcutData, shortcutExtras, shortcutIcon, iconPackage, iconResource, pendingName, null, null) < 1L)
            parent.logError("Failed to create Shortcuts record");
        db.initialize();
        db.close();

        reloadGrammar();
    }

    /**
     * Fills the shortcut fields from a plain intent (request 8889). The name and icon package come
     * from the installed app whose package name starts shortcutComponent; packages without a
     * version name, an icon or a label are skipped.
     */
    public void readIntentShortcut(Intent intent) {
        if (intent != null) {

            shortcutAction = intent.getAction();

            shortcutComponent = null;
            if (intent.getComponent() != null)
                shortcutComponent = intent.getComponent().flattenToString();

            shortcutPackage = null;
            if (intent.getPackage() != null)
                shortcutPackage = intent.getPackage();

            shortcutFlags = Integer.toString(intent.getFlags());

            shortcutType = null;
            if (intent.getType() != null)
                shortcutType = intent.getType();

            shortcutExtras = null;
            Bundle myExtras = intent.getExtras();
            if (myExtras != null)
                shortcutExtras = VoiceUtil.encodeBundle(myExtras);

            shortcutData = intent.getDataString();

            iconPackage = null;
            iconResource = null;
            shortcutIcon = null;

            PackageManager pm = parent.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);

            for (PackageInfo packageInfo : packages) {
                if (packageInfo.versionName == null) {
                    continue;
                }
                if (packageInfo.applicationInfo.icon == 0)
                    continue;

                String appName = packageInfo.applicationInfo.loadLabel(pm).toString().trim();

                if (!appName.equals("")) {
                    // Every match overwrites the previous one, so with both com.example and
                    // com.example.app installed, whichever comes later in the list wins. With no
                    // match, shortcutName keeps the null that onActivityResult set.
                    if (packageInfo.packageName != null && shortcutComponent.startsWith(packageInfo.packageName)) {
                        shortcutName = appName;
                        iconPackage = packageInfo.packageName;
                    }
                }
            }
        }
    }


    /**
     * Deletes every row whose EntryButtonKey equals tag and rebuilds the grammar. setUsername
     * calls it before saving the button's new row.
     */
    public void removeShortcutRecord(String tag) {
        ShortcutDatabase db = new ShortcutDatabase(parent);
        db.deleteEntries("EntryButtonKey=?", new String[]{tag});
        db.initialize();
        db.close();

        reloadGrammar();
    }


    /**
     * Like saveShortcut, but it also stores toggleLabel and toggleTag, and it does not rebuild the
     * grammar.
     */
    public void saveToggleShortcut() {

        ShortcutDatabase db = new ShortcutDatabase(parent);
        if (db.insertEntry(shortcutName, shortcutAction, shortcutComponent, shortcutPackage, shortcutType, shortcutFlags, shortcutData, shortcutExtras, shortcutIcon, iconPackage, iconResource, pendingName, toggleLabel, toggleTag) < 1L)
            parent.logError("Failed to create Shortcuts record");
        db.initialize();
        db.close();

    }


    /**
     * Starts the CreateNewAndroidShortcut flow: the names grammar is switched off, the naming
     * grammar is switched on and focused, and response 4 is spoken.
     */
    public void startCreateShortcut() {

        flowState = "CreateNewAndroidShortcut";

        parent.resetPrompt();

        String prompt = getResponse(modeName + "/" + modeName, 4);

        parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, false);
        parser.setGrammarKeyEnabled(this, newShortcutNameKey, true);
        // the answer is a known command: the name grammar takes it first, as when the command is asked again
        parser.setFocusGrammar(this, newShortcutNameKey);
        parser.setFocusRule(this, "GetNewShortcutName");
        parent.respond(prompt, modeIdentifier);
    }


    /**
     * Only a left swipe, in an editable state, on the shortcutNames list starts a delete, which
     * runs on a new thread. The method returns true only in that case.
     */
    @Override
    public boolean handleSwipe(String viewID, String selectedID, int pos, String dir){

        boolean retVal = false;

        // selectedID must be numeric; parseInt throws otherwise.
        int itemId = Integer.parseInt(selectedID);

        String id = parent.getListItemId(itemId);

        //no list item for this id

        if(id == null) return false;

        String name = parent.getListItemText(itemId);

        if(dir.equals("LEFT")){
            if(currentState.isEditable()){
                // Items already marked "(deleted)" are ignored so a row is not deleted twice;
                // SwipeDeleteTask adds that mark after deleting.
                if(viewID.equals("shortcutNames")&&!name.contains("(deleted)")){

                    Runnable r = new SwipeDeleteTask(this, pos, itemId, name);
                    new Thread(r).start();
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * Handles taps in the two lists this mode shows: shortcutNames (launch or delete) and
     * GetNewShortcutName (the naming step of each flow).
     */
    @Override
    public void listItemSelected(String viewID, String itemSelectID, int pos){

        String[] rowData;

        if (viewID.equals("shortcutNames")) {

            // pos indexes shownRows, the rows the shown list was built from.
            rowData = (String[]) shownRows.get(pos);

            // The delete item removes the row by its key in column 0 and names it in the response
            // from column 1.
            if (itemSelectID.equals("delete")) {
                String deleteResponse = getResponse(modeName + "/" + modeName, 0);
                deleteResponse = deleteResponse.replace("&shortcut", rowData[1]);
                deleteShortcut(rowData[0]);

                parent.respond(deleteResponse, 10000);

            } else {

                String muSoLaunchResult = getResponse(modeName + "/StartFail", 0);

                // A row whose name column is the string "null" is not launched and gets the
                // StartFail response.
                if (!rowData[1].equals("null"))
                    muSoLaunchResult = launchShortcut(rowData);

                // Empty text means an in-app request, which needs no response.
                if (!muSoLaunchResult.equals(""))
                    parent.respond(muSoLaunchResult, 0);
            }
        }

        if((viewID.equals("GetNewShortcutName") && (flowState != null))){

            int msgIndex = modeIdentifier;
            String respCmds;

            // The last choice asks again: the naming grammar is refocused and the current flow's
            // prompt repeated, with the flow left as it is.
            if(pos == (nameChoices.size()-1)){

                parser.setFocusGrammar(this, newShortcutNameKey);
                parser.setGrammarKeyEnabled(this, newShortcutNameKey, true);
                parser.setFocusRule(this, viewID);

                if(flowState.equals("CreateNewAndroidShortcutDone"))
                    respCmds = getResponse(modeName + "/" + modeName, 9);
                else if(flowState.equals("CreateNewAndroidShortcut"))
                    respCmds = getResponse(modeName + "/" + modeName, 6);
                else
                    respCmds = getResponse(modeName + "/" + modeName, 2);

            }else{

                if(flowState.equals("CreateNewAndroidShortcut")){

                    chosenName = (String) nameChoices.get(pos);


                    // A name the parent already knows is accepted for a launcher shortcut. With a
                    // parked chooser result the shortcut is delivered at once; otherwise the flow
                    // moves on to CreateNewAndroidShortcutDone and asks again.
                    if(parent.isKnownName(chosenName)){

                        if(savedFlow!=null){

                            parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, true);
                            parser.setGrammarKeyEnabled(this, newShortcutNameKey, false);
                            flowState = null;
                            parser.setFocusRule(this, null);
                            parser.setFocusGrammar(this, null);

                            deliverShortcut((String) nameChoices.get(pos), chosenName);

                            return;

                        }else{

                            flowState = "CreateNewAndroidShortcutDone";
                            String prompt = getResponse(modeName + "/" + modeName, 7);
                            parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, false);
                            parser.setGrammarKeyEnabled(this, newShortcutNameKey, true);


                            parent.respond(prompt, modeIdentifier);
                            return;
                        }
                    }else{

                        // An unknown name ends the flow with response 10 and restores the idle
                        // grammar state.
                        parser.setFocusGrammar(this, null);
                        parser.setFocusRule(this, null);

                        parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, true);
                        parser.setGrammarKeyEnabled(this, newShortcutNameKey, false);
                        flowState = null;

                        String prompt = getResponse(modeName + "/" + modeName, 10);

                        parent.respond(prompt, 0);
                        return;
                    }

                }else if(flowState.equals("CreateNewAndroidShortcutDone")){

                    parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, true);
                    parser.setGrammarKeyEnabled(this, newShortcutNameKey, false);
                    flowState = null;
                    parser.setFocusRule(this, null);
                    parser.setFocusGrammar(this, null);

                    // Example: with "music" chosen earlier and "my music" picked now, the shortcut
                    // is labelled "my music" and carries "music" as its data.
                    deliverShortcut((String) nameChoices.get(pos), chosenName);

                    return;

                }else{
                    // In RequestRegisterShortcut, or any other flow, mode 0 becomes active and the
                    // picked choice becomes the pending name.
                    msgIndex = 0;
                    parent.setActiveMode(msgIndex);

                    pendingName = (String) nameChoices.get(pos);

                    // A name the parent already knows is refused with response 11 instead of being
                    // saved.
                    if(parent.isKnownName(pendingName)){

                        parser.setFocusGrammar(this, null);
                        parser.setFocusRule(this, null);

                        parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, true);
                        parser.setGrammarKeyEnabled(this, newShortcutNameKey, false);
                        flowState = null;
                        respCmds = getResponse(modeName + "/" + modeName, 11);
                        msgIndex = 0;

                    }else{

                        // A missing name, or the string "null", saves nothing and gets response 4.
                        // Otherwise the row is saved and response 2 confirms it.
                        if((pendingName==null)||(pendingName.equals("null"))){
                            respCmds = getResponse(modeName + "/" + flowState, 4);
                        }else{
                            saveShortcut();

                            respCmds = getResponse(modeName + "/" + flowState, 2);
                        }

                        parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, true);
                        parser.setGrammarKeyEnabled(this, newShortcutNameKey, false);

                        flowState = null;
                        parser.setFocusRule(this, null);
                        parser.setFocusGrammar(this, null);

                        msgIndex = 10000;
                    }
                }
            }
            // msgIndex is modeIdentifier for the ask-again case, 0 for a refused name and 10000
            // after a save attempt.
            parent.respond(respCmds, msgIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 8888 && requestCode != 8889) return;
        // The parked marker is cleared for every handled result and is set again only if this
        // result is parked.
        resultRequestCode = 0;
        // When another flow is active, the result is parked for deliverShortcut to replay later;
        // no data (the chooser was cancelled) reaches the no-shortcut branch below.
        if (flowState != null && !flowState.equals("RequestRegisterShortcut")) {
            //keep the result until the current flow hands it back
            resultRequestCode = requestCode;
            savedFlow = flowState;
        } else {
            // Name and toggle fields are emptied before reading, so nothing from an earlier result
            // or button survives into this one.
            shortcutName = null;
            toggleLabel = null;
            toggleTag = null;
            parent.resetPrompt();

            if (requestCode == 8888)
                readShortcutExtras(data);
            else if (requestCode == 8889)
                readIntentShortcut(data);

            // A bound toggle button takes precedence over a spoken flow.
            if (shortcutName != null) {
                if (toggleButton != null) {
                    String response = getResponse(modeName + "/RequestRegisterShortcut", 0);
                    parent.respond(response, 0);
                    // The name prompt opens on the UI thread, and its text comes back through
                    // setEdittext.
                    parent.runOnUiThread(new ToggleRefreshTask(this, this));
                } else if (flowState != null) {
                    // In a flow, response 1 of that flow asks for a name, and the naming grammar
                    // replaces the names grammar.
                    String response = getResponse(modeName + "/" + flowState, 1);
                    parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, false);
                    parser.setGrammarKeyEnabled(this, newShortcutNameKey, true);
                    parent.respond(response, modeIdentifier);
                }
            } else if (flowState != null) {
                String response = getResponse(modeName + "/" + flowState, 3);
                // the flow ends: the user says register a shortcut to try again
                flowState = null;
                lastPromptTime = System.currentTimeMillis() - 30000L;
                parent.setActiveMode(modeIdentifier);
                parent.respond(response, 0);
            }
        }
    }

//******** overrides from VoiceMode

    @Override
    public boolean processParseResults(String utterance, Vector ruleParses, boolean forceFlowInterruption) {


        // Cleared on every call; only handled actions set it again.
        lastSpeech = "";

        //kept when no parse result is handled
        String response = "I'm sorry can you say that again?";

        // A value of -1 marks a forced interruption. If no parse changes it, the method returns
        // false without speaking.
        int feedbackMode = modeIdentifier;
        if(forceFlowInterruption)
            feedbackMode = -1;

        // Parses are tried in order, and the first one handled ends the loop with break.
        for(Object parseResult : ruleParses){

            RuleParse ruleParse = (RuleParse) parseResult;

            if(!checkRuleParse(ruleParse)) continue;

            String ruleName = ruleParse.getRuleName().getSimpleRuleName();
            String action = (String)parser.getTagValue("action", ruleParse);
            String ruleID = (String)parser.getTagValue("responseID", ruleParse);

            String isCancelled = (String)parser.getTagValue("cancel", ruleParse);

            // Cancel ends the loop with response 3 and clears the focus grammar; the idle grammar
            // state is restored after the loop.
            if(isCancelled.equals("cancel")){
                response = getResponse(modeName+"/"+modeName, 3);
                parser.setFocusGrammar(this, null);
                feedbackMode = 10000;
                break;

            }

            // Launches happen only outside a flow. Example: pos "2" selects shortcutRows.get(2),
            // the third row; a shortcutname of "null" falls through to the checks below.
            if(action.equals("StartShortcut")&&flowState==null){

                flowState = null;
                String shortcut = (String)parser.getTagValue("shortcutname", ruleParse);
                String num = (String)parser.getTagValue("pos", ruleParse);

                if (!shortcut.equals("null")) {
                    lastSpeech = utterance;
                    response = launchShortcut((String[])shortcutRows.get(Integer.parseInt(num)));

                    //log history
                    logHistory("open shortcut " + shortcut, utterance);
                    feedbackMode = 0;

                    break;
                }
            }

            // Clears any toggle binding so the chooser result continues this flow in
            // onActivityResult. ShortcutChooserDelay opens the chooser about four seconds later.
            if(action.equals("RequestRegisterShortcut")){
                lastSpeech = utterance;
                flowState = action;
                toggleCommand = null;
                toggleButton = null;
                feedbackMode = 0;

                response = getResponse(modeName+"/"+action, 5);

                Runnable r = new ShortcutChooserDelay(this);
                new Thread(r).start();
                break;
            }

            // Naming step for any of the three flows. The choices come from the recognizer's
            // results and are shown in a list whose taps reach listItemSelected. The response is
            // spoken here, then cleared so it is not spoken again below.
            if((ruleName.equals("GetNewShortcutName")&&(flowState != null)&&(flowState.equals("RequestRegisterShortcut")|| flowState.equals("CreateNewAndroidShortcut")|| flowState.equals("CreateNewAndroidShortcutDone"))) ){


                parent.resetPrompt();

                // The Done step uses choicesFrom and the other steps use nameChoicesFrom. When
                // either returns null, the raw recognitionResults are shown.
                if(flowState.equals("CreateNewAndroidShortcutDone")){
                    response = getResponse(modeName + "/" + modeName, 8);
                    nameChoices = VoiceUtil.choicesFrom(parent.recognitionResults);
                }else if(flowState.equals("CreateNewAndroidShortcut")){
                    response = getResponse(modeName + "/" + modeName, 5);
                    nameChoices = VoiceUtil.nameChoicesFrom(parent.recognitionResults);
                }else{
                    response = getResponse(modeName + "/" + modeName, 1);
                    nameChoices = VoiceUtil.nameChoicesFrom(parent.recognitionResults);
                }

                parser.setFocusGrammar(this, null);
                feedbackMode = 0;

                parent.respond(response, 0);

                if(nameChoices==null)
                    nameChoices = parent.recognitionResults;
                parent.choicesShown = true;
                addTryAgainMsg(nameChoices);
                parent.showList(nameChoices, 6, this, ruleName);

                lastSpeech = "";
                response = "";

                break;
            }

            // Requeries the rows and sets shownRows to the same list, so list positions map to
            // rows for listItemSelected and SwipeDeleteTask. With no rows, response 1 replaces
            // response 0.
            if(action.equals("DisplayShortcutList")){

                response = getResponse(modeName + "/" + ruleID, 0);
                feedbackMode = 0;

                lastSpeech = utterance;

                ShortcutDatabase db = new ShortcutDatabase(parent);
                shortcutRows = db.queryEntries("EntryButtonKey is null", null);
                shownRows = shortcutRows;
                ArrayList<String> shortcutNames = new ArrayList<String>();

                for (String[] shortcutRow : (ArrayList<String[]>)shortcutRows) {
                    shortcutNames.add(VoiceUtil.cleanName(shortcutRow[12].toLowerCase()));
                }

                if(shortcutNames.size()==0)
                    response = getResponse(modeName + "/" + ruleID, 1);

                parent.showUtterance(lastSpeech, 1);
                parent.showResponse(response, 0, 1);

                parent.showList(shortcutNames, 6, this, "shortcutNames");
                db.close();

                lastSpeech = "";
                response = "";

                break;

            }
        }


        // In the activity case every call ends in the idle grammar state: names on, naming off, no
        // focus rule.
        if (parent != null) {
            resetGrammars();
            parser.setGrammarKeyEnabled(this, shortcutsGrammarKey, true);
            parser.setGrammarKeyEnabled(this, newShortcutNameKey, false);
            parser.setFocusRule(this, null);
        }

        if(forceFlowInterruption&&feedbackMode==-1)
            return false;

        if(!lastSpeech.equals("")){
            if(parent!=null)
                parent.showUtterance(lastSpeech, 1);
        }

        // Spoken through the parent and also, when one is set, through the service host.
        if (!response.equals("")) {
            if (parent != null)
                parent.respond(response, feedbackMode);

            if (service != null) {
                service.host.speak(response, 0, this);
            }
        }

        // True once any path gets this far, even when no parse was handled and the default apology
        // was spoken.
        return true;

}

/**
 * Also disables the name grammar, which only the service constructor loads.
 */
@Override
public void resetGrammarsRemote(){

    super.resetGrammarsRemote();

    if (newNameGrammar != null)
        newNameGrammar.setEnabled(false);
}

/** The label typed into the name prompt (ActivityMain.showNamePrompt) of a bound button; it restyles the button, on the UI thread. */
@Override
public void setEdittext(final String text){
    parent.runOnUiThread(new Runnable() { public void run() { setUsername(text); } });
}

/**
 * Applies the typed label to the bound button; an empty label does nothing. Old rows and settings
 * for the button's tag are removed before the new row is saved, then the icon and text are updated
 * and the toggle command runs 3 seconds later.
 */
@Override
public void setUsername(String uName){
    if(!uName.equals("")){

        toggleLabel = uName;
        toggleTag = (String)toggleButton.getTag();
        String response = getResponse(modeName + "/" + "RequestRegisterShortcut", 2);

        removeShortcutRecord(toggleTag);
        // Settings keyed by tag, such as ToggleButtonName:carButton1, are removed along with the
        // old rows.
        currentState.removeSetting("ToggleButtonName:" + toggleTag);
        currentState.removeSetting("ToggleButtonCmd:" + toggleTag);

        ((CarMode)parent.speedView).startButtonAction(toggleButton);

        saveToggleShortcut();

        String tag = "";
        if(toggleButton!=null)
            tag = (String)toggleButton.getTag();

        // Size 0 takes the main button size, and carMode true picks car-mode built-in icons; the
        // other arguments come from the fields the chooser result filled.
        Drawable iconDrawable = loadIcon(shortcutIcon, iconPackage, iconResource, tag, true, 0);

        if((toggleButton!= null)&&(iconDrawable != null)){
            toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
        }

        if(toggleButton!=null)
            toggleButton.setText(uName);

        parent.respond(response, 0);
        scheduleToggle(3*1000);
    }
}

}
