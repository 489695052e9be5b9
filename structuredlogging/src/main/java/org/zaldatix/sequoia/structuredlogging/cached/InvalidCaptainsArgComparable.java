package org.zaldatix.sequoia.structuredlogging.cached;

import java.util.Objects;

import org.zaldatix.sequoia.structuredlogging.InvalidCaptainsArg;

/**
 * An InvalidCaptainsArg that equals another of its class with the same message,
 * so that what was thrown can be compared with what was expected.
 */
public class InvalidCaptainsArgComparable extends InvalidCaptainsArg {

    public InvalidCaptainsArgComparable(String message) {
        super(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a plain InvalidCaptainsArg with the same text is never equal.
        // hashCode uses the same message to stay consistent.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(getMessage(), ((InvalidCaptainsArgComparable) o).getMessage());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getMessage());
    }
}
