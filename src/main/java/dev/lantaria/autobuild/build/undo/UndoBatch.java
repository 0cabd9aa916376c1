/*
 * A labeled list of UndoEntry records for one paste step; callers append to the public entries
 * list directly, and isEmpty and size only read it.
 */
package dev.lantaria.autobuild.build.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * The positions one step of a paste wrote, in write order. Undo replays them in reverse.
 */
public final class UndoBatch {

    public final String label;
    public final List<UndoEntry> entries = new ArrayList<>();

    public UndoBatch(String label) {
        this.label = label;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }
}
