/*
 * Checks the JSGF grammar engine that the app's modes use. Each test loads grammar text into one
 * shared engine, parses spoken-style sentences against it, and asserts which rule matched, which
 * tags were collected, and when a parse fails. The load helper allocates the engine, compiles the
 * text, commits it and enables the grammar, so every grammar is ready for parse. A null from parse
 * means no match. One test loads two grammars into the same engine so the second can refer to the
 * first.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.junit.Test;

import com.sun.speech.recognition.result.b_2;

/** The JSGF engine's matching rules, as the modes' grammars rely on them. */
public class JsgfEngineTest {

    /**
     * JUnit 4 makes a new instance for each test method, so grammars loaded in one test never
     * reach another, while those loaded within one test share this engine.
     */
    private final b_2 engine = new b_2();

    /**
     * allocate must come before loadJSGF, and commitChanges before the grammar is enabled and
     * parsed. Grammar text that is refused comes out of this helper as GrammarException, which
     * malformedGrammarsAreRefused relies on.
     */
    private RuleGrammar load(String... lines) throws Exception {
        engine.allocate();
        RuleGrammar grammar = engine.loadJSGF(new StringReader(String.join("\n", lines)));
        engine.commitChanges();
        grammar.setEnabled(true);
        return grammar;
    }

    /**
     * Used by most tests: three public rules and the non-public <name>, whose tags set a contact
     * name. The getmessage rule pairs a wildcard with a tag that copies the matched words into
     * smsMessage.
     */
    private static final String[] SMS = {
        "#JSGF V1.0;",
        "grammar com.mellano.SMS;",
        "public <addrecipient> = ( send | text ) [ a ] ( message | text ) to <name>",
        "        { this.action = \"SendSMS\"; this.responseID = \"3\"; };",
        "public <getmessage> = ( send | text ) <name> saying ( wildcard * ) { this.smsMessage = $.$value; } { this.action = \"SendSMS\"; };",
        "public <cancelsms> = cancel { this.cancel = \"cancel\"; } | never mind { this.cancel = \"cancel\"; };",
        "<name> = ( bob | bobby ) { this.contactname = \"bob\"; } | \"mary jane\" { this.contactname = \"mary jane\"; };",
    };

    @Test
    public void alternativesAndOptionalsMatchTheWholeText() throws Exception {
        RuleGrammar g = load(SMS);
        assertEquals("addrecipient", g.parse("send a message to bob", null).getRuleName().getSimpleRuleName());
        assertNotNull(g.parse("text text to mary jane", null));
        // 'send to bob' lacks the required ( message | text ) word. The next two have one word too
        // many or lack 'to <name>', so each gives null: a match must cover the whole text.
        assertNull(g.parse("send to bob", null));
        assertNull(g.parse("send a message to bob now", null));
        assertNull(g.parse("send a message", null));
    }

    @Test
    public void tagsComeInPathOrderWithTheRuleName() throws Exception {
        // Mixed case still matches. The <name> tag comes first because addrecipient's own tag
        // follows <name> in the rule text. Tags are trimmed because their raw text keeps
        // surrounding whitespace.
        RuleParse p = load(SMS).parse("Send a message to Bobby", null);
        assertArrayEquals(new String[] { "this.contactname = \"bob\";", "this.action = \"SendSMS\"; this.responseID = \"3\";" },
                trimmed(p.getTags()));
        // The grammar name com.mellano.SMS splits at its last dot into package and simple grammar
        // name. The rule name has no qualifier, so its full and simple forms are equal.
        assertEquals("com.mellano", p.getRuleName().getPackageName());
        assertEquals("SMS", p.getRuleName().getSimpleGrammarName());
        assertEquals(p.getRuleName().getSimpleRuleName(), p.getRuleName().getRuleName());
    }

    @Test
    public void onlyPublicRulesUnlessARuleIsNamed() throws Exception {
        RuleGrammar g = load(SMS);
        // <name> is not public, so with a null rule name the bare 'bob' finds no match; naming the
        // rule reaches it. A named rule that doesn't fit the text, or doesn't exist, gives null
        // rather than an error.
        assertNull(g.parse("bob", null));
        assertEquals("name", g.parse("bob", "name").getRuleName().getSimpleRuleName());
        assertNull(g.parse("send a message to bob", "cancelsms"));
        assertNull(g.parse("cancel", "nosuchrule"));
    }

    @Test
    public void caseAndEdgePunctuationAreIgnored() throws Exception {
        RuleGrammar g = load(SMS);
        // Edge punctuation and quotes are stripped and words compared without case, so 'Cancel.'
        // fits the first cancelsms alternative and '"Bob",' still fits <name>.
        assertEquals("cancelsms", g.parse("Cancel.", null).getRuleName().getSimpleRuleName());
        assertNotNull(g.parse("NEVER mind!", null));
        assertNotNull(g.parse("send a message to \"Bob\",", null));
    }

    @Test
    public void wildcardsMatchOnlyWhileActive() throws Exception {
        RuleGrammar g = load(SMS);
        // The grammar reports that it holds a wildcard, but the wildcard only matches after
        // setWildcardsAreActive(true). The matched words come back one per list element under the
        // tag's property name.
        assertTrue(g.isContainsWildcards());
        g.setWildcardsAreActive(false);
        assertNull(g.parse("text bob saying I'll be late", null));
        g.setWildcardsAreActive(true);
        RuleParse p = g.parse("text bob saying I'll be late", null);
        assertEquals("getmessage", p.getRuleName().getSimpleRuleName());
        assertEquals(Arrays.asList("I'll", "be", "late"), p.getArray("this.smsMessage"));
        // "wildcard *" also matches no words
        assertNotNull(g.parse("text bob saying", null));
    }

    @Test
    public void aQuotedWildcardIsTheWordItself() throws Exception {
        // Quoted, "wildcard" is a literal word. Unquoted, as in <one>, it stands for a word, and
        // only one here, since 'pick seven eight' fails.
        RuleGrammar g = load("grammar com.mellano.W;", "public <w> = say \"wildcard\";", "public <one> = pick wildcard;");
        assertTrue(g.isContainsWildcards());
        g.setWildcardsAreActive(true);
        assertEquals("w", g.parse("say wildcard", null).getRuleName().getSimpleRuleName());
        assertNull(g.parse("say anything", "w"));
        assertEquals("one", g.parse("pick seven", null).getRuleName().getSimpleRuleName());
        assertNull(g.parse("pick seven eight", null));
    }

    @Test
    public void rulesOfOtherGrammarsAreReferredTo() throws Exception {
        // Grammars loaded into the same engine see each other. The second imports the first and
        // refers to <friend> by both grammar-qualified and fully qualified names.
        load("grammar com.mellano.Names;", "public <friend> = ( anna | tom ) { this.friendname = $.$value; };");
        RuleGrammar g = load("grammar com.mellano.Call;", "import <com.mellano.Names.*>;",
                "public <call> = call <Names.friend> { this.action = \"Call\"; };",
                "public <ring> = ring <com.mellano.Names.friend>;");
        RuleParse p = g.parse("call Tom", null);
        assertEquals("call", p.getRuleName().getSimpleRuleName());
        // The referenced rule's tag runs before the call rule's own, so the call tag is last.
        // $.$value keeps the word as spoken, capital included.
        assertEquals("this.action = \"Call\";", p.getTags()[p.getTags().length - 1].trim());
        assertEquals(Arrays.asList("Tom"), p.getArray("this.friendname"));
        assertNotNull(g.parse("ring anna", null));
        assertNull(g.parse("call bob", null));
    }

    @Test
    public void malformedGrammarsAreRefused() throws Exception {
        // The first text has no grammar header and the second has an empty alternative. Each must
        // raise GrammarException, and an accepted one fails the test.
        for (String text : new String[] { "public <a> = hello;", "grammar com.mellano.E; public <a> = ( hi | );" }) {
            try {
                load(text);
                fail("accepted: " + text);
            } catch (GrammarException expected) {
            }
        }
    }

    /**
     * Tags come back with surrounding whitespace; trimming lets them be compared with exact
     * strings.
     */
    private static String[] trimmed(String[] tags) {
        String[] out = new String[tags.length];
        for (int i = 0; i < tags.length; i++) out[i] = tags[i].trim();
        return out;
    }
}
