/*
 * Runs a list iteration that the consumer can end early: each element goes to the consumer
 * together with one Breaker shared for the whole loop.
 */
package com.garravan.irt.devops.transportsoverview.domain;

import java.util.List;
import java.util.Spliterator;
import java.util.function.BiConsumer;

/**
 * Iterates over a list and lets the consumer stop the iteration early through a {@link Breaker}.
 */
public class ForEachImplementationWithBreakFeature {

    public static <T> void forEach(List<T> list, BiConsumer<T, ForEachImplementationWithBreakFeature.Breaker> biConsumer) {
        Spliterator<T> spliterator = list.spliterator();
        Breaker breaker = new Breaker();
        boolean hasNext = true;
        // The flag is checked before each advance, so stop() lets the current element finish and
        // skips the rest; an empty list never calls the consumer.
        while (hasNext && !breaker.getBreak()) {
            hasNext = spliterator.tryAdvance(elem -> biConsumer.accept(elem, breaker));
        }
    }

    private ForEachImplementationWithBreakFeature() {}

    public static class Breaker {

        private boolean doBreak = false;

        public void stop() {
            doBreak = true;
        }

        public boolean getBreak() {
            return doBreak;
        }

    }

}
