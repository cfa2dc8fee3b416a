package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: Realm's Android library needs Android's native runtime, which
 * this build does not have, so data.DatabaseManager keeps the data and hands out its query results
 * as this read-only list (size, get, iteration).
 */
public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    /**
     * Copies items, so later changes to that list do not show here.
     */
    public RealmResults(List<E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
