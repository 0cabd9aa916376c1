// Stand-in for Minecraft's ListTag: an ordered NBT list whose elements all have the same tag type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) {
        if (tag == null || tag.getId() == TAG_END) throw new IllegalArgumentException("Cannot add " + tag + " to a list");
        if (!list.isEmpty() && tag.getId() != elementType())
            throw new IllegalArgumentException("Cannot add tag type " + tag.getId() + " to a list of type " + elementType());
        return list.add(tag);
    }

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    // The tag type of the elements; TAG_END while the list is empty.
    byte elementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.list.add(t.copy());
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && list.equals(l.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java list text of the element records, not the SNBT that Minecraft's list tags
        // give.
        return list.toString();
    }
}
