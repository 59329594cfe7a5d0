// Stand-in for the parses made by the obfuscated JSGF engine com.sun.speech.recognition.result.b_2
// (see b_2.java): a RuleParse that also keeps the words each tag's part matched.
package com.sun.speech.recognition.result;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;

/**
 * A text matched against a rule. The tags are those met on the matched path, in the order their
 * parts ended; for each one the words its part matched are kept, so that
 * "( wildcard * ) { this.param1 = $.$value; }" gives getArray("this.param1") = the words the
 * wildcard took, as they were spoken.
 */
final class JsgfParse extends RuleParse {
    private final String[] words;
    private final List<Expansion.TagHit> hits = new ArrayList<Expansion.TagHit>();

    JsgfParse(RuleName ruleName, Rule rule, String[] words, Expansion.TagHit last) {
        super(ruleName, rule);
        this.words = words;
        for (Expansion.TagHit hit = last; hit != null; hit = hit.previous) {
            hits.add(0, hit);
        }
        String[] tags = new String[hits.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = hits.get(i).tag;
        }
        setTags(tags);
    }

    /**
     * The words bound to tagName: for a "$..." value the words of the part the tag follows, for a
     * quoted value the words inside the quotes. A tag assigned again later on the path over other
     * words ("( wildcard ) { this.n = $.$value; } dollars ( wildcard ) { this.n = $.$value; }")
     * adds its words, so such a tag reads as a list, one entry for each part; an assignment over
     * words an earlier one already covers (the same name set in an inner rule and around it) adds
     * nothing.
     */
    public ArrayList getArray(String tagName) {
        ArrayList matched = new ArrayList();
        int coveredTo = -1;
        for (Expansion.TagHit hit : hits) {
            String value = assignedValue(hit.tag, tagName);
            if (value == null) {
                continue;
            }
            if (coveredTo >= 0 && hit.from < coveredTo) {
                continue;
            }
            coveredTo = Math.max(coveredTo, hit.to);
            if (value.startsWith("$")) {
                for (int i = hit.from; i < hit.to; i++) {
                    matched.add(words[i]);
                }
            } else if (value.startsWith("\"")) {
                int end = value.indexOf('"', 1);
                StringTokenizer st = new StringTokenizer(end > 0 ? value.substring(1, end) : value.substring(1));
                while (st.hasMoreTokens()) {
                    matched.add(st.nextToken());
                }
            }
        }
        return matched;
    }

    /** The value one tag text assigns to tagName ("name = value", statements split by ";"). */
    private static String assignedValue(String tag, String tagName) {
        StringTokenizer st = new StringTokenizer(tag, ";");
        while (st.hasMoreTokens()) {
            String statement = st.nextToken();
            int eq = statement.indexOf('=');
            if (eq > 0 && statement.substring(0, eq).trim().equals(tagName)) {
                return statement.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
