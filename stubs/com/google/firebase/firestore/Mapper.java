// Stand-in for Cloud Firestore's object mapping (not served): objects to stored values by public fields and
// getters, stored maps to objects by setters and public fields; @Exclude members are left out.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mapper {
    private Mapper() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) write(value);
    }

    // A stored copy of a value: whole numbers as Long, others as Double, dates as Timestamp.
    private static Object write(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof GeoPoint)
            return value;
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).doubleValue();
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Date)
            return new Timestamp((Date) value);
        // Any FieldValue becomes the client's current time when the value is mapped, even for a
        // batch committed later, unlike Firestore, where the server fills in its own time when the
        // write is applied.
        if (value instanceof FieldValue)
            return Timestamp.now();
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put((String) e.getKey(), write(e.getValue()));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value)
                list.add(write(o));
            return list;
        }
        try {
            for (Field f : value.getClass().getFields())
                if (mapped(f))
                    map.put(f.getName(), write(f.get(value)));
            for (Method m : value.getClass().getMethods()) {
                String property = property(m, false);
                if (property != null)
                    map.put(property, write(m.invoke(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> e : data.entrySet())
                set(object, e.getKey(), e.getValue());
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map to " + type.getName(), e);
        }
    }

    private static void set(Object object, String property, Object value) throws ReflectiveOperationException {
        for (Method m : object.getClass().getMethods())
            if (property.equals(property(m, true))) {
                if (value != null || !m.getParameterTypes()[0].isPrimitive())
                    m.invoke(object, (Object) convert(value, m.getGenericParameterTypes()[0]));
                return;
            }
        for (Field f : object.getClass().getFields())
            if (f.getName().equals(property) && mapped(f)) {
                if (value != null || !f.getType().isPrimitive())
                    f.set(object, convert(value, f.getGenericType()));
                return;
            }
    }

    // A stored value as the given type.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T convert(Object value, Type type) {
        if (value == null)
            return null;
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (c.isPrimitive())
            c = c == int.class ? Integer.class : c == long.class ? Long.class : c == double.class ? Double.class
                    : c == float.class ? Float.class : c == boolean.class ? Boolean.class : c == short.class ? Short.class : c;
        Object result = value;
        if (value instanceof Number && c != Object.class && c != Number.class) {
            Number n = (Number) value;
            // Narrowing keeps only the low bits here, so a stored 3000000000 read as an int gives
            // -1294967296, where Firestore's mapping throws for a value out of range.
            result = c == Integer.class ? (Object) n.intValue() : c == Long.class ? (Object) n.longValue()
                    : c == Double.class ? (Object) n.doubleValue() : c == Float.class ? (Object) n.floatValue()
                    : c == Short.class ? (Object) n.shortValue() : value;
        } else if (value instanceof Timestamp && c == Date.class) {
            result = ((Timestamp) value).toDate();
        } else if (value instanceof String && c.isEnum()) {
            result = Enum.valueOf((Class<Enum>) c, (String) value);
        } else if (value instanceof List && c.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value)
                list.add(convert(o, arguments != null ? arguments[0] : Object.class));
            result = list;
        } else if (value instanceof Map && c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                map.put(e.getKey(), convert(e.getValue(), arguments != null ? arguments[1] : Object.class));
            result = map;
        } else if (value instanceof Map) {
            result = toObject((Map<String, Object>) value, c);
        }
        if (!c.isInstance(result))
            throw new IllegalArgumentException("Could not convert " + value.getClass().getName() + " to " + c.getName());
        return (T) result;
    }

    // Order of field values: null, booleans, numbers, timestamps, strings, others.
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0)
            return rank;
        if (a instanceof Boolean)
            return Boolean.compare((Boolean) a, (Boolean) b);
        // NaN sorts after all other numbers here, while Firestore orders it before them.
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp)
            return ((Timestamp) a).toDate().compareTo(((Timestamp) b).toDate());
        // GeoPoints, lists and maps all compare equal here, so the sort keeps them in stored
        // order, unlike Firestore, which orders each kind by its values.
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object o) {
        return o == null ? 0 : o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof Timestamp ? 3
                : o instanceof String ? 4 : 5;
    }

    // set(..., merge()): nested maps merge, other values replace.
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> stored, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object old = stored.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map)
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else
                stored.put(e.getKey(), e.getValue());
        }
    }

    private static boolean mapped(Field f) {
        return (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isAnnotationPresent(Exclude.class);
    }

    // The property of a class's getter (get/is, no parameters) or setter (set, one parameter), else null.
    private static String property(Method m, boolean setter) {
        if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.getDeclaringClass().isInterface()
                || m.isAnnotationPresent(Exclude.class) || m.getParameterTypes().length != (setter ? 1 : 0)
                || !setter && m.getReturnType() == void.class)
            return null;
        String name = m.getName();
        String prefix = setter ? "set" : name.startsWith("get") ? "get" : "is";
        if (!name.startsWith(prefix) || name.length() == prefix.length())
            return null;
        return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
    }
}
