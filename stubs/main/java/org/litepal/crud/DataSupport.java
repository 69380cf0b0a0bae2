/*
 * Stand-in for LitePal's org.litepal.crud.DataSupport (the LitePal ORM is not served by any registry
 * here). Written from the app's calls: where(...).order(...).find(Class), findBySQL, isExist,
 * saveAllAsync and deleteAllAsync, over Android's SQLite. The mapped classes and the database name
 * come from assets/litepal.xml.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePal;
import org.litepal.crud.async.SaveExecutor;
import org.litepal.crud.async.UpdateOrDeleteExecutor;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base class of the stored models. A model's table is named after its class; its columns are its
 * own non-static, non-transient int, long and String fields (and those of its superclasses below
 * this one), plus "id", which is kept in baseObjId. Numbers are INTEGER columns, so conditions
 * that bind numbers as strings still compare as numbers.
 */
public class DataSupport {

    /** Row id of a saved object (the "id" column). */
    private long baseObjId;

    private static SQLiteOpenHelper helper;
    /** The context helper was opened with: a new application (LitePal.initialize again) gets its own. */
    private static Context helperContext;
    private static final Set<Class<?>> tablesMade = new HashSet<Class<?>>();
    private static final Map<Class<?>, Map<String, Field>> columnCache = new HashMap<Class<?>, Map<String, Field>>();

    /**
     * where(clause with ?, args...): conditions[0] is the WHERE clause, the rest are bound in order.
     */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /**
     * Runs sql[0] with sql[1..] bound as arguments and returns the open cursor (the caller reads it).
     * Null for no SQL.
     */
    public static synchronized Cursor findBySQL(String... sql) {
        if (sql == null || sql.length == 0 || sql[0] == null) {
            return null;
        }
        return db().rawQuery(sql[0], args(sql));
    }

    /** True if a row of modelClass matches the conditions (clause, args...). */
    public static synchronized <T> boolean isExist(Class<T> modelClass, String... conditions) {
        if (conditions == null) {
            return false;
        }
        Cursor cursor = db(modelClass).rawQuery("SELECT COUNT(1) FROM " + table(modelClass)
                + (clause(conditions) != null ? " WHERE " + clause(conditions) : ""), args(conditions));
        try {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts every object in one transaction (all or nothing) once listen() is called; each saved
     * object gets its row id. An empty collection succeeds.
     */
    public static <T extends DataSupport> SaveExecutor saveAllAsync(final Collection<T> collection) {
        return new SaveExecutor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saveAll(collection);
            }
        });
    }

    /**
     * Deletes the rows of modelClass matching the conditions (clause, args...; all rows without
     * them) once listen() is called, and reports how many went.
     */
    public static UpdateOrDeleteExecutor deleteAllAsync(final Class<?> modelClass, final String... conditions) {
        return new UpdateOrDeleteExecutor(new Callable<Integer>() {
            @Override
            public Integer call() {
                synchronized (DataSupport.class) {
                    return db(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
                }
            }
        });
    }

    static synchronized boolean saveAll(Collection<? extends DataSupport> collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        List<DataSupport> objects = new ArrayList<DataSupport>(collection);
        long[] ids = new long[objects.size()];
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length; i++) {
                DataSupport object = objects.get(i);
                db(object.getClass());
                ids[i] = db.insertOrThrow(table(object.getClass()), null, values(object));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        for (int i = 0; i < ids.length; i++) {
            objects.get(i).baseObjId = ids[i];
        }
        return true;
    }

    static synchronized <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy) {
        List<T> result = new ArrayList<T>();
        Cursor cursor = db(modelClass).query(table(modelClass), null, clause(conditions), args(conditions),
                null, null, orderBy);
        try {
            Map<String, Field> columns = columns(modelClass);
            while (cursor.moveToNext()) {
                T object = modelClass.cast(newInstance(modelClass));
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i).toLowerCase(Locale.ROOT);
                    if (name.equals("id") && object instanceof DataSupport) {
                        ((DataSupport) object).baseObjId = cursor.getLong(i);
                    } else if (columns.containsKey(name)) {
                        read(cursor, i, columns.get(name), object);
                    }
                }
                result.add(object);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("cannot fill " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String clause(String[] conditions) {
        return conditions != null && conditions.length > 0 ? conditions[0] : null;
    }

    private static String[] args(String[] conditions) {
        return conditions != null && conditions.length > 1
                ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /** The open database, made from assets/litepal.xml with every mapped class's table. */
    private static SQLiteDatabase db() {
        Context context = LitePal.getContext();
        if (context != helperContext) {
            if (helper != null) {
                helper.close();
            }
            tablesMade.clear();
            String name = "litepal";
            int version = 1;
            final List<String> mapped = new ArrayList<String>();
            try {
                InputStream in = context.getAssets().open("litepal.xml");
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, "UTF-8");
                    for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                        if (e != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if (parser.getName().equals("dbname")) {
                            name = parser.getAttributeValue(null, "value");
                        } else if (parser.getName().equals("version")) {
                            version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                        } else if (parser.getName().equals("mapping")) {
                            mapped.add(parser.getAttributeValue(null, "class"));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read assets/litepal.xml", e);
            }
            helper = new SQLiteOpenHelper(context, name.endsWith(".db") ? name : name + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createMapped(db, mapped);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    createMapped(db, mapped);
                }
            };
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    /** The database, with modelClass's table made if it is not yet there. */
    private static SQLiteDatabase db(Class<?> modelClass) {
        SQLiteDatabase db = db();
        if (tablesMade.add(modelClass)) {
            createTable(db, modelClass);
        }
        return db;
    }

    private static void createMapped(SQLiteDatabase db, List<String> classNames) {
        for (String className : classNames) {
            try {
                createTable(db, Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("litepal.xml maps a missing class " + className, e);
            }
        }
    }

    private static void createTable(SQLiteDatabase db, Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass).values()) {
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
        }
        db.execSQL(sql.append(')').toString());
    }

    /** The mapped fields of modelClass by lower-case name, in declaration order (subclass first). */
    private static synchronized Map<String, Field> columns(Class<?> modelClass) {
        Map<String, Field> columns = columnCache.get(modelClass);
        if (columns == null) {
            columns = new LinkedHashMap<String, Field>();
            for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    String key = field.getName().toLowerCase(Locale.ROOT);
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || sqlType(field.getType()) == null || key.equals("id") || columns.containsKey(key)) {
                        continue;
                    }
                    field.setAccessible(true);
                    columns.put(key, field);
                }
            }
            columnCache.put(modelClass, columns);
        }
        return columns;
    }

    /** The column type of a field type the models use (int, long, String); null for any other. */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class) {
            return "INTEGER";
        }
        return type == String.class ? "TEXT" : null;
    }

    private static ContentValues values(DataSupport object) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(object.getClass()).values()) {
            Object value = field.get(object);
            String column = field.getName();
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    private static void read(Cursor cursor, int i, Field field, Object object) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(i)) {
            if (!type.isPrimitive()) {
                field.set(object, null);
            }
        } else if (type == int.class) {
            field.set(object, cursor.getInt(i));
        } else if (type == long.class) {
            field.set(object, cursor.getLong(i));
        } else {
            field.set(object, cursor.getString(i));
        }
    }

    /**
     * A blank object of type for a row to fill: the declared constructor with the fewest parameters
     * is called with a blank object, made the same way, for each (the models' fewest-parameter
     * constructors copy from a plain data object that has an empty constructor).
     */
    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> best = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (best == null || constructor.getParameterTypes().length < best.getParameterTypes().length) {
                best = constructor;
            }
        }
        Class<?>[] parameterTypes = best.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = newInstance(parameterTypes[i]);
        }
        best.setAccessible(true);
        return best.newInstance(arguments);
    }
}
