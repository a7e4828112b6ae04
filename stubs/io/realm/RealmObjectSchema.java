/*
 * Stand-in for Realm's io.realm.RealmObjectSchema: the fields of one stored class as a migration
 * edits them. The stored objects are instances of the app's model class, so the fields that class
 * declares are read and written on the objects themselves; a field the class does not declare
 * (such as a "_temp" field) lives beside them in this schema until renameField moves it into a
 * declared field, or until the migration ends.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema
{
    public interface Function
    {
        void apply(DynamicRealmObject obj);
    }

    private final DynamicRealm realm;
    private final String className;
    /** Fields added by the migration that the model class does not declare, with their types. */
    private final Map<String, Class<?>> addedFields = new LinkedHashMap<>();
    /** Whether an added field is a list. */
    private final Map<String, Boolean> addedLists = new HashMap<>();
    private final Map<Object, Map<String, Object>> addedValues = new IdentityHashMap<>();
    private String primaryKey;

    RealmObjectSchema(DynamicRealm realm, String className)
    {
        this.realm = realm;
        this.className = className;
    }

    private List<Object> objects()
    {
        return realm.store.all(className);
    }

    private Field declaredField(String fieldName)
    {
        Class<?> type = realm.store.classNamed(className);
        return type == null ? null : RealmStore.info(type).fields.get(fieldName);
    }

    private void checkNew(String fieldName)
    {
        if (addedFields.containsKey(fieldName))
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType)
    {
        checkNew(fieldName);
        if (declaredField(fieldName) == null)
        {
            addedFields.put(fieldName, fieldType);
            addedLists.put(fieldName, Boolean.FALSE);
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType)
    {
        checkNew(fieldName);
        if (declaredField(fieldName) == null)
        {
            addedFields.put(fieldName, primitiveType);
            addedLists.put(fieldName, Boolean.TRUE);
        }
        return this;
    }

    /** Makes the field the primary key; its values must be unique among the stored objects. */
    public RealmObjectSchema addPrimaryKey(String fieldName)
    {
        if (primaryKey != null)
            throw new IllegalStateException(className + " already has a primary key: " + primaryKey);
        List<Object> seen = new ArrayList<>();
        for (Object object : objects())
        {
            Object value = valueOf(object, fieldName);
            for (Object other : seen)
                if (RealmStore.sameValue(value, other))
                    throw new IllegalStateException("Field \"" + fieldName + "\" cannot be made a primary key of '"
                            + className + "': the value " + value + " occurs more than once.");
            seen.add(value);
        }
        primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema removeField(String fieldName)
    {
        if (addedFields.remove(fieldName) != null)
        {
            addedLists.remove(fieldName);
            for (Map<String, Object> values : addedValues.values())
                values.remove(fieldName);
            return this;
        }
        // A field that neither the model class nor this migration declares holds no values here,
        // so there is nothing to remove. A declared field stays in the class; its values are cleared.
        Field field = declaredField(fieldName);
        if (field != null)
            for (Object object : objects())
                RealmStore.set(field, object, null);
        return this;
    }

    /** Moves every object's value from the old field name to the new one. */
    public RealmObjectSchema renameField(String currentFieldName, String newFieldName)
    {
        if (!addedFields.containsKey(currentFieldName) && declaredField(currentFieldName) == null)
            return this; // no values stored under that name
        Field target = declaredField(newFieldName);
        if (target == null)
        {
            Class<?> type = addedFields.containsKey(currentFieldName)
                    ? addedFields.get(currentFieldName) : declaredField(currentFieldName).getType();
            addedFields.put(newFieldName, type);
            addedLists.put(newFieldName, Boolean.TRUE.equals(addedLists.get(currentFieldName)));
        }
        for (Object object : objects())
        {
            Object value = valueOf(object, currentFieldName);
            if (target != null)
                RealmStore.set(target, object, value);
            else
                valuesOf(object).put(newFieldName, value);
        }
        return removeField(currentFieldName);
    }

    /** Applies the function to every stored object of the class. */
    public RealmObjectSchema transform(Function function)
    {
        for (Object object : objects())
            function.apply(new DynamicRealmObject(realm, object));
        return this;
    }

    private Map<String, Object> valuesOf(Object object)
    {
        Map<String, Object> values = addedValues.get(object);
        if (values == null)
        {
            values = new HashMap<>();
            addedValues.put(object, values);
        }
        return values;
    }

    /** A field's value on a stored object: an added field's, or the model field's. */
    Object valueOf(Object object, String fieldName)
    {
        if (addedFields.containsKey(fieldName))
        {
            Map<String, Object> values = valuesOf(object);
            if (!values.containsKey(fieldName))
            {
                Object initial;
                if (Boolean.TRUE.equals(addedLists.get(fieldName)))
                {
                    RealmList<Object> list = new RealmList<>();
                    list.store = realm.store;
                    initial = list;
                }
                else
                {
                    initial = RealmStore.coerce(addedFields.get(fieldName), null);
                }
                values.put(fieldName, initial);
            }
            return values.get(fieldName);
        }
        return RealmStore.read(object, fieldName);
    }
}
