/*
 * Pairs anchors of any type into line segments for a measuring tool. add alternates between
 * opening and closing a pair. undo and clear hand back the anchors they drop so the caller can
 * release them. The class only tracks pairing and never acts on the anchors themselves.
 */
package com.ixdenia.lenstamp.presence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Measurement state: a capped set of finished lines plus at most one open point. The first
 * add opens a point, the second closes it into a line, a third opens the next.
 */
final class MeasureBook<A> {
    /** One finished segment between two anchors. */
    static final class Line<A> {
        final A a;
        final A b;

        Line(A a, A b) {
            this.a = a;
            this.b = b;
        }
    }

    enum Added { OPENED, CLOSED, FULL }

    static final int MAX_LINES = 10;

    private final List<Line<A>> lines = new ArrayList<>();
    private A open;

    boolean canAdd() {
        // A pending point can always be closed. With 10 lines and nothing open, add reports FULL
        // and changes nothing.
        return open != null || lines.size() < MAX_LINES;
    }

    Added add(A anchor) {
        if (!canAdd()) return Added.FULL;
        if (open == null) {
            open = anchor;
            return Added.OPENED;
        }
        // Anchors are not compared, so the same anchor may both start and end a line.
        lines.add(new Line<>(open, anchor));
        open = null;
        return Added.CLOSED;
    }

    /** Anchors to remove: the open point, else both points of the last line. */
    List<A> undo() {
        List<A> killed = new ArrayList<>();
        if (open != null) {
            killed.add(open);
            open = null;
        } else if (!lines.isEmpty()) {
            // With nothing open, undo drops a whole line and both its anchors. On an empty book it
            // returns an empty list.
            Line<A> last = lines.remove(lines.size() - 1);
            killed.add(last.a);
            killed.add(last.b);
        }
        return killed;
    }

    /** Anchors to remove; resets the book. */
    List<A> clear() {
        List<A> killed = new ArrayList<>();
        for (Line<A> line : lines) {
            killed.add(line.a);
            killed.add(line.b);
        }
        if (open != null) killed.add(open);
        lines.clear();
        open = null;
        return killed;
    }

    List<Line<A>> lines() {
        // Returns a read-only view of the live list, so it reflects later adds, undos and clears.
        return Collections.unmodifiableList(lines);
    }

    A open() {
        return open;
    }
}
