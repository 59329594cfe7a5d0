// Stand-in for javax.speech.recognition.Rule (Java Speech API 1.0), which no registry serves.
package javax.speech.recognition;

/**
 * The expansion of a rule: what RuleGrammar.getRule returns. The engine supplies the concrete
 * kinds (words, sequences, alternatives, references, repeats, tags); the app only uses it as a
 * type and tests it against null.
 */
public abstract class Rule {
}
