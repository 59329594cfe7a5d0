/*
 * Runs the voice flow for composing and sending a Twitter post or reply. It arms recognition
 * grammars and dictation, collects dictated pieces into entryParts, reads them back, optionally
 * asks for confirmation, and finally hands the joined text to a PostTask thread. An entry starts
 * from startEntry or startReply, or from a CreateTwitterEntry parse. Later utterances arrive
 * through processParseResults and later list picks through listItemSelected, and both use the
 * fields below as the conversation's shared state. Spoken text passes through applyMentions and
 * then toTweetText, which turn nicknames into @handles and spoken hash, pound or periods into
 * tags. Each step sets the expected rule and the active grammar class before speaking, so the next
 * utterance is matched against the right grammar.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class PostSender extends VoiceMode {
   /**
    * Rule class names handed to setActiveGrammar to turn on either the details (dictation) grammar
    * or the confirm grammar; both are set in the static block at the end of the class.
    */
   private static String detailsRuleClass;
   private static String confirmRuleClass;
   /**
    * Target of the current post. userName and userDetail come from columns 1 and 2 of the friend
    * row. replyTweetId is set only for replies. postType is the word substituted for &commentType
    * in responses.
    */
   String userId;
   String userName;
   String userDetail;
   String replyTweetId;
   String postType;
   /**
    * Friend ids in the same order as the selector shown by displayFriendSelector, so the picked
    * position indexes them; pendingAction records which action opened that selector.
    */
   ArrayList friendChoices;
   String pendingAction;
   /**
    * Dictated pieces of the post, joined by TextUtil.joinParts when posting or editing; the again
    * and select commands drop the last piece.
    */
   ArrayList entryParts;
   /**
    * Parallel lists for a shown choice list. Labels are displayed, with a retry entry added last.
    * Values hold, at the same index, what a wildcard pick adds to entryParts.
    */
   private ArrayList choiceLabels;
   private ArrayList choiceValues;
   /**
    * Set by the edit command; while true, promptForPost opens the edit dialog instead of posting.
    */
   private boolean editPending = false;
   /**
    * Number of # and @ tags started by the most recent toTweetText call.
    */
   int tagCount = 0;
   /**
    * Sub-grammars that the VoiceHost constructor loads disabled. They stay null when loading
    * failed or when the ActivityMain constructor was used, hence the null checks in
    * resetGrammarsRemote.
    */
   RuleGrammar detailsGrammar;
   RuleGrammar confirmGrammar;


   /**
    * Registers the mode without loading any grammar files, so detailsGrammar and confirmGrammar
    * stay null.
    */
   public PostSender(ActivityMain host, RecognitionManager parser) {
      super(host, parser);
      this.modeIdentifier = 10021;
      this.modeName = "Twitter";
      this.loadKeywordTemplateGrammar();
      parser.registerMode(this);
   }

   /**
    * Loads the main grammar, spotted by the keywords twitter and tweet, plus the details and
    * confirm grammars, which stay disabled until a step turns them on.
    */
   public PostSender(VoiceHost host, RecognitionManager parser) {
      super(host, parser);
      this.modeIdentifier = 10021;
      this.modeName = "Twitter";

      // A failed load is logged and construction continues; grammars after the failing one are
      // left unloaded.
      try {
         this.loadKeywordTemplateGrammar();
         RuleGrammar mainGrammar = parser.loadGrammarFile(this.modeName + "/" + this.modeName + ".jsgf", this);
         mainGrammar.setKeywords(new String[]{"twitter", "tweet"});
         this.ruleGrammars.add(mainGrammar);
         this.detailsGrammar = parser.loadGrammarFile(this.modeName + "/TwitterDetails.jsgf", this);
         this.detailsGrammar.setEnabled(false);
         this.ruleGrammars.add(this.detailsGrammar);
         this.confirmGrammar = parser.loadGrammarFile(this.modeName + "/ConfirmTWPost.jsgf", this);
         this.confirmGrammar.setEnabled(false);
         this.ruleGrammars.add(this.confirmGrammar);
      } catch (Exception ex) {
         host.logError("Failed to load grammar: " + this.modeName + ".jsgf");
         host.logException(ex);
      }

   }

   /**
    * Converts each raw choice into the text that would be posted, keeping input order so list
    * indices still line up with choiceValues.
    */
   private ArrayList toDisplayList(ArrayList tweetChoices) {
      ArrayList displayChoices = new ArrayList();
      Iterator iterator = tweetChoices.iterator();
      int maxTags = -1;

      while(true) {
         while(iterator.hasNext()) {
            String choice = (String)iterator.next();
            String newChoice = this.applyMentions(choice);
            String choiceText = this.toTweetText(newChoice);
            int newMax = this.tagCount > maxTags?this.tagCount:maxTags;
            maxTags = newMax;
            displayChoices.add(choiceText);
         }

         return displayChoices;
      }
   }

   private String applyMentions(String tweetText) {
      String nameSubTag = " " + tweetText + " ";

      String[] mention;
      for(Iterator iterator = ((ArrayList) this.parent.nicknameStore.nicknames).iterator(); iterator.hasNext(); nameSubTag = nameSubTag.replace(" " + mention[0] + " ", " @" + mention[1] + " ")) {
         mention = (String[])iterator.next();
      }

      nameSubTag = nameSubTag.substring(1, nameSubTag.length() - 1);
      return nameSubTag;
   }

   /**
    * Turns dictated words into tweet text and recounts tagCount from zero. Tokens are split on
    * period, comma and space, with the delimiters kept. Example: "hash big day hash done" yields "
    * #BigDay done" with tagCount 1.
    */
   private String toTweetText(String postText) {
      this.tagCount = 0;
      StringBuffer buffer = new StringBuffer();
      StringTokenizer st = new StringTokenizer(postText, "., ", true);
      boolean requestFinished = false;
      boolean tagActive = false;

      String word;
      while(st.hasMoreTokens()) {
         // Plurals are folded first, so "tags" or "pounds" inside any token become "tag" or
         // "pound", in ordinary words as well.
         word = st.nextToken().replace("tags", "tag").replace("pounds", "pound");
         if (!word.equals("pound") && !word.equals("hash")) {
            // A period outside a tag opens an @ mention. Inside a tag, a period or a hash/pound
            // word closes it and marks the tag as just finished.
            if (word.equals(".")) {
               if (tagActive) {
                  requestFinished = true;
                  tagActive = false;
               } else {
                  buffer.append(" @");
                  ++this.tagCount;
                  requestFinished = false;
                  tagActive = true;
               }
            } else {
               if (word.equals(" ") && (word.equals("tag") || requestFinished) && (word.equals("sign") || requestFinished) && tagActive) {
                  continue;
               }

               // Inside a tag, spaces are dropped and each word is capitalised, so the words join.
               // Right after a tag closes, tokens are lowercased until the next non-space token.
               if (tagActive) {
                  if (!word.equals(" ")) {
                     buffer.append(word.substring(0, 1).toUpperCase() + word.substring(1));
                  }
               } else if (requestFinished) {
                  buffer.append(word.toLowerCase());
               } else {
                  buffer.append(word);
               }

               if (!word.equals(" ")) {
                  requestFinished = false;
               }
            }
         } else if (tagActive) {
            requestFinished = true;
            tagActive = false;
         } else {
            buffer.append(" #");
            ++this.tagCount;
            requestFinished = false;
            tagActive = true;
         }
      }

      // Adds a question mark when the text has no period or question mark and begins like a
      // question: "what time is it" ends as "what time is it?".
      word = postText.toLowerCase();
      if (!word.contains(".") && !word.contains("?") && (word.startsWith("wh") || word.startsWith("how ") || word.startsWith("how\'") || word.startsWith("are "))) {
         buffer.append("?");
      }

      // Collapses the double spaces left by the inserted " #" and " @" prefixes; a leading space
      // from a tag at the very start remains.
      return buffer.toString().replace("  ", " ");
   }

   /**
    * Final step of an entry. With editPending set, it opens the edit dialog and returns response
    * 12 without speaking it. Otherwise it clears the active grammar and either asks for login, or
    * posts in the background; both of those paths return null.
    */
   public String promptForPost() {
      String confirmText = null;
      if (this.editPending) {
         this.showConfirmation();
         confirmText = this.getResponse(this.modeName + "/" + this.modeName, 12);
      } else {
         this.parser.setActiveGrammar(this, null);
         if(!this.parent.twitterClient.isAuthorized()) {
            // Not signed in: speak response 8 and flag loginRequested; nothing is posted.
            confirmText = this.getResponse(this.modeName + "/" + this.modeName, 8).replace("&commentType", this.postType);
            this.parent.loginRequested = true;
            this.parent.speak(confirmText, 0);
            confirmText = null;
         } else {
            // Arguments go in the order PostTask stores as replyToId, replyToUser, tweetText and
            // description. The joined parts therefore become the tweet text, and the user id lands
            // in description.
            String userId = this.userId;
            String replyId = this.replyTweetId;
            String userName = this.userName;
            String detailDescription = TextUtil.joinParts(this.entryParts);
           (new Thread(new PostTask(this, replyId, userName, detailDescription, userId))).start();
         }
      }

      return confirmText;
   }

   /**
    * Starts a RetweetTask thread. When the client is not authorized, it first speaks the login
    * prompt (response 8) and sets loginRequested.
    */
   public void retweet(String tweetId) {
      String finishMsg;
      if(!this.parent.twitterClient.isAuthorized()) {
         finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 8).replace("&commentType", this.postType);
         this.parent.loginRequested = true;
         this.parent.speak(finishMsg, 0);
      }

      (new Thread(new RetweetTask(this, tweetId))).start();
   }



   /**
    * Begins a reply. The tweet id is passed in the postText position, which startEntry stores as
    * replyTweetId and uses to mark the post as a Reply.
    */
   public void startReply(String tweetId, String userName) {
      this.startEntry(null, userName, tweetId, null);
   }

   /**
    * Resets state for a new post, then either starts from the given opener text or asks for
    * dictation. postType is "Reply" whenever the third argument is non-null, otherwise "Tweet".
    */
   public void startEntry(String sendId, String userName, String postText, String opener) {
      this.editPending = false;
      this.userId = sendId;
      this.userName = userName;
      if (this.userId != null) {
         this.userDetail = this.parent.friendStore.getFriend(this.userId)[2];
      } else {
         this.userDetail = null;
      }

      this.replyTweetId = postText;
      this.postType = "Tweet";
      if (sendId != null) {
         this.postType = "Tweet";
      }

      if (postText != null) {
         this.postType = "Reply";
      }

      int rule = this.modeIdentifier;
      this.entryParts = new ArrayList();
      // A non-empty opener becomes the first part. If ConfirmTwitters is On and confirmations are
      // not disabled, response 9 asks for confirmation through the confirm grammar; otherwise the
      // post goes straight to promptForPost.
      if (opener != null && !opener.equals("")) {
         this.entryParts.add(opener);
         String prompt = this.currentState.getSetting("ConfirmTwitters", true);
         if (!this.editPending && prompt != null && prompt.equals("On") && !this.parent.confirmationsDisabled) {
            prompt = this.getResponse(this.modeName + "/" + this.modeName, 9).replace("&commentType", this.postType);
            this.parser.setExpectedRule(this, "confirmtwpost");
            this.parser.setActiveGrammar(this, confirmRuleClass);
            rule = this.modeIdentifier;
            this.parent.speak(prompt, rule);
         } else {
            this.parser.setExpectedRule(this, null);
            this.parser.setActiveGrammar(this, null);
            this.promptForPost();
         }
      } else {
         // No opener: speak prompt 0 and listen for dictation under the details grammar, expecting
         // getdescription; an empty prompt is not spoken.
         String prompt1 = this.getResponse(this.modeName + "/" + this.modeName, 0).replace("&commentType", this.postType);
         this.parser.setActiveGrammar(this, detailsRuleClass);
         this.parser.setDictation(true);
         rule = this.modeIdentifier;
         this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
         this.parser.setExpectedRule(this, "getdescription");
         if (!prompt1.equals("")) {
            this.parent.speakInLanguage(prompt1, rule, this.currentReadbackLocale, this.currentRecognitionLanguage);
         }

         // The readback locale and recognition language are one-shot overrides for the next
         // speakInLanguage call, so they are cleared after use.
         this.currentReadbackLocale = null;
         this.currentRecognitionLanguage = null;
      }

   }

   public void showConfirmation() {
      this.parent.runOnUiThread(new ConfirmDisplayTask(this, this));
   }

   @Override
   public ArrayList displayFriendSelector(String friendIds, String action) {
      ArrayList friendLabels = new ArrayList();
      ArrayList friendNames = new ArrayList();
      ArrayList friendList = new ArrayList();
      String where = "uid IN (" + friendIds.replace(":", ",") + ")";
      ArrayList matches = this.parent.friendStore.queryFriends(where, null);
      Iterator frTitle = matches.iterator();

      while(frTitle.hasNext()) {
         String[] row = (String[])frTitle.next();
         friendLabels.add(row[0]);
         friendNames.add(row[1]);
         String choiceText = row[0] + ":" + row[4];
         friendList.add(choiceText);
      }

      this.parent.showFriendList(friendNames, friendList, 6, this, action, 0, "");
      return friendLabels;
   }


   @Override
   public void listItemSelected(String field, String key, int choiceIndex) {

      String finishMsg;
      if (field.equals("getdescription")) {
         if (choiceIndex == this.choiceLabels.size() - 1) {
            finishMsg = "Say again";
         } else {
            // The picked alternative becomes the next part and is read back, in the read language,
            // followed by the select/edit/cancel phrase.
            String rule = TextUtil.cleanText((String)this.choiceLabels.get(choiceIndex));
            this.entryParts.add(rule);
            finishMsg = rule + ". " + this.selectEditCancelPhrase;
            this.currentReadbackLocale = TextUtil.toLocale(this.currentState.getValue(ReadLanguage));
         }

         this.parser.setExpectedRule(this, "getdescription");
         this.parser.setActiveGrammar(this, detailsRuleClass);
         this.parser.setDictation(true);
         this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
         this.parent.speakInLanguage(finishMsg, this.modeIdentifier, this.currentReadbackLocale, this.currentRecognitionLanguage);
         this.currentReadbackLocale = null;
         this.currentRecognitionLanguage = null;
      }

      String userId;
      String[] friendDetails;
      if (field.equals("SelectFriend")) {
         userId = (String)this.friendChoices.get(choiceIndex);
         // Only a selector opened by CreateTwitterEntry goes on: the friend becomes the target,
         // the parts start empty and dictation begins.
         if (this.pendingAction.equals("CreateTwitterEntry")) {
            this.userId = userId;
            friendDetails = this.parent.friendStore.getFriend(this.userId);
            this.userName = friendDetails[1];
            this.userDetail = friendDetails[2];
            this.postType = "tweet";
            this.entryParts = new ArrayList();
            finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 0).replace("&commentType", this.postType);
            this.parser.setExpectedRule(this, "getdescription");
            this.parser.setActiveGrammar(this, detailsRuleClass);
            this.parser.setDictation(true);
            this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
            this.parent.speakInLanguage(finishMsg, this.modeIdentifier, this.currentReadbackLocale, this.currentRecognitionLanguage);
            this.currentReadbackLocale = null;
            this.currentRecognitionLanguage = null;
         }
      }

      if (field.endsWith("Wildcards")) {
         if (choiceIndex == this.choiceLabels.size() - 1) {
            this.parser.setExpectedRule(this, "getdescription");
            this.parser.setActiveGrammar(this, detailsRuleClass);
            this.parser.setDictation(true);
            this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
            this.parent.speakInLanguage("Say again", this.modeIdentifier, this.currentReadbackLocale, this.currentRecognitionLanguage);
            this.currentReadbackLocale = null;
            this.currentRecognitionLanguage = null;
         } else {
            // The value at the same index as the shown label is added, then promptForPost either
            // posts or opens the editor if editPending is set.
            userId = (String)this.choiceValues.get(choiceIndex);
            this.entryParts.add(userId);
            this.getResponse(this.modeName + "/" + this.modeName, 5).replace("&commentType", this.postType);
            this.promptForPost();
         }
      }

   }

   @Override
   public boolean processParseResults(String field, Vector results, boolean key) {
      String lastField = "";
      String grammarMode = null;
      String finishMsg = "I\'m sorry can you say that again?";
      int rule = this.modeIdentifier;
      // With key set, rule starts at -1. If no branch assigns a rule, the method returns false
      // further down without speaking.
      if (key) {
         rule = -1;
      }

      Iterator reusable_dialog = results.iterator();

      while(true) {
         // If every parse was skipped, lastField is still empty, so no text is shown and the sorry
         // message is spoken.
         if (!reusable_dialog.hasNext()) {
            // keeps the spoken text of a parse that asked for more input
            field = lastField;
            break;
         }

         RuleParse rp = (RuleParse)reusable_dialog.next();
         if (!this.checkRuleParse(rp)) {
            continue;
         }

         String ruleName = rp.getRuleName().getSimpleRuleName();
         // The cancel tag carries the command word: cancel, select, done, edit or again.
         // responseID names the response file used by later prompts.
         String action = (String)this.parser.getTagValue("action", rp);
         String entryDescription = (String)this.parser.getTagValue("responseID", rp);
         String duration = (String)this.parser.getTagValue("cancel", rp);
         // Cancel: speak response 4, deactivate the grammar and pass rule 10000 to the speech
         // call.
         if (duration.equals("cancel")) {
            finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 4).replace("&commentType", this.postType);
            this.parser.setActiveGrammar(this, null);
            rule = 10000;
            break;
         }

         if (duration.equals("select")) {
            // "select" drops the last part, if there is one, and shows the recogniser's
            // alternatives for it.
            if (this.entryParts.size() > 0) {
               this.entryParts.remove(this.entryParts.size() - 1);
            }
            finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 7).replace("&commentType", this.postType);
            this.parser.setActiveGrammar(this, null);
            rule = 0;
            this.parent.showUserText(field, 1);
            this.parent.speak(finishMsg, 0);
            // Alternatives are converted to tweet text and shown with the parse's rule name as the
            // list field. field and finishMsg are then emptied because this branch already showed
            // and spoke them.
            this.choiceLabels = this.parent.recognitionAlternatives;
            this.choiceLabels = this.toDisplayList(this.choiceLabels);
            this.parent.alternativesDisplayed = true;
            this.addTryAgainMsg(this.choiceLabels);
            this.parent.showChoiceList(this.choiceLabels, 6, this, ruleName);
            field = "";
            finishMsg = "";
            break;
         }

         String editPrompt = (String)this.parser.getTagValue("confirmRedo", rp);
         // Dictation turns are taken only when the entryDescription tag is non-empty. done (with
         // at least one part) and edit do not break; they fall through to the action checks. For
         // edit, action is emptied, so the final else branch runs, and since editPending is now
         // true, promptForPost opens the editor.
         if (ruleName.equals("getdescription") || editPrompt.equals("true")) {
            String spokenEntry = (String)this.parser.getTagValue("entryDescription", rp);
            if (!spokenEntry.equals("")) {
               // With no parts yet, done is not taken here, and its text is handled as dictation
               // by the last branch.
               if (duration.equals("done") && this.entryParts.size() > 0) {
                  grammarMode = null;
                  this.editPending = false;
                  this.parser.setActiveGrammar(this, null);
               } else if (duration.equals("edit")) {
                  grammarMode = null;
                  this.editPending = true;
                  action = "";
                  this.parser.setActiveGrammar(this, null);
               } else if (duration.equals("again")) {
                  this.parser.setActiveGrammar(this, null);
                  if (this.entryParts.size() > 0) {
                     this.entryParts.remove(this.entryParts.size() - 1);
                     finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 1);
                     grammarMode = "getdescription";
                     this.parser.setActiveGrammar(this, detailsRuleClass);
                     this.parser.setDictation(true);
                     rule = this.modeIdentifier;
                     this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
                  } else {
                     finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 3).replace("&commentType", this.postType);
                     grammarMode = "getdescription";
                     this.parser.setActiveGrammar(this, detailsRuleClass);
                     this.parser.setDictation(true);
                     rule = this.modeIdentifier;
                     this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
                  }
                  break;
               } else {
                  // Ordinary dictation: nicknames become @handles and spoken tags become # or @
                  // tags before the text is stored.
                  spokenEntry = TextUtil.cleanText(this.toTweetText(this.applyMentions(spokenEntry)));
                  this.entryParts.add(spokenEntry);
                  String promptSetting = this.parent.db.getSetting("PromptTwitters", true);
                  String readbackSetting = this.parent.db.getSetting("ReadbackTwitters", true);
                  // A missing ReadbackTwitters or PromptTwitters setting counts as On. Readback On
                  // echoes the text. Prompt On appends the select/edit/cancel phrase, while Prompt
                  // Off with no echo speaks response 11 instead.
                  if ((readbackSetting != null) && (!readbackSetting.equals("On"))) {
                     finishMsg = "";
                  } else {
                     finishMsg = spokenEntry;
                  }

                  if (promptSetting != null && !promptSetting.equals("On")) {
                     if (finishMsg.equals("")) {
                        finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 11);
                     } else {
                        this.currentReadbackLocale = TextUtil.toLocale(this.currentState.getValue(ReadLanguage));
                     }
                  } else {
                     if (!finishMsg.equals("")) {
                        finishMsg = finishMsg + ". ";
                     }

                     finishMsg = finishMsg + this.selectEditCancelPhrase;
                     this.currentReadbackLocale = TextUtil.toLocale(this.currentState.getValue(ReadLanguage));
                  }

                  this.parser.setActiveGrammar(this, detailsRuleClass);
                  this.parser.setDictation(true);
                  rule = this.modeIdentifier;
                  this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
                  // Expecting the same rule again keeps dictation open for the next utterance.
                  grammarMode = ruleName;
                  break;
               }
            }
         }

         // Answer to the confirm prompt: confirmTWPost "true" posts and returns at once. Anything
         // else speaks response 4 and switches to mode 10041.
         if (action.equals("TWPostConf")) {
            this.parser.setActiveGrammar(this, null);
            String confirmValue = (String)this.parser.getTagValue("confirmTWPost", rp);
            if (confirmValue.equals("true")) {
               this.parent.showUserText(field, 1);
               this.promptForPost();
               return true;
            }

            finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 4).replace("&commentType", this.postType);
            this.parent.switchMode(10041);
            rule = 0;
            break;
         }

         if (action.equals("CreateTwitterEntry")) {
            // A TwitterEnabled value of null or "No" gives response 13. Enabled but unauthorized
            // speaks response 14 and stores "No", so the next attempt gets response 13.
            String twitterEnabled = this.parent.db.getValue("TwitterEnabled");
            if (twitterEnabled == null || twitterEnabled.equals("No") || !this.parent.twitterClient.isAuthorized()) {
               rule = 0;
               if (twitterEnabled == null || twitterEnabled.equals("No")) {
                  finishMsg = this.getResponse(this.modeName + "/" + this.modeName, 13);
                  break;
               }

               String response = this.getResponse(this.modeName + "/" + this.modeName, 14);
               this.parent.showUserText(field, 1);
               this.parent.speak(response, 0);
               this.parent.db.putSetting("TwitterEnabled", "No");
               finishMsg = "";
               field = "";
               break;
            }

            // Starts a fresh tweet with no target; the ID tag may then pick a friend.
            this.editPending = false;
            this.userId = null;
            this.userName = null;
            this.userDetail = null;
            this.replyTweetId = null;
            this.postType = "Tweet";
            String idSelected = (String)this.parser.getTagValue("ID", rp);
            // A non-empty IDs tag means several candidate friends, so a selector is shown and the
            // entry finishes in listItemSelected under SelectFriend. Otherwise the single ID
            // becomes the target.
            if (!idSelected.equals("")) {
               String IDs = (String)this.parser.getTagValue("IDs", rp);
               if (!IDs.equals("")) {
                  this.pendingAction = action;
                  this.parent.showUserText(field, 1);
                  String response = this.getResponse(this.modeName + "/" + this.modeName, 15);
                  this.parent.speak(response, 0);
                  this.friendChoices = this.displayFriendSelector(IDs, "SelectFriend");
                  rule = 0;
                  finishMsg = "";
                  field = "";
                  break;
               }

               this.userId = idSelected;
               String[] friendDetails = this.parent.friendStore.getFriend(this.userId);
               this.userName = friendDetails[1];
               this.userDetail = friendDetails[2];
               this.postType = "tweet";
            }

            this.entryParts = new ArrayList();
            String newEntry = (String)this.parser.getTagValue("entryDescription", rp);
            // No text in the command: prompt for dictation and continue with the remaining parses,
            // keeping this field for display.
            if (newEntry.equals("")) {
               finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 0).replace("&commentType", this.postType);
               this.parser.setActiveGrammar(this, detailsRuleClass);
               this.parser.setDictation(true);
               rule = this.modeIdentifier;
               this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
               grammarMode = "getdescription";
               lastField = field;
               continue;
            }

            // More than one match for the spoken text shows a choice list with labels and values
            // kept in parallel; the pick returns through listItemSelected as the action plus
            // "Wildcards".
            ArrayList otherMatches = this.getOtherMatches(field, newEntry, this.parent.matchCandidates);
            if (otherMatches.size() > 1) {
               this.choiceLabels = new ArrayList();
               this.choiceValues = new ArrayList();
               Iterator rs = otherMatches.iterator();

               while(rs.hasNext()) {
                  String[] match = (String[])rs.next();
                  this.choiceLabels.add(match[0]);
                  this.choiceValues.add(match[1]);
               }

               finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 16);
               rule = 0;
               this.parent.showUserText(field, 1);
               this.parent.speak(finishMsg, 0);
               this.choiceLabels = this.toDisplayList(this.choiceLabels);
               this.addTryAgainMsg(this.choiceLabels);
               this.parent.showChoiceList(this.choiceLabels, 6, this, action + "Wildcards");
               field = "";
               finishMsg = "";
               break;
            }

            this.entryParts.add(newEntry);
            this.getResponse(this.modeName + "/" + entryDescription, 5).replace("&commentType", this.postType);
            // Posts directly when editing, when ConfirmTwitters is missing or not On, or when
            // confirmations are disabled; otherwise response 9 asks for confirmation through the
            // confirm grammar.
            String confirmSetting = this.currentState.getSetting("ConfirmTwitters", true);
            if ((this.editPending) || (confirmSetting == null) || (!confirmSetting.equals("On")) || (this.parent.confirmationsDisabled)) {
               this.parent.showUserText(field, 1);
               this.promptForPost();
               return true;
            }

            finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 9).replace("&commentType", this.postType);
            grammarMode = "confirmtwpost";
            this.parser.setActiveGrammar(this, confirmRuleClass);
            rule = this.modeIdentifier;
         } else {
            // Any other action with no parts yet prompts for dictation (response 10 when
            // PromptTwitters is Off, else response 0) and continues. With parts, it posts or
            // confirms by the same rules as above.
            if (this.entryParts.size() <= 0) {
               String promptSetting = this.parent.db.getSetting("PromptTwitters", true);
               if (promptSetting != null && !promptSetting.equals("On")) {
                  finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 10);
               } else {
                  finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 0);
               }

               finishMsg = finishMsg.replace("&commentType", this.postType);
               this.parser.setActiveGrammar(this, detailsRuleClass);
               this.parser.setDictation(true);
               rule = this.modeIdentifier;
               this.currentRecognitionLanguage = this.currentState.getValue(SendLanguage);
               grammarMode = "getdescription";
               lastField = field;
               continue;
            }

            String prompt = this.currentState.getSetting("ConfirmTwitters", true);
            if (this.editPending || prompt == null || !prompt.equals("On") || this.parent.confirmationsDisabled) {
               this.parent.showUserText(field, 1);
               this.promptForPost();
               return true;
            }

            finishMsg = this.getResponse(this.modeName + "/" + entryDescription, 9).replace("&commentType", this.postType);
            grammarMode = "confirmtwpost";
            this.parser.setActiveGrammar(this, confirmRuleClass);
            rule = this.modeIdentifier;
         }
         break;
      }

      // A null grammarMode clears the expected rule and also deactivates the grammar.
      this.parser.setExpectedRule(this, grammarMode);
      if (grammarMode == null) {
         this.parser.setActiveGrammar(this, null);
      }

      if (key && rule == -1) {
         return false;
      }

      // An empty field or finishMsg means the branch already showed or spoke it.
      if (!field.equals("")) {
         this.parent.showUserText(field, 1);
      }

      if (!finishMsg.equals("")) {
         this.parent.speakInLanguage(finishMsg, rule, this.currentReadbackLocale, this.currentRecognitionLanguage);
      }

      this.currentReadbackLocale = null;
      this.currentRecognitionLanguage = null;
      return true;
   }

   @Override
   public void resetGrammarsRemote() {
      super.resetGrammarsRemote();
      if (this.detailsGrammar != null) {
         this.detailsGrammar.setEnabled(false);
      }
      if (this.confirmGrammar != null) {
         this.confirmGrammar.setEnabled(false);
      }
   }

   @Override
   public void setEditCancel(String confirmText) {
      confirmText = this.getResponse(this.modeName + "/" + this.modeName, 4).replace("&commentType", this.postType);
      this.entryParts = new ArrayList();
      this.userId = null;
      this.userName = null;
      this.userDetail = null;
      this.replyTweetId = null;
      this.parser.setActiveGrammar(this, null);
      this.parent.speak(confirmText, 0);
     (new Thread(new DelayedResetTask(this))).start();
   }

   @Override
   public void setEdittext(String newText) {
      this.entryParts.clear();
      this.entryParts.add(newText);
      this.editPending = false;
      this.promptForPost();
      this.parser.setActiveGrammar(this, null);
   }



   static {
      detailsRuleClass = "com.mellano.TwitterDetails";
      confirmRuleClass = "com.mellano.ConfTWPost";
   }
}
