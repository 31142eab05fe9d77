/*
 * Checks MeasureBook with plain integers as anchors, so that lists handed back can be compared
 * directly. Each add either opens a point or closes a line, undo takes back the open point before
 * a finished line, and clear returns everything at once.
 */
package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MeasureBookTest {

    @Test
    public void addsAlternateAndStopAtTenLines() {
        MeasureBook<Integer> book = new MeasureBook<>();
        // 2 × MAX_LINES - 1 adds leave MAX_LINES - 1 closed lines and one open point, so the next
        // add closes the last allowed line.
        for (int i = 0; i < 2 * MeasureBook.MAX_LINES - 1; i++) book.add(i);
        assertTrue(book.canAdd());
        assertEquals(MeasureBook.Added.CLOSED, book.add(99));
        assertEquals(MeasureBook.MAX_LINES, book.lines().size());
        assertFalse(book.canAdd());
        // Once the book is full, add reports FULL and leaves no open point behind.
        assertEquals(MeasureBook.Added.FULL, book.add(100));
        assertNull(book.open());
    }

    @Test
    public void undoDropsTheOpenPointElseTheLastLine() {
        MeasureBook<Integer> book = new MeasureBook<>();
        assertTrue(book.undo().isEmpty());
        book.add(1);
        book.add(2);
        assertEquals(MeasureBook.Added.OPENED, book.add(3));
        // Undo hands back the anchors it drops: first the lone open point, then both points of the
        // last line, in order.
        assertEquals(Collections.singletonList(3), book.undo());
        assertEquals(Arrays.asList(1, 2), book.undo());
        assertTrue(book.lines().isEmpty());
    }

    @Test
    public void clearHandsBackEveryAnchor() {
        MeasureBook<Integer> book = new MeasureBook<>();
        for (int i = 1; i <= 3; i++) book.add(i);
        // Two closed points and one open point all come back, in the order they were added.
        assertEquals(Arrays.asList(1, 2, 3), book.clear());
        assertTrue(book.lines().isEmpty());
        assertNull(book.open());
    }
}
