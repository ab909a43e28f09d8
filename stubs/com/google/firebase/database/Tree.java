// Part of the stand-in for the Firebase Realtime Database SDK, kept in memory for this build:
// the JSON-like tree (sorted maps and leaves) and the object mapping, handed on to Gson.
package com.google.firebase.database;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Tree {
    // Keys that read as 32-bit integers come first, in numeric order, then the others as strings.
    static final Comparator<String> ORDER = (a, b) -> {
        Long x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new Beans()).create();

    private static Long index(String k) {
        if (!k.matches("0|-?[1-9]\\d{0,9}")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? v : null;
    }

    static String norm(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static Object at(Object node, String path) {
        for (String s : path.isEmpty() ? new String[0] : path.split("/"))
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Returns node with value set at seg[i..]; empty maps are pruned. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, String[] seg, int i, Object value) {
        if (i == seg.length) return value;
        if (value == null && !(node instanceof Map)) return node;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(ORDER);
        Object child = put(m.get(seg[i]), seg, i + 1, value);
        if (child == null) m.remove(seg[i]);
        else m.put(seg[i], child);
        return m.isEmpty() ? null : m;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = new TreeMap<>(ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    /** Any value (POJO, map, list, number...) to tree form; ServerValue.TIMESTAMP becomes the time now. */
    static Object toTree(Object value) {
        // Gson writes any map key as its string here, whereas Firebase throws a DatabaseException
        // on map keys that are not strings.
        return tree(GSON.toJsonTree(value));
    }

    private static Object tree(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (!p.isNumber()) return p.isBoolean() ? p.getAsBoolean() : p.getAsString();
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        Map<String, Object> m = new TreeMap<>(ORDER);
        if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) putChild(m, String.valueOf(i), tree(e.getAsJsonArray().get(i)));
        } else {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) putChild(m, c.getKey(), tree(c.getValue()));
        }
        // The placeholder becomes this device's clock here, whereas Firebase writes the server's
        // time.
        if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
        return m.isEmpty() ? null : m;
    }

    private static void putChild(Map<String, Object> m, String key, Object value) {
        if (value != null) m.put(key, value);
    }

    /** Tree form to plain Java: HashMap, or ArrayList where the keys are mostly 0..n, and leaves. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        long max = -1;
        for (Object k : m.keySet()) {
            Long i = index((String) k);
            if (i == null || i < 0) {
                max = Long.MAX_VALUE;
                break;
            }
            max = i;
        }
        if (max < 2L * m.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies((int) max + 1, null));
            for (Map.Entry<?, ?> e : m.entrySet()) list.set(Integer.parseInt((String) e.getKey()), toJava(e.getValue()));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) map.put((String) e.getKey(), toJava(e.getValue()));
        return map;
    }

    /**
     * A class with type parameters, such as List.class, is converted by Gson here, whereas
     * Firebase throws and asks for a GenericTypeIndicator.
     */
    static <T> T toObject(Object node, Class<T> type) {
        if (node == null) return null;
        try {
            return GSON.fromJson(GSON.toJsonTree(toJava(node)), type);
        } catch (DatabaseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value to " + type.getName() + ": " + e.getMessage());
        }
    }

    private static String decap(String s) {
        return s.isEmpty() ? null : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static <M extends AccessibleObject & Member> boolean mapped(M m) {
        return !Modifier.isStatic(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class);
    }

    private static String getter(Method m) {
        String n = m.getName();
        if (!mapped(m) || m.getParameterTypes().length > 0 || m.getReturnType() == void.class || n.equals("getClass")
                || m.getDeclaringClass().isInterface()) return null;
        if (n.startsWith("get")) return decap(n.substring(3));
        return n.startsWith("is") && m.getReturnType() == boolean.class ? decap(n.substring(2)) : null;
    }

    private static Method setter(Class<?> c, String name) {
        for (Method m : c.getMethods())
            if (mapped(m) && m.getParameterTypes().length == 1 && m.getName().startsWith("set") && name.equals(decap(m.getName().substring(3)))) return m;
        return null;
    }

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getField(name);
            return mapped(f) ? f : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** Maps classes by their public getters / setters and public fields, leaving out @Exclude ones. */
    private static final class Beans implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> c = type.getRawType();
            // Arrays fall through to Gson here and are stored as lists, whereas Firebase refuses
            // to serialize arrays and throws a DatabaseException.
            if (c.isPrimitive() || c.isArray() || c.isEnum() || c.getName().startsWith("java") || JsonElement.class.isAssignableFrom(c))
                return null;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T bean) throws IOException {
                    if (bean == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginObject();
                    try {
                        Set<String> done = new HashSet<>();
                        for (Method m : c.getMethods()) {
                            String n = getter(m);
                            if (n != null && done.add(n)) property(out, n, m.invoke(bean));
                        }
                        for (Field f : c.getFields())
                            if (mapped(f) && done.add(f.getName())) property(out, f.getName(), f.get(bean));
                    } catch (ReflectiveOperationException e) {
                        throw new DatabaseException("Could not serialize " + c.getName() + ": " + e);
                    }
                    out.endObject();
                }

                private void property(JsonWriter out, String name, Object value) throws IOException {
                    if (value == null) return;
                    out.name(name);
                    gson.toJson(value, value.getClass(), out);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    try {
                        Constructor<? super T> k = c.getDeclaredConstructor();
                        k.setAccessible(true);
                        T bean = (T) k.newInstance();
                        in.beginObject();
                        while (in.hasNext()) {
                            String n = in.nextName();
                            Method s = setter(c, n);
                            Field f = s == null ? field(c, n) : null;
                            Type t = s != null ? s.getGenericParameterTypes()[0] : f != null ? f.getGenericType() : null;
                            if (t == null) {
                                in.skipValue();
                                if (!c.isAnnotationPresent(IgnoreExtraProperties.class))
                                    Log.w("Database", "No setter/field for " + n + " found on class " + c.getName());
                                continue;
                            }
                            Object v = t == Object.class ? toJava(tree(gson.getAdapter(JsonElement.class).read(in)))
                                    : gson.getAdapter(TypeToken.get(t)).read(in);
                            if (s != null) s.invoke(bean, v);
                            else if (v != null || !f.getType().isPrimitive()) f.set(bean, v);
                        }
                        in.endObject();
                        return bean;
                    } catch (NoSuchMethodException e) {
                        throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
                    } catch (ReflectiveOperationException e) {
                        throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e);
                    }
                }
            };
        }
    }
}
