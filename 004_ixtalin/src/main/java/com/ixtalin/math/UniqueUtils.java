package com.ixtalin.math;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.groovy.runtime.NumberAwareComparator;

public class UniqueUtils {

    /**
     * Returns the elements of the collection that are unique by the value the closure returns for each of them,
     * ordered by the first occurrence of each value. When several elements share a value, the last of them is kept.
     * <p>
     * The closure must take a single parameter; a closure with more parameters is rejected.
     * </p>
     *
     * @param collection a Collection to find the unique items from
     * @param closure    a Closure returning the value used to determine unique items
     * @return a List of the unique items from this collection, or null if the collection is null
     */
    public static <T> List<T> unique(Collection<T> collection, Closure closure) {
        // Checked before the null test, so a two-parameter closure is rejected even for a null
        // collection.
        if (closure.getMaximumNumberOfParameters() > 1) {
            throw new IllegalArgumentException("The closure supported must return a value used for comparison, not the comparator - use groovy's variant if your closure is a comparator");
        }
        if (collection == null) return null;
        // Sized at size / 0.75 so that, with the default load factor, filling the map needs no
        // rehash. For example, 30 elements give a capacity of 40.
        LinkedHashMap<Object, T> answerMap = new LinkedHashMap<Object, T>((int) (collection.size() / 0.75));
        for (T t : collection) {
            Object compareByValue = closure.call(t);
            // Re-putting an existing key keeps its first insertion position but replaces the
            // value. This gives first-occurrence order with the last element kept.
            answerMap.put(compareByValue, t);
        }
        return new ArrayList<T>(answerMap.values());
    }

    /**
     * Removes in place the elements whose closure value was already seen, keeping the first one.
     * Sets are returned unchanged.
     */
    public static <T> Collection<T> uniqueForClosureWithOneParameter(Collection<T> self, Closure closure) {
        // Sets are assumed to be unique already and are not touched.
        if (self instanceof Set) return self;
        // NumberAwareComparator treats numerically equal values such as 1 and 1L as one key. All
        // closure values must be comparable with each other.
        Set<Object> tempSet = new TreeSet<Object>(new NumberAwareComparator());
        List<T> answer = new ArrayList<T>(self.size());
        for (T t : self) {
            Object compareByValue = closure.call(t);
            if (!tempSet.contains(compareByValue)) {
                tempSet.add(compareByValue);
                answer.add(t);
            }
        }
        // Rewrites the caller's collection, so it must support clear and addAll. The first element
        // for each value survives.
        self.clear();
        self.addAll(answer);
        return self;
    }

}
