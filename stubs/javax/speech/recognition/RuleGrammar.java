// Stand-in for javax.speech.recognition.RuleGrammar (Java Speech API 1.0), which no registry
// serves. Beside the 1.0 members it has the keyword and wildcard members the app calls.
package javax.speech.recognition;

/**
 * A grammar of JSGF rules, loaded by the recognizer. Its public rules are what a text is matched
 * against.
 */
public interface RuleGrammar extends Grammar {
    /** The expansion of the named rule of this grammar, or null when it has no such rule. */
    Rule getRule(String ruleName);

    /**
     * Matches the whole text against the named rule, or against each public rule in the order
     * they are written when ruleName is null. Gives the parse of the first rule that matches, or
     * null when none does (also when the grammar has no rule of that name).
     */
    RuleParse parse(String text, String ruleName) throws GrammarException;

    /** Words one of which a text must contain to be tried on this grammar; null = any text. */
    String[] getKeywords();

    void setKeywords(String[] keywords);

    /** Whether any rule of the grammar holds a wildcard token. */
    boolean isContainsWildcards();

    /** Switches whether wildcard tokens match any word (true) or nothing (false). */
    void setWildcardsAreActive(boolean active);

    /** Whether the grammar's wildcards are kept for the fallback pass after all other grammars. */
    boolean isProcessWildcardsOnSecondPass();

    void setProcessWildcardsOnSecondPass(boolean secondPass);
}
