package dev.calrilia.detect;

/**
 * What one rule says about an entity type. ABSTAIN passes the decision to the next rule in the
 * chain.
 */
public enum Signal {

    INCLUDE,

    EXCLUDE,

    ABSTAIN
}
