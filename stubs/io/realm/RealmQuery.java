/*
 * Stand-in for Realm's io.realm.RealmQuery: a query over the stored objects of one class (or the
 * DynamicRealmObjects of one schema class name, or the elements of a RealmList). Conditions are
 * ANDed; not() negates the condition that follows. Field names may be paths through links
 * ("parentRef.id"); through a list, a condition holds if it holds for any element. Values compare
 * by value across numeric types (an Integer matches a long field).
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E>
{
    private final RealmStore store;
    /** The model class, when known, to check field names against. */
    private final Class<?> clazz;
    private final Supplier<List<E>> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negateNext;

    private RealmQuery(RealmStore store, Class<?> clazz, Supplier<List<E>> source)
    {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    static <E> RealmQuery<E> ofClass(final RealmStore store, final Class<E> clazz)
    {
        return new RealmQuery<>(store, clazz, () -> (List<E>) store.all(clazz));
    }

    static RealmQuery<DynamicRealmObject> ofClassName(final DynamicRealm realm, final String className)
    {
        return new RealmQuery<>(realm.store, null, () -> {
            List<DynamicRealmObject> objects = new ArrayList<>();
            for (Object object : realm.store.all(className))
                objects.add(new DynamicRealmObject(realm, object));
            return objects;
        });
    }

    static <E> RealmQuery<E> ofList(final RealmList<E> list)
    {
        return new RealmQuery<>(list.store, null, () -> new ArrayList<>(list));
    }

    private RealmQuery<E> add(String fieldName, final Predicate<Object> valueTest)
    {
        final String[] path = fieldName.split("\\.");
        if (clazz != null && RealmStore.isModelClass(clazz))
            RealmStore.info(clazz).field(path[0]);
        Predicate<Object> condition = object -> {
            List<Object> values = new ArrayList<>();
            RealmStore.collect(object, path, 0, values);
            for (Object value : values)
                if (valueTest.test(value))
                    return true;
            return false;
        };
        if (negateNext)
        {
            condition = condition.negate();
            negateNext = false;
        }
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value)
    {
        return add(fieldName, v -> RealmStore.sameValue(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value)
    {
        return add(fieldName, v -> RealmStore.sameValue(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value)
    {
        return add(fieldName, v -> RealmStore.sameValue(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value)
    {
        return add(fieldName, v -> RealmStore.sameValue(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value)
    {
        return add(fieldName, v -> !RealmStore.sameValue(v, value));
    }

    /** The field's value is one of the given values. */
    public RealmQuery<E> in(String fieldName, Long[] values)
    {
        final List<Long> accepted = Arrays.asList(values);
        return add(fieldName, v -> {
            for (Long candidate : accepted)
                if (RealmStore.sameValue(v, candidate))
                    return true;
            return false;
        });
    }

    /** Negates the condition that follows. */
    public RealmQuery<E> not()
    {
        negateNext = !negateNext;
        return this;
    }

    private List<E> evaluate(List<Predicate<Object>> conditions)
    {
        List<E> result = new ArrayList<>();
        for (E object : source.get())
        {
            boolean match = true;
            for (Predicate<Object> condition : conditions)
            {
                if (!condition.test(object))
                {
                    match = false;
                    break;
                }
            }
            if (match)
                result.add(object);
        }
        return result;
    }

    public RealmResults<E> findAll()
    {
        final List<Predicate<Object>> fixed = new ArrayList<>(conditions);
        return new RealmResults<>(store, () -> evaluate(fixed));
    }

    /** The first match in store order, or null. */
    public E findFirst()
    {
        List<E> result = evaluate(conditions);
        return result.isEmpty() ? null : result.get(0);
    }

    public long count()
    {
        return evaluate(conditions).size();
    }
}
