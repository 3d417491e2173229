package dev.calrilia.detect;

/**
 * The outcome of a detection. qualified is true exactly when signal is INCLUDE. ruleId names the
 * rule that decided, or a marker such as "fallthrough" when no rule did, and detail says why in a
 * short human sentence.
 */
public record Verdict(boolean qualified, Signal signal, String ruleId, String detail) {
}
