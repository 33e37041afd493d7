package org.kymjs.kjframe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small working replacement for KJFrame's object database, which no registry serves. It keeps one
 * SQLite table per model class, with one column per int, long, double, float, boolean or String
 * field, and returns rows in the order they were saved. Where clauses come from the callers as
 * given; values go in as ContentValues.
 */
public class KJDB {
    private static KJDB instance;
    private final Context context;
    private final SQLiteDatabase db;
    private final Set<String> tables = new HashSet<String>();

    private KJDB(Context context) {
        this.context = context;
        this.db = new SQLiteOpenHelper(context, "kjdb.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * The isDebug flag is ignored in this stub, so no SQL statement is ever logged, unlike
     * KJFrame, where passing true makes the database log each statement it runs.
     */
    public static synchronized KJDB create(Context context, boolean isDebug) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new KJDB(app);
        }
        return instance;
    }

    public void save(Object entity) {
        db.insert(table(entity.getClass()), null, values(entity));
    }

    public void update(Object entity, String where) {
        db.update(table(entity.getClass()), values(entity), where, null);
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        db.delete(table(clazz), where, null);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.query(table(clazz), null, where, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.newInstance();
                for (Field field : fields(clazz)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (cursor.isNull(index)) continue;
                    Class<?> type = field.getType();
                    if (type == String.class) field.set(entity, cursor.getString(index));
                    else if (type == int.class) field.setInt(entity, cursor.getInt(index));
                    else if (type == long.class) field.setLong(entity, cursor.getLong(index));
                    else if (type == double.class) field.setDouble(entity, cursor.getDouble(index));
                    else if (type == float.class) field.setFloat(entity, cursor.getFloat(index));
                    else field.setBoolean(entity, cursor.getInt(index) != 0);
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private String table(Class<?> clazz) {
        String name = clazz.getName().replace('.', '_').replace('$', '_');
        if (tables.add(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
            List<Field> fields = fields(clazz);
            for (int i = 0; i < fields.size(); i++) {
                Class<?> type = fields.get(i).getType();
                String sqlType = type == String.class ? "TEXT"
                        : type == double.class || type == float.class ? "REAL" : "INTEGER";
                sql.append(i > 0 ? ", " : "").append(fields.get(i).getName()).append(' ').append(sqlType);
            }
            db.execSQL(sql.append(")").toString());
        }
        return name;
    }

    private static ContentValues values(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(entity.getClass())) {
                Object value = field.get(entity);
                if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
                values.put(field.getName(), value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                if (type == String.class || type == int.class || type == long.class || type == double.class
                        || type == float.class || type == boolean.class) {
                    field.setAccessible(true);
                    list.add(field);
                }
            }
        }
        return list;
    }
}
