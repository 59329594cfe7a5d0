// Stand-in for javax.speech.recognition.RuleName (Java Speech API 1.0), which no registry serves.
package javax.speech.recognition;

/**
 * Names a rule by its package, grammar and rule parts. For the rule "addrecipient" of the grammar
 * "com.mellano.SMS" these are "com.mellano", "SMS" and "addrecipient".
 */
public class RuleName {
    private final String packageName;
    private final String simpleGrammarName;
    private final String simpleRuleName;

    public RuleName(String packageName, String simpleGrammarName, String simpleRuleName) {
        this.packageName = packageName;
        this.simpleGrammarName = simpleGrammarName;
        this.simpleRuleName = simpleRuleName;
    }

    /** The grammar name's part before its last dot, or null when it has none. */
    public String getPackageName() {
        return packageName;
    }

    /** The grammar name's part after its last dot. */
    public String getSimpleGrammarName() {
        return simpleGrammarName;
    }

    /** The rule's own name, without grammar or package. */
    public String getSimpleRuleName() {
        return simpleRuleName;
    }

    /**
     * The name the rule is known by inside its grammar, i.e. the simple rule name. The service
     * keeps the last parses keyed by this name, and the activity asks for tag values with it.
     */
    public String getRuleName() {
        return simpleRuleName;
    }
}
