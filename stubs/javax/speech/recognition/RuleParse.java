// Stand-in for javax.speech.recognition.RuleParse (Java Speech API 1.0), which no registry serves.
// Beside the 1.0 members it has the setTags and getArray members the app calls.
package javax.speech.recognition;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The outcome of matching a text against a rule: the rule that matched and the tags met on the
 * matched path, in the order they were met. A parse sent across from the service is rebuilt from
 * its rule name and tags only (rule null, tags set with setTags).
 */
public class RuleParse {
    private final RuleName ruleName;
    private final Rule rule;
    private String[] tags;

    public RuleParse(RuleName ruleName, Rule rule) {
        this.ruleName = ruleName;
        this.rule = rule;
    }

    public RuleName getRuleName() {
        return ruleName;
    }

    /** The tag texts (the part between "{" and "}") met on the matched path, in order. */
    public String[] getTags() {
        return tags == null ? new String[0] : tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * The words bound to a tag name such as "this.param1". A tag "{ this.param1 = $.$value; }"
     * binds the words matched by the expansion it follows; a parse rebuilt from its tags alone
     * no longer has those words, so this base form answers only for a quoted value
     * ("{ this.x = "a b"; }" gives [a, b]). The engine's parses give the matched words.
     * Never null: no such tag gives an empty list.
     */
    public ArrayList getArray(String tagName) {
        ArrayList words = new ArrayList();
        String value = findAssignedValue(getTags(), tagName);
        if (value != null && value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            StringTokenizer st = new StringTokenizer(end > 0 ? value.substring(1, end) : value.substring(1));
            while (st.hasMoreTokens()) {
                words.add(st.nextToken());
            }
        }
        return words;
    }

    /**
     * The right-hand side of the first assignment to tagName found in the tags (each tag may hold
     * several assignments separated by ";"), trimmed; null when no tag assigns it.
     */
    private static String findAssignedValue(String[] tags, String tagName) {
        for (String tag : tags) {
            String value = assignedValue(tag, tagName);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The value assigned to tagName by this one tag text, or null. */
    private static String assignedValue(String tag, String tagName) {
        if (tag == null) {
            return null;
        }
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
