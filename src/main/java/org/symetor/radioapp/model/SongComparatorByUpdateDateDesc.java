/*
 * Sorts songs with the most recently updated first, by swapping the arguments to
 * Song.compareByLastUpdated.
 */
package org.symetor.radioapp.model;

import java.util.Comparator;

/**
 * Orders songs newest update first.
 */
public class SongComparatorByUpdateDateDesc implements Comparator<Song> {

    @Override
    public int compare(Song first, Song second) {
        return second.compareByLastUpdated(first);
    }
}
