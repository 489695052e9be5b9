/*
 * Read-only Set of destination categories backed by an EnumSet and built only through static
 * factories. Queries, equality, hashing and string forms delegate to the backing EnumSet, while
 * each mutating Set method throws UnsupportedOperationException. enabledSubset and
 * toStringEnabledOnly filter against the shared disabled set in DestinationCategory and reflect it
 * as it stands at call time.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DestinationCategorySet  implements Set<DestinationCategory> {
    /**
     * Members iterate in enum declaration order, whatever order they were passed in.
     */
    private final EnumSet<DestinationCategory> enumSet;
    
    private DestinationCategorySet() {
        enumSet = EnumSet.noneOf(DestinationCategory.class);
    }

    /**
     * Keeps the given EnumSet without copying it. Each caller in this class passes a set it has
     * just created, so no other code holds the reference.
     */
    private DestinationCategorySet(EnumSet<DestinationCategory> catSet) {
        enumSet = catSet;
    }
    
    public static DestinationCategorySet emptySet() {
        return new DestinationCategorySet();
    }
    
    public static DestinationCategorySet defaultSet() {
        return new DestinationCategorySet(EnumSet.of(DestinationCategory.getDefault()));
    }

    
    public static DestinationCategorySet of(DestinationCategory cat) {
        return new DestinationCategorySet(EnumSet.of(cat));
    }
    public static DestinationCategorySet of(DestinationCategory cat1, DestinationCategory cat2) {
        return new DestinationCategorySet(EnumSet.of(cat1, cat2));
    }
    public static DestinationCategorySet of(DestinationCategory cat1, DestinationCategory cat2, DestinationCategory cat3) {
        return new DestinationCategorySet(EnumSet.of(cat1, cat2, cat3));
    }
    public static DestinationCategorySet of(DestinationCategory first, DestinationCategory... rest) {
        // EnumSet.of drops duplicates and throws NullPointerException for a null element, so
        // of(AUDIT, BILLING, AUDIT) yields [AUDIT, BILLING].
        return new DestinationCategorySet(EnumSet.of(first, rest));
    }
    public static DestinationCategorySet allOf() {
        return new DestinationCategorySet(EnumSet.allOf(DestinationCategory.class));
    }

    
    
    @Override
    public int size() {
        return enumSet.size();
    }

    @Override
    public boolean isEmpty() {
        return enumSet.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return enumSet.contains(o);
    }

    @Override
    public Iterator<DestinationCategory> iterator() {
        return enumSet.iterator();
    }

    @Override
    public Object[] toArray() {
        return enumSet.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return enumSet.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return enumSet.containsAll(c);
    }
    
    
    public boolean areAnyEnabled() {
        // False for an empty set, because containsAll of an empty collection is true.
        return DestinationCategory.areAnyEnabled(enumSet);
    }
    
    public String toStringEnabledOnly() {
        // With DISABLED off by default, a set of {AUDIT, DISABLED} prints as "[AUDIT]".
        return DestinationCategory.enabledSubset(enumSet).toString();
    }
    
    private static final String UNSUPPORTED_EXCEPTION_MESSAGE = "DestinationCategorySet is an immutable collection";
    @Override
    public boolean add(DestinationCategory e) {
        throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
    }

    @Override
    public boolean addAll(Collection<? extends DestinationCategory> c) {
        throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
    }
    
    public DestinationCategorySet enabledSubset() {
        // Wraps the fresh copy from DestinationCategory.enabledSubset, so later enableCategory
        // calls don't change the returned set.
        return new DestinationCategorySet(DestinationCategory.enabledSubset(enumSet));
    }
    
    @Override
    public boolean equals(Object o) {
        // EnumSet.equals compares elements with any Set argument, including another
        // DestinationCategorySet, by size and containment. hashCode agrees with it because it also
        // delegates.
        return enumSet.equals(o);
    }

    @Override
    public int hashCode() {
        return enumSet.hashCode();
    }

    @Override
    public String toString() {
        return enumSet.toString();
    }
    
    public List<String> toStringList() {
        // Sized to the member count and filled in declaration order with constant names such as
        // "AUDIT", not full names.
        ArrayList<String> aList = new ArrayList<String>(enumSet.size());
        for(DestinationCategory cat : enumSet) {
            aList.add(cat.toString());
        }
        return aList;
    }
}
