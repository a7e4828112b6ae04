/*
 * Stand-in for Realm's io.realm.DynamicRealmObject: a stored object read by field name, as a
 * RealmMigration sees it. It wraps the stored model instance; deleting it deletes that instance.
 */
package io.realm;

public class DynamicRealmObject extends RealmObject
{
    private final DynamicRealm realm;
    final Object target;

    DynamicRealmObject(DynamicRealm realm, Object target)
    {
        this.realm = realm;
        this.target = target;
    }

    Object value(String fieldName)
    {
        return realm.getSchema().get(target.getClass().getSimpleName()).valueOf(target, fieldName);
    }

    public int getInt(String fieldName)
    {
        Object value = value(fieldName);
        if (!(value instanceof Number))
            throw new IllegalArgumentException("Field '" + fieldName + "' does not hold a number: " + value);
        return ((Number) value).intValue();
    }

    public String getString(String fieldName)
    {
        Object value = value(fieldName);
        if (value != null && !(value instanceof String))
            throw new IllegalArgumentException("Field '" + fieldName + "' does not hold a string: " + value);
        return (String) value;
    }

    /** A list of objects, each seen as a DynamicRealmObject. */
    public RealmList<DynamicRealmObject> getList(String fieldName)
    {
        RealmList<?> list = list(fieldName);
        java.util.List<DynamicRealmObject> elements = new java.util.ArrayList<>();
        for (Object element : list)
            elements.add(element instanceof DynamicRealmObject ? (DynamicRealmObject) element
                    : new DynamicRealmObject(realm, element));
        RealmList<DynamicRealmObject> view = new RealmList<>();
        view.store = realm.store;
        view.setAll(elements);
        return view;
    }

    /** A list of values (strings, numbers ...), the list itself: additions are stored. */
    @SuppressWarnings("unchecked")
    public <E> RealmList<E> getList(String fieldName, Class<E> primitiveType)
    {
        return (RealmList<E>) list(fieldName);
    }

    private RealmList<?> list(String fieldName)
    {
        Object value = value(fieldName);
        if (!(value instanceof RealmList))
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a list.");
        return (RealmList<?>) value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof DynamicRealmObject && ((DynamicRealmObject) other).target == target;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(target);
    }
}
