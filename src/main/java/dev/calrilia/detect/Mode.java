/*
 * Detection modes; Detection.buildRules adds two, four or five extra rules for STRICT, BALANCED
 * and PERMISSIVE.
 */
package dev.calrilia.detect;

public enum Mode {

    STRICT,

    BALANCED,

    PERMISSIVE
}
