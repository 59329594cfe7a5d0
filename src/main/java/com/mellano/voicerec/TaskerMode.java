/*
 * Lets the user register, list, delete and run voice-triggered tasks kept in TaskerDatabase.
 * rebuildGrammar reads every stored row and inserts one alternative per row into the
 * TaskerTemplate.jsgf text, tagging each alternative with that row's index in taskerRows as "pos".
 * processParseResults turns a recognized parse into an action: it runs the row at that index with
 * spoken parameters filled in, starts registration through an activity launched for a result, or
 * shows the stored rows in a selector. While a registration is in progress its state lives in
 * pendingAction and in the static fields. onActivityResult, setEdittext and listItemSelected fill
 * those fields in before saveTasker writes the row and rebuilds the grammar.
 */
package com.mellano.voicerec;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * modeName "Tasker" is the prefix of every grammar, template and response path used below.
 */
public class TaskerMode extends VoiceMode {
    /**
     * Loaded only by the service constructor and disabled right away. It is switched on by rule
     * name through phraseRuleName in setEdittext, and off again in resetGrammarsRemote.
     */
    RuleGrammar newPhraseGrammar;
    /**
     * Rows from queryTasks, each a String[]. Index 0 is the id used to update and delete, 1 is the
     * task name given to runTask, 2 is the "|"-separated parameter template and 3 is the spoken
     * phrase compiled into the grammar.
     */
    ArrayList taskerRows;
    /**
     * Null when idle and "RequestRegisterTasker" while a registration runs; it doubles as a folder
     * in response paths. StartTasker is acted on only while it is null.
     */
    String pendingAction;
    /**
     * Kept only on the service path so the next rebuild can remove it from ruleGrammars; the
     * remote load on the activity path does not assign it.
     */
    RuleGrammar taskersGrammar;
    static String taskersRuleName = "com.mellano.Taskers";
    static String phraseRuleName = "com.mellano.GetNewTaskerPhrase";
    /**
     * Entries of the phrase selector. Its last position is handled as "listen again" in
     * listItemSelected.
     */
    private ArrayList choices;
    /**
     * These four fields are static, so every TaskerMode instance shares one registration in
     * progress. A null editTaskerId makes saveTasker insert a new row, and any other value makes
     * it update that row.
     */
    static String editTaskerId;
    static String taskerName;
    static String taskerDescription;
    static String taskerCommand;

    /**
     * The activity constructor loads no grammar files. It registers with recManager and, through
     * rebuildGrammar, registers the "taskerNames" list with the parent.
     */
    public TaskerMode(ActivityMain voiceAssistantMain, RecognitionManager recManager) {
        super(voiceAssistantMain, recManager);
        modeIdentifier = 10038;
        modeName = "Tasker";
        recManager.registerMode(this);
        rebuildGrammar();
    }

    /**
     * The two grammar loads and rebuildGrammar share one try block, so if either load throws, the
     * grammar is not built and only the log shows it.
     */
    public TaskerMode(VoiceHost service, RecognitionManager recManager) {
        super(service, recManager);
        modeIdentifier = 10038;
        modeName = "Tasker";
        RuleGrammar ruleGrammar;
        try {
            ruleGrammar = recManager.loadGrammarFile(modeName + "/RegisterNewTasker.jsgf", this);
            ruleGrammar.setKeywords(new String[]{"tasker", "command", "phrase","commands","phrases"});

            ruleGrammars.add(ruleGrammar);

            newPhraseGrammar = recManager.loadGrammarFile(modeName + "/GetNewTaskerPhrase.jsgf", this);
            // The phrase grammar stays off until setEdittext has stored the task command, so
            // ordinary speech is not captured as a new phrase.
            newPhraseGrammar.setEnabled(false);
            ruleGrammars.add(newPhraseGrammar);
            rebuildGrammar();
        } catch (Exception ex) {
            service.logMessage("Failed to load grammar: " + modeName + ".jsgf");
            service.logException(ex);
        }
    }

    /**
     * Removing the previous taskers grammar first keeps repeated calls from stacking copies in
     * ruleGrammars. With no stored rows the method returns after that removal, so no tasker phrase
     * can be recognized.
     */
    public void rebuildGrammar() {

        if (taskersGrammar != null) {
            if (ruleGrammars.indexOf(taskersGrammar) >= 0) {
                ruleGrammars.remove(taskersGrammar);
            }
        }
        TaskerDatabase tasks = null;
        // If both parent and service are set, the database built from service.owner wins because
        // it is assigned second.
        if (parent != null) {
            tasks = new TaskerDatabase(parent);
        }
        if (service != null) {
            tasks = new TaskerDatabase(service.owner);
        }
        if (parent != null) {
            parent.registerList(this, "taskerNames");
        }

        taskerRows = tasks.queryTasks("", null);

        tasks.initialize();
        tasks.close();
        // An empty table skips template loading entirely.
        if (taskerRows.size() == 0) {
            return;
        }
        String jsgf = "";
        StringBuffer jsgfBuffer = new StringBuffer();
        try {
            InputStream in = getAssets().open(modeName + "/TaskerTemplate.jsgf");
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(reader, 1024);
            String line = bufferedReader.readLine();

            while (line != null) {
                jsgfBuffer.append(line);
                jsgfBuffer.append("\n");
                line = bufferedReader.readLine();
            }
        } catch (Exception ex) {
        }
        String fileContent = jsgfBuffer.toString();

        jsgfBuffer = new StringBuffer();

        // one alternative per tasker is inserted right after the template's "( dummy" entry
        int pos;
        pos = fileContent.indexOf("( dummy");
        // The insertion point is one character past the 7-character marker, so new alternatives go
        // after whatever single character follows "( dummy".
        pos += 8;

        jsgfBuffer.append(fileContent.substring(0, pos));
        int taskerPos = 0;
        // Rows are numbered in query order, and that number is what the "pos" tag later uses to
        // index taskerRows.
        for (String[] tasker : (ArrayList<String[]>) taskerRows) {

            jsgfBuffer.append(" | ( ");
            // Column 3, the phrase, is lowercased and normalized before its markers are turned
            // into grammar syntax.
            String phrase = TextUtil.normalize(tasker[3].toLowerCase());
            
            // Numbered markers 1 to 29 are replaced. For example, "send param1 to param 2" becomes
            // "send ( wildcard ) { this.param1 = $.$value; } to ( wildcard ) { this.param2 =
            // $.$value; }".
            for (int n=1; n<30; n++) {
            	
            	phrase = replaceMarkers(phrase, Integer.toString(n));
            }

            // A bare "parameter" that is still left after the numbered pass becomes a multi-word
            // "( wildcard * )" bound to param1, unlike the single-word wildcards above.
            jsgfBuffer.append(phrase.replace("parameter", "( wildcard * ) { this.param1 = $.$value; } "));
            // The row index is written as a string tag. processParseResults parses it back with
            // Integer.parseInt.
            jsgfBuffer.append(" ) { this.pos = \"" + Integer.toString(taskerPos) + "\"; } ");

            taskerPos++;
        }

        // The rest of the template is appended after the inserted alternatives, so the template's
        // own closing syntax wraps them.
        jsgfBuffer.append(fileContent.substring(pos));

        jsgf = jsgfBuffer.toString();

        if (!jsgf.equals("")) {
            // The service path loads the grammar locally and keeps a reference to it. The activity
            // path hands the text to loadRemoteGrammarWithName instead.
            if (service != null) {
                try {
                    taskersGrammar = parser.loadGrammarFromText("Taskers.jsgf", jsgf, this);
                    ruleGrammars.add(taskersGrammar);

                } catch (Exception ex) {
                    println("Failed to load grammar: Taskers.jsgf");
                    service.logException(ex);
                    taskersGrammar = null;
                }
            } else {
            	parser.loadRemoteGrammarWithName("Taskers.jsgf", jsgf, this, null);
            }
        }
    }
    
    /**
     * Each of four spellings, "paramN", "param N", "parameterN" and "parameter N", becomes a
     * single-word wildcard whose value is stored as paramN. "parameter1" does not contain
     * "param1", so the first replace leaves the longer spellings for the later ones.
     */
    private String replaceMarkers(String phrase, String index) {
    	return phrase.replace("param" + index, "( wildcard ) { this.param" + index + " = $.$value; } ")
                .replace("param " + index, "( wildcard ) { this.param" + index + " = $.$value; } ")
                .replace("parameter" + index, "( wildcard ) { this.param" + index + " = $.$value; } ")
                .replace("parameter " + index, "( wildcard ) { this.param" + index + " = $.$value; } ");
    	
    }

    /**
     * showList is run on the UI thread through runOnUiThread.
     */
    public void refreshTaskerList(final String tasker) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.showList(true, TaskerMode.this, tasker);
            }
        });
    }

    /**
     * Uses parent for the database and toasts, so it only works when the mode is attached to an
     * activity. A result below 1 is reported as a failure, but the grammar is rebuilt either way.
     */
    public void saveTasker(String name, String taskerCommand, String description) {

        TaskerDatabase tasks = new TaskerDatabase(parent);

        long res;
        if (editTaskerId != null) {
            res = tasks.updateTask(editTaskerId, name, taskerCommand, description);
            if (res < 1) {
                parent.showToast("Failed to update Taskers record");
            }

        } else {
            res = tasks.insertTask(name, taskerCommand, description);
            if (res < 1) {
                parent.showToast("Failed to create Taskers record");
            }
        }
        tasks.initialize();
        tasks.close();
        rebuildGrammar();
    }

    /**
     * Deletes the row by its column-0 id and rebuilds the grammar even when the delete reports
     * failure, so the grammar matches whatever rows remain.
     */
    public void deleteTasker(String id) {

        TaskerDatabase tasks = new TaskerDatabase(parent);

        if (tasks.deleteTask(id) < 1) {
            parent.showToast("Failed to delete Tasker");
        }

        tasks.initialize();
        tasks.close();
        rebuildGrammar();

    }

    /**
     * Handles two selectors. For "taskerNames", position indexes taskerRows, which match the
     * entries DisplayTaskerList built from the same list. For "GetNewTaskerPhrase", position
     * indexes choices.
     */
    @Override
    public void listItemSelected(String listName, String name, int position) {
        if (listName.equals("taskerNames")) {
            String[] values = (String[]) TaskerMode.this.taskerRows.get(position);

            if (name.equals("delete")) {
                String response = getResponse(modeName + "/" + modeName, 0);
                
                // The phrase is read from the row before deleteTasker runs and rebuildGrammar
                // replaces taskerRows.
                response = response.replace("&tasker", values[3]);
                deleteTasker(values[0]);
                parent.showResponse(response, 10000);

            } else {
                // Any item name other than "delete" starts editing. Copying the row into the
                // shared fields makes the later saveTasker call update this id instead of
                // inserting a new row.
                editTaskerId = values[0];
                taskerName = values[1];
                taskerCommand = values[2];
                taskerDescription = values[3];

                pendingAction = "RequestRegisterTasker";

                // The returned response is discarded; only the activity launched below reacts to
                // this choice.
                getResponse(modeName + "/" + pendingAction, 0);


                // Request code 33000 is the value onActivityResult checks for.
                Intent i = TaskerIntent.c();
                parent.startActivityForResult(i, 33000);
            }

        }
        if (listName.equals("GetNewTaskerPhrase")) {

            String response;
            int responseID;
            // The last entry re-arms the phrase grammar and expects that rule again, so the user
            // can repeat the phrase. Any other entry ends the registration.
            if (position == this.choices.size() - 1) {
                parser.setExpectedGrammar(this, phraseRuleName);
                parser.enableGrammar(this, phraseRuleName, true);

                parser.setExpectedRuleName(this, listName);

                responseID = modeIdentifier;

                response = getResponse(modeName + "/" + modeName, 2);

            } else {
                parent.setDisplayMode(0);

                String choice = (String) this.choices.get(position);
                // Both a null entry and the text "null" count as no usable phrase, and nothing is
                // saved for them.
                if (choice == null || choice.equals("null")) {

                    response = getResponse(modeName + "/" + pendingAction, 4);

                } else {
                    // Saves the name taken from the activity result, the command stored by
                    // setEdittext, and the chosen text as column 3, the phrase that rebuildGrammar
                    // compiles.
                    saveTasker(taskerName, taskerCommand, choice);
                    response = getResponse(modeName + "/" + pendingAction, 2);
                }

                // Restores normal listening: the taskers rule is on again, no registration is
                // pending and nothing specific is expected.
                parser.enableGrammar(this, taskersRuleName, true);
                pendingAction = null;
                parser.setExpectedRuleName(this, null);
                parser.setExpectedGrammar(this, null);

                responseID = 10000;
            }

            parent.showResponse(response, responseID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 33000) return; // the task picker's result, not another mode's
        // Null data ends the registration: pendingAction is cleared and the cancel response (index
        // 4) is shown.
        if (data == null) {
            pendingAction = null;
            String response = getResponse(modeName + "/" + modeName, 4);

            parent.showResponse(response, 0);
            return;
        }

        // A non-empty data string becomes the task name and the list is refreshed. An empty one
        // only shows response 3.
        taskerName = data.getDataString();
        if (!taskerName.equals("")) {
            String response = getResponse(modeName + "/" + pendingAction, 5);

            parent.showResponse(response, 0);

            refreshTaskerList(taskerCommand);

        } else {
            String response = getResponse(modeName + "/" + modeName, 3);
            parent.showResponse(response, 0);
        }
    }

    /**
     * Parses are tried in order, and those failing checkRuleParse are skipped. The first one that
     * reaches a break decides the result, and a parse that matches no branch falls through to the
     * next. Reject starts responseID at -1, and it stays there only if no branch assigns another
     * value.
     */
    @Override
    public boolean processParseResults(String text, Vector parses, boolean reject) {
        boolean success = true;

        String action="";
        String response = "I'm sorry can you say that again?";
        int responseID;
        responseID = modeIdentifier;
        if (reject) {
            responseID = -1;
        }
        // If the parses run out, text is cleared and the default apology in response is what gets
        // shown.
        Iterator i = parses.iterator();
        while (true) {
            if (!i.hasNext()) {
                // no usable parse: only the apology is shown
                text = "";
                break;
            }
            // Get a possible parse from the list
            RuleParse parse = (RuleParse) i.next();
            if (!checkRuleParse(parse)) {
                continue;
            }
            String ruleName = parse.getRuleName().getSimpleRuleName();

            // Throughout this method a tag that resolves to the text "null" is treated as absent.
            action = (String) parser.resolveValue("action", parse);
            String responseID2 = (String) parser.resolveValue("responseID", parse);
            // Shown text has "mock" replaced with "mark" before it is displayed below.
            text = text.replace("mock", "mark");

            // A cancel tag wins over every other action in the same parse and clears the expected
            // grammar.
            if (((String) parser.resolveValue("cancel", parse)).equals("cancel")) {
                response = getResponse(modeName + "/" + modeName, 3);
                responseID = 10000;
                text = "";
                parser.setExpectedGrammar(this, null);
                break;
            }

            // Runs a stored task only when no registration is pending, so a phrase spoken during
            // registration is not also executed.
            if (action.equals("StartTasker") && pendingAction == null) {
                String param1;
                pendingAction = null;
                param1 = (String) parser.resolveValue("taskername", parse);

                // pos is the row index that rebuildGrammar put into the tag. An index at or beyond
                // the current row count skips this branch and the loop goes on to the next parse.
                int pos = Integer.parseInt((String) parser.resolveValue("pos", parse));
                if (pos < taskerRows.size()) {
                    String taskercmd = ((String[]) taskerRows.get(pos))[1];
                    String origcmd = ((String[]) taskerRows.get(pos))[2];
                    // The task runs only if the taskername tag resolved. Otherwise this parse
                    // falls through to the checks below.
                    if (!param1.equals("null")) {
                        responseID = 0;

                        try {

                            ArrayList<String> parameters = new ArrayList<String>();
                            // The template in column 2 is split on "|" into one parameter per
                            // piece, each trimmed and then filled in. For example, "call param1 |
                            // sms param 2" with param1 "bob" and param2 "hi" gives ["call bob",
                            // "sms hi"].
                            StringTokenizer t = new StringTokenizer(origcmd, "|");

                            while (t.hasMoreTokens()) {
                                origcmd = t.nextToken().trim();
                                
                                for (int n=1; n<30; n++) {
                                	String index = Integer.toString(n);
                                	// "parameter N" and "parameterN" are replaced before "param N"
                                	// and "paramN", and the same order holds for the bare forms
                                	// below. If "param" went first, "parameter" would become the
                                	// value followed by "eter".
                                	origcmd = origcmd.replace("parameter " + index, (String)parser.resolveValue("param" + index, parse))
                                	.replace("parameter" + index, (String)parser.resolveValue("param" + index, parse))
                                	.replace("param " + index, (String)parser.resolveValue("param" + index, parse))
                                	.replace("param" + index, (String)parser.resolveValue("param" + index, parse))
                                	.replace("%par" + index, (String)parser.resolveValue("param" + index, parse));
                                }
                                origcmd = origcmd.replace("parameter", (String) parser.resolveValue("param1", parse));
                                origcmd = origcmd.replace("param", (String) parser.resolveValue("param1", parse));
                                origcmd = origcmd.replace("%par", (String) parser.resolveValue("param1", parse));
                                parameters.add(origcmd);
                            }
                            // A Speak task with exactly one parameter runs nothing on the activity
                            // path: the filled-in text becomes the spoken response, and the break
                            // leaves the loop.
                            if (taskercmd.equals("Speak") && parent != null && parameters.size() == 1) {
                                response = parameters.get(0);
                                break;
                            }

                            if (parent != null) {
                                parent.taskRunner.runTask(taskercmd, parameters);
                            }
                            if (service != null) {
                                service.taskRunner.runTask(taskercmd, parameters);
                            }
                            // An empty response means nothing is displayed after a task has been
                            // handed to taskRunner.
                            response = "";
                        } catch (Exception ex) {
                            // Any exception while filling in or running the task shows the
                            // StartFail response with parse values substituted, and logs the
                            // exception through whichever host is set.
                            response = getResponse(modeName + "/StartFail", 0);

                            response = subValues(response, parse);
                            responseID = 10000;
                            text = "";
                            if (parent != null) {
                                parent.showToast("taskercmd=" + taskercmd);
                            }
                            if (parent != null) {
                                parent.logException(ex);
                            }
                            if (service != null) {
                                service.owner.logException(ex);
                            }
                        }
                        // Leaves the loop whether the run succeeded or failed.
                        break;
                    }
                }
            }
            // Starting registration clears every shared field, so editTaskerId is null and the
            // later saveTasker inserts a new row. If launching the activity fails, pendingAction
            // is cleared and the cancel response is used.
            if (action.equals("RequestRegisterTasker")) {
                pendingAction = action;
                responseID = 0;
                response = getResponse(modeName + "/" + pendingAction, 0);
                editTaskerId = null;
                taskerName = "";
                taskerCommand = "";
                taskerDescription = "";

                try {
                    Intent intent = TaskerIntent.c();
                    parent.startActivityForResult(intent, 33000);
                } catch (Exception ex) {
                    pendingAction = null;
                    response = getResponse(modeName + "/" + modeName, 4);
                    if (parent != null) {
                        parent.logException(ex);
                    }
                    if (service != null) {
                        service.owner.logException(ex);
                    }
                }

                break;
            }
            // A phrase spoken during registration opens a selector of candidates from
            // parent.pendingList with a try-again entry added. The selector is named after the
            // rule, so the choice returns to the GetNewTaskerPhrase branch of listItemSelected.
            if (ruleName.equals("GetNewTaskerPhrase") && pendingAction != null) {
                if (pendingAction.equals("RequestRegisterTasker")) {
                    this.choices = parent.pendingList;
                    response = getResponse(modeName + "/" + modeName, 1);
                    parser.setExpectedGrammar(this, null);
                    responseID = 0;
                    parent.showResponse(response, 0);
                    if (this.choices == null) {
                        this.choices = parent.pendingList;
                    }
                    parent.pendingFlag = true;
                    addTryAgainMsg(this.choices);

                    parent.showSelector(this.choices, 6, this, ruleName);
                    text = "";

                    response = "";
                    break;
                }
            }


            // Reloads rows from the database and lists each one as "name : command : phrase".
            // Their order matches taskerRows, so listItemSelected can map a position straight back
            // to a row. responseID2 names the response file to use.
            if (action.equals("DisplayTaskerList")) {

                response = getResponse(modeName + "/" + responseID2, 0);
                responseID = 0;

                TaskerDatabase tasks = new TaskerDatabase(parent);
                taskerRows = tasks.queryTasks("", null);

                ArrayList<String> participants = new ArrayList<String>();
                for (String[] row : (ArrayList<String[]>) taskerRows) {
                    participants.add(row[1] + " : " + row[2] + " : " + row[3]);
                }
                // An empty table switches to response index 1 of the same file.
                if (participants.size() == 0) {
                    response = getResponse(modeName + "/" + responseID2, 1);
                }
                parent.showText(text, 1);
                parent.displayResponse(response, 0, 1);

                parent.showSelector(participants, 6, this, "taskerNames");
                tasks.close();
                text = "";
                response = "";
                success = true;

                break;
            }

        }
        // On the activity path every outcome ends with grammars reset, the taskers rule enabled
        // and no expected rule.
        if (parent != null) {
            resetGrammars();
            parser.enableGrammar(this, taskersRuleName, true);
            parser.setExpectedRuleName(this, null);
        }

        // A rejected parse that no branch answered returns false and shows nothing.
        if (reject && responseID == -1) {
            success = false;
        } else {

            if (!text.equals("") && parent != null) {
                parent.showText(text, 1);
            }
            // An empty response means a branch has already displayed its own output.
            if (!response.equals("")) {
                if (parent != null) {
                    parent.showResponse(response, responseID);
                }
                if (service != null) {
                    service.owner.showResponse(response, 0, this);
                }
            }
            success = true;
        }


        return success;
    }

    /**
     * Also turns off the phrase grammar, which the base reset does not touch here.
     */
    @Override
    public void resetGrammarsRemote() {
        super.resetGrammarsRemote();
        if (newPhraseGrammar != null)
            newPhraseGrammar.setEnabled(false);
    }

    /**
     * Acts only during a registration. It turns off both the taskers and the phrase rules, and
     * processParseResults re-enables the taskers rule on the activity path.
     */
    @Override
    public void setEditCancel(String helpString) {
        if (pendingAction != null) {
            taskerCommand = "";
            pendingAction = null;
            String response = getResponse(modeName + "/" + modeName, 3);
            parser.enableGrammar(this, taskersRuleName, false);
            parser.enableGrammar(this, phraseRuleName, false);
            parser.setExpectedRuleName(this, null);
            parser.setExpectedGrammar(this, null);

            parent.showResponse(response, 0);

        }
    }

    /**
     * Stores the typed command and switches listening from the taskers rule to the phrase rule.
     * The next utterance is then handled as the new phrase by the GetNewTaskerPhrase branch.
     */
    @Override
    public void setEdittext(String curCmd) {

        if (pendingAction != null) {

            String response;
            taskerCommand = curCmd;
            response = getResponse(modeName + "/" + pendingAction, 1);

            parser.enableGrammar(this, taskersRuleName, false);
            parser.enableGrammar(this, phraseRuleName, true);

            parent.showResponse(response, modeIdentifier);
        }
    }
}
