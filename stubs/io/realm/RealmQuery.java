// Stands in for Realm's RealmQuery: filters the stored objects of one class on a named field.
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final RealmResults<E> results = new RealmResults<>();

    @SuppressWarnings("unchecked")
    RealmQuery(List<Object> objects) {
        for (Object object : objects) {
            results.add((E) object);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        results.removeIf(object -> !Objects.equals(RealmResults.valueOf(object, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return results;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }
}
