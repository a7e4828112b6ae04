/*
 * Part of the stand-in for Realm (io.realm): the in-memory object store behind every Realm,
 * DynamicRealm, RealmList, RealmQuery and RealmResults of this stand-in. Realm's own core is a
 * native library that does not load on a Linux JVM; this class replaces it.
 *
 * - One store per Realm file name, held for the life of the process (nothing is written to disk).
 * - A store holds the app's own model instances (classes implementing RealmModel), one table per
 *   class, in insertion order. "Managed" means held by a store; the stored instances are the
 *   objects the app reads and writes, so a field written on a managed object is the stored value.
 * - copyToRealm/copyToRealmOrUpdate and adding to a managed RealmList store a copy of an unmanaged
 *   object (objects with a @PrimaryKey that is already stored are updated in place instead);
 *   copyFromRealm returns an unmanaged deep copy; createObject stores a new instance.
 * - An unmanaged object that a managed object links to through a plain field write is taken into
 *   the store when the transaction commits.
 * - Deleting an object removes every link to it from the other stored objects, as Realm does.
 * - Transactions apply in place. beginTransaction notes the stored objects, their field values
 *   and list contents; cancelTransaction puts them back, which undoes the objects stored, the
 *   field writes and the deletions made in the transaction.
 * - copyToRealmOrUpdate on a class without @PrimaryKey stores a copy (Realm itself refuses it);
 *   an object the store already holds is returned as it is.
 */
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore
{
    /** Guards every store's tables and the two identity maps below. */
    static final Object LOCK = new Object();

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    /** Managed object -> the store holding it. */
    private static final Map<Object, RealmStore> OWNERS = new IdentityHashMap<>();
    /** Objects deleted from a store; RealmObject.isValid() answers false for them. */
    private static final Map<Object, Boolean> DELETED = new IdentityHashMap<>();
    private static final Map<Class<?>, ModelInfo> INFOS = new ConcurrentHashMap<>();

    final String name;
    long schemaVersion;
    /** Realm instances (all threads) currently open on this store. */
    int openInstances;

    private Map<Class<?>, LinkedHashMap<Ref, Object>> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Objects stored during the open transaction, removed again if it is cancelled. */
    private final List<Object> insertedInTransaction = new ArrayList<>();
    /** The stored state when the open transaction began, put back if it is cancelled. */
    private Snapshot snapshot;
    private long version;

    private RealmStore(String name, long schemaVersion)
    {
        this.name = name;
        this.schemaVersion = schemaVersion;
    }

    // ---------------------------------------------------------------- stores and ownership

    /** The store of the configuration's file name, created empty at its schema version. */
    static RealmStore forConfiguration(RealmConfiguration configuration, boolean[] created)
    {
        synchronized (LOCK)
        {
            RealmStore store = STORES.get(configuration.getRealmFileName());
            created[0] = store == null;
            if (store == null)
            {
                store = new RealmStore(configuration.getRealmFileName(), configuration.getSchemaVersion());
                STORES.put(store.name, store);
            }
            return store;
        }
    }

    static Object unwrap(Object object)
    {
        return object instanceof DynamicRealmObject ? ((DynamicRealmObject) object).target : object;
    }

    static RealmStore ownerOf(Object object)
    {
        synchronized (LOCK)
        {
            return OWNERS.get(unwrap(object));
        }
    }

    static boolean isDeleted(Object object)
    {
        synchronized (LOCK)
        {
            return DELETED.containsKey(unwrap(object));
        }
    }

    boolean owns(Object object)
    {
        return ownerOf(object) == this;
    }

    long version()
    {
        synchronized (LOCK)
        {
            return version;
        }
    }

    /** Marks a change, so live RealmResults evaluate their query again. */
    void touch()
    {
        synchronized (LOCK)
        {
            version++;
        }
    }

    /** Rebuilds the tables, dropping the space left behind by deleted objects. */
    void compact()
    {
        synchronized (LOCK)
        {
            Map<Class<?>, LinkedHashMap<Ref, Object>> compacted = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Ref, Object>> e : tables.entrySet())
                if (!e.getValue().isEmpty())
                    compacted.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            tables = compacted;
        }
    }

    // ---------------------------------------------------------------- transactions

    boolean isInTransaction()
    {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction()
    {
        if (!isInTransaction())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    void begin()
    {
        if (isInTransaction())
            throw new IllegalStateException("The Realm is already in a write transaction in this thread.");
        writeLock.lock();
        synchronized (LOCK)
        {
            insertedInTransaction.clear();
        }
        snapshot = new Snapshot();
    }

    void commit()
    {
        if (!isInTransaction())
            throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
        try
        {
            adoptReachable();
            snapshot = null;
            synchronized (LOCK)
            {
                insertedInTransaction.clear();
                version++;
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    void cancel()
    {
        if (!isInTransaction())
            throw new IllegalStateException("Can't cancel a non-existing write transaction.");
        try
        {
            List<Object> inserted;
            synchronized (LOCK)
            {
                inserted = new ArrayList<>(insertedInTransaction);
                insertedInTransaction.clear();
            }
            if (!inserted.isEmpty())
                remove(inserted);
            snapshot.restore();
            snapshot = null;
            touch();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /** The tables, every stored object's field values and every stored list's elements. */
    private final class Snapshot
    {
        private final Map<Class<?>, LinkedHashMap<Ref, Object>> savedTables = new LinkedHashMap<>();
        private final Map<Object, Object[]> values = new IdentityHashMap<>();
        private final Map<RealmList<?>, List<Object>> lists = new IdentityHashMap<>();

        Snapshot()
        {
            synchronized (LOCK)
            {
                for (Map.Entry<Class<?>, LinkedHashMap<Ref, Object>> e : tables.entrySet())
                    savedTables.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
            for (LinkedHashMap<Ref, Object> table : savedTables.values())
            {
                for (Object object : table.values())
                {
                    List<Field> fields = new ArrayList<>(info(object.getClass()).fields.values());
                    Object[] saved = new Object[fields.size()];
                    for (int i = 0; i < saved.length; i++)
                    {
                        saved[i] = get(fields.get(i), object);
                        if (saved[i] instanceof RealmList)
                            lists.put((RealmList<?>) saved[i], new ArrayList<Object>((RealmList<?>) saved[i]));
                    }
                    values.put(object, saved);
                }
            }
        }

        void restore()
        {
            synchronized (LOCK)
            {
                tables = savedTables;
                for (Object object : values.keySet())
                {
                    OWNERS.put(object, RealmStore.this);
                    DELETED.remove(object);
                }
            }
            for (Map.Entry<Object, Object[]> e : values.entrySet())
            {
                List<Field> fields = new ArrayList<>(info(e.getKey().getClass()).fields.values());
                for (int i = 0; i < fields.size(); i++)
                    set(fields.get(i), e.getKey(), e.getValue()[i]);
            }
            for (Map.Entry<RealmList<?>, List<Object>> e : lists.entrySet())
                e.getKey().restore(e.getValue());
        }
    }

    // ---------------------------------------------------------------- reading

    /** The stored objects of one class, in insertion order. */
    List<Object> all(Class<?> type)
    {
        synchronized (LOCK)
        {
            LinkedHashMap<Ref, Object> table = tables.get(type);
            return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        }
    }

    /** The stored objects of the class with this simple name (the name Realm's schema uses). */
    List<Object> all(String className)
    {
        Class<?> type = classNamed(className);
        return type == null ? new ArrayList<>() : all(type);
    }

    Class<?> classNamed(String className)
    {
        synchronized (LOCK)
        {
            for (Class<?> type : tables.keySet())
                if (type.getSimpleName().equals(className))
                    return type;
            return null;
        }
    }

    private List<Object> allObjects()
    {
        synchronized (LOCK)
        {
            List<Object> result = new ArrayList<>();
            for (LinkedHashMap<Ref, Object> table : tables.values())
                result.addAll(table.values());
            return result;
        }
    }

    Object findByPrimaryKey(Class<?> type, Object key)
    {
        Field pk = info(type).primaryKey;
        if (pk == null)
            return null;
        for (Object candidate : all(type))
            if (sameValue(get(pk, candidate), key))
                return candidate;
        return null;
    }

    // ---------------------------------------------------------------- writing

    /** Realm.createObject: a new instance from the no-argument constructor, with its primary key. */
    <E> E create(Class<E> type, Object primaryKeyValue)
    {
        checkInTransaction();
        ModelInfo info = info(type);
        if (info.primaryKey == null)
            throw new IllegalArgumentException("'" + type.getSimpleName() + "' has no primary key defined.");
        if (findByPrimaryKey(type, primaryKeyValue) != null)
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
        E object = info.newInstance(type);
        set(info.primaryKey, object, primaryKeyValue);
        adopt(object);
        return object;
    }

    /**
     * copyToRealm (update false) and copyToRealmOrUpdate (update true): the stored counterpart of
     * an unmanaged object graph.
     */
    <E> E copyIn(E object, boolean update)
    {
        checkInTransaction();
        if (object == null)
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return copyIn(object, update, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <E> E copyIn(E source, boolean update, IdentityHashMap<Object, Object> done)
    {
        if (owns(source))
            return source;
        Object mapped = done.get(source);
        if (mapped != null)
            return (E) mapped;

        ModelInfo info = info(source.getClass());
        Object target = null;
        if (info.primaryKey != null)
        {
            Object key = get(info.primaryKey, source);
            target = findByPrimaryKey(source.getClass(), key);
            if (target != null && !update)
                throw new IllegalArgumentException("Primary key value already exists: " + key + " .");
        }
        if (target == null)
        {
            target = info.newInstance(source.getClass());
            register(target);
        }
        done.put(source, target);

        for (Field field : info.fields.values())
        {
            Object value = get(field, source);
            if (value instanceof RealmList)
            {
                List<Object> elements = new ArrayList<>();
                for (Object element : (RealmList<?>) value)
                    elements.add(element instanceof RealmModel ? copyIn(element, update, done) : copyValue(element));
                Object current = get(field, target);
                RealmList<Object> list = current instanceof RealmList && ((RealmList<?>) current).store == this
                        ? (RealmList<Object>) current : new RealmList<>();
                list.store = this;
                list.setAll(elements);
                set(field, target, list);
            }
            else if (value instanceof RealmModel)
            {
                set(field, target, copyIn(value, update, done));
            }
            else
            {
                set(field, target, copyValue(value));
            }
        }
        ensureLists(target);
        return (E) target;
    }

    /** The element a managed RealmList holds for an object added to it. */
    Object manageElement(Object element)
    {
        if (!(element instanceof RealmModel) || owns(element))
            return element;
        return copyIn(element, info(element.getClass()).primaryKey != null, new IdentityHashMap<>());
    }

    /** Realm.copyFromRealm: an unmanaged deep copy of a stored object. */
    @SuppressWarnings("unchecked")
    <E> E copyOut(E object, IdentityHashMap<Object, Object> done)
    {
        Object mapped = done.get(object);
        if (mapped != null)
            return (E) mapped;
        ModelInfo info = info(object.getClass());
        Object copy = info.newInstance(object.getClass());
        done.put(object, copy);
        for (Field field : info.fields.values())
        {
            Object value = get(field, object);
            if (value instanceof RealmList)
            {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value)
                    list.add(element instanceof RealmModel ? copyOut(element, done) : copyValue(element));
                set(field, copy, list);
            }
            else if (value instanceof RealmModel)
            {
                set(field, copy, copyOut(value, done));
            }
            else
            {
                set(field, copy, copyValue(value));
            }
        }
        return (E) copy;
    }

    private static Object copyValue(Object value)
    {
        if (value instanceof Date)
            return new Date(((Date) value).getTime());
        if (value instanceof byte[])
            return ((byte[]) value).clone();
        return value;
    }

    /** Stores one object as it is (no copy). */
    private void register(Object object)
    {
        synchronized (LOCK)
        {
            LinkedHashMap<Ref, Object> table = tables.get(object.getClass());
            if (table == null)
            {
                table = new LinkedHashMap<>();
                tables.put(object.getClass(), table);
            }
            table.put(new Ref(object), object);
            OWNERS.put(object, this);
            DELETED.remove(object);
            if (isInTransaction())
                insertedInTransaction.add(object);
            version++;
        }
    }

    /**
     * Stores an object the store may take as it is (one it created itself, or one linked from a
     * stored object), together with the unmanaged objects and lists it links to.
     */
    private void adopt(Object object)
    {
        register(object);
        adoptLinks(object);
    }

    @SuppressWarnings("unchecked")
    private void adoptLinks(Object object)
    {
        ModelInfo info = info(object.getClass());
        for (Field field : info.links)
        {
            Object value = get(field, object);
            if (value == null)
            {
                if (RealmList.class.isAssignableFrom(field.getType()))
                    set(field, object, managedList());
            }
            else if (value instanceof RealmList)
            {
                RealmList<Object> list = (RealmList<Object>) value;
                if (list.store != this)
                {
                    if (list.store != null)
                    {
                        // A list of another store's object: this object gets a list of its own.
                        list = new RealmList<>(list);
                        set(field, object, list);
                    }
                    list.store = this;
                }
                for (Object element : list)
                    if (element instanceof RealmModel && isLoose(element))
                        adopt(element);
            }
            else if (value instanceof RealmModel && isLoose(value))
            {
                adopt(value);
            }
        }
    }

    /** An object no store holds and none has deleted. */
    private static boolean isLoose(Object object)
    {
        synchronized (LOCK)
        {
            return !OWNERS.containsKey(object) && !DELETED.containsKey(object);
        }
    }

    /** A fresh object keeps the lists its constructor made; a null list becomes an empty one. */
    private void ensureLists(Object object)
    {
        for (Field field : info(object.getClass()).links)
            if (RealmList.class.isAssignableFrom(field.getType()) && get(field, object) == null)
                set(field, object, managedList());
    }

    private RealmList<Object> managedList()
    {
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        return list;
    }

    /** At commit: unmanaged objects that stored objects now link to are taken into the store. */
    private void adoptReachable()
    {
        for (Object object : allObjects())
            if (!isDeleted(object))
                adoptLinks(object);
    }

    /** RealmObject.deleteFromRealm and the deleteFromRealm methods of lists and results. */
    void delete(Collection<?> objects)
    {
        checkInTransaction();
        List<Object> targets = new ArrayList<>();
        for (Object object : objects)
        {
            Object target = unwrap(object);
            if (isDeleted(target))
                continue;
            if (!owns(target))
                throw new IllegalArgumentException("Object not managed by this Realm, so it cannot be removed.");
            targets.add(target);
        }
        remove(targets);
    }

    /** Realm.deleteAll. */
    void deleteAll()
    {
        checkInTransaction();
        synchronized (LOCK)
        {
            for (LinkedHashMap<Ref, Object> table : tables.values())
            {
                for (Object object : table.values())
                {
                    OWNERS.remove(object);
                    DELETED.put(object, Boolean.TRUE);
                }
                table.clear();
            }
            insertedInTransaction.clear();
            version++;
        }
    }

    /** Takes objects out of the store and removes every link the remaining objects hold to them. */
    private void remove(List<Object> objects)
    {
        Map<Object, Boolean> gone = new IdentityHashMap<>();
        synchronized (LOCK)
        {
            for (Object object : objects)
            {
                LinkedHashMap<Ref, Object> table = tables.get(object.getClass());
                if (table != null && table.remove(new Ref(object)) != null)
                {
                    OWNERS.remove(object);
                    DELETED.put(object, Boolean.TRUE);
                    gone.put(object, Boolean.TRUE);
                }
            }
            insertedInTransaction.removeIf(gone::containsKey);
            version++;
        }
        if (gone.isEmpty())
            return;
        for (Object object : allObjects())
        {
            for (Field field : info(object.getClass()).links)
            {
                Object value = get(field, object);
                if (value instanceof RealmList)
                    ((RealmList<?>) value).removeLinks(gone);
                else if (value != null && gone.containsKey(value))
                    set(field, object, null);
            }
        }
    }

    // ---------------------------------------------------------------- reflection

    static boolean isModelClass(Class<?> type)
    {
        return RealmModel.class.isAssignableFrom(type) && type != DynamicRealmObject.class;
    }

    static ModelInfo info(Class<?> type)
    {
        ModelInfo info = INFOS.get(type);
        if (info == null)
        {
            info = new ModelInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    static Object get(Field field, Object object)
    {
        try
        {
            return field.get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value)
    {
        try
        {
            field.set(object, coerce(field.getType(), value));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Converts a value to a field's type: numbers between numeric types, null to a zero. */
    static Object coerce(Class<?> type, Object value)
    {
        if (value == null)
        {
            if (!type.isPrimitive())
                return null;
            if (type == boolean.class)
                return Boolean.FALSE;
            if (type == char.class)
                return (char) 0;
            value = 0;
        }
        if (value instanceof Number)
        {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        return value;
    }

    /** The value of a (non-path) field of a stored object or of a DynamicRealmObject. */
    static Object read(Object object, String fieldName)
    {
        if (object instanceof DynamicRealmObject)
            return ((DynamicRealmObject) object).value(fieldName);
        return get(info(object.getClass()).field(fieldName), object);
    }

    /**
     * The values a field path ("parentRef.id") reaches from an object; a list on the way
     * contributes one value per element.
     */
    static void collect(Object object, String[] path, int index, List<Object> out)
    {
        if (object == null)
        {
            out.add(null);
            return;
        }
        Object value = read(object, path[index]);
        if (index == path.length - 1)
        {
            if (value instanceof RealmList)
                out.addAll((RealmList<?>) value);
            else
                out.add(value);
            return;
        }
        if (value instanceof RealmList)
        {
            for (Object element : (RealmList<?>) value)
                collect(element, path, index + 1, out);
        }
        else
        {
            collect(value, path, index + 1, out);
        }
    }

    /** Equality as a query sees it: numbers by value, dates by time, the rest by equals. */
    static boolean sameValue(Object a, Object b)
    {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Number && b instanceof Number)
        {
            if (isIntegral(a) && isIntegral(b))
                return ((Number) a).longValue() == ((Number) b).longValue();
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).getTime() == ((Date) b).getTime();
        return a.equals(b);
    }

    private static boolean isIntegral(Object n)
    {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** Sort order: null first, then numbers by value, dates by time, the rest by compareTo. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b)
    {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
        {
            if (isIntegral(a) && isIntegral(b))
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable)
            return ((Comparable) a).compareTo(b);
        return 0;
    }

    /** Identity key, so that a model class's own equals() never merges two stored objects. */
    private static final class Ref
    {
        final Object object;

        Ref(Object object)
        {
            this.object = object;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(object);
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof Ref && ((Ref) other).object == object;
        }
    }

    /** The persisted fields of a model class (not static, transient or @Ignore). */
    static final class ModelInfo
    {
        final Class<?> type;
        final Map<String, Field> fields = new LinkedHashMap<>();
        /** Fields holding a link to another object or a RealmList. */
        final List<Field> links = new ArrayList<>();
        final Field primaryKey;

        ModelInfo(Class<?> type)
        {
            this.type = type;
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass())
                chain.add(0, c);
            Field key = null;
            for (Class<?> c : chain)
            {
                for (Field field : c.getDeclaredFields())
                {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class))
                        continue;
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                    if (RealmList.class.isAssignableFrom(field.getType()) || isModelClass(field.getType()))
                        links.add(field);
                    if (field.isAnnotationPresent(PrimaryKey.class))
                        key = field;
                }
            }
            primaryKey = key;
        }

        Field field(String name)
        {
            Field field = fields.get(name);
            if (field == null)
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            return field;
        }

        @SuppressWarnings("unchecked")
        <E> E newInstance(Class<?> clazz)
        {
            try
            {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (E) constructor.newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException("Could not create an instance of " + clazz.getName()
                        + ": it needs a no-argument constructor.", e);
            }
        }
    }
}
