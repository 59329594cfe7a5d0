// Stand-in for javax.speech.recognition.FinalRuleResult (Java Speech API 1.0), which no registry
// serves. Only used as a type.
package javax.speech.recognition;

/** A finished result that matched a rule grammar. */
public interface FinalRuleResult extends FinalResult {
}
