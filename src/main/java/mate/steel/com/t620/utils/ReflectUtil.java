/*
 * Wraps a value with a type and walks into fields by name through reflection, returning a new
 * wrapper at each step, so calls chain as field("a").field("b").get(). Field lookup tries public
 * fields, inherited ones included, then declared fields up the superclass chain; the field is made
 * accessible and, when final, has its final bit cleared through Field's own modifiers field where
 * that exists. Reflection failures surface as the unchecked ReflectException, and equality and
 * hashing follow the wrapped value alone.
 */
package mate.steel.com.t620.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

public class ReflectUtil {
    // 引用类型
    private final Class<?> type;
    // 引用对象
    private final Object   value;

    // 通过参数对象和类型构造反射工具类
    public ReflectUtil(Class<?> type, Object value) {
        this.type = type;
        this.value = value;
    }

    // 设置访问权限(安全检查)
    private <T extends AccessibleObject> T makeAccessible(T accessible) {
        if (accessible == null) {
            return null;
        }
        // Public members of public classes are returned as they are; all others get
        // setAccessible(true).
        if (accessible instanceof Member) {
            Member member = (Member) accessible;
            if (Modifier.isPublic(member.getModifiers()) &&
                Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                return accessible;
            }
        }
        if (!accessible.isAccessible()) {
            accessible.setAccessible(true);
        }
        return accessible;
    }

    // 根据类型,获取对应字段信息(包括父类)
    private Field getField(String name) {
        // Uses the stored type, which for a wrapper made by field() is the field's declared type,
        // not the runtime class of its value.
        Class<?> t = getType();
        try {
            return makeAccessible(t.getField(name));
        } catch (NoSuchFieldException e) {
            // 获取私有字段可能在父类
            do {
                try {
                    // Declared fields of every access level are checked on each class, walking up
                    // until the chain ends at null.
                    return makeAccessible(t.getDeclaredField(name));
                } catch (NoSuchFieldException ignore) {
                }
                t = t.getSuperclass();
            } while (t != null);

            // Thrown with the first NoSuchFieldException once no class in the chain declares the
            // name.
            throw new ReflectException(e);
        }
    }

    // 根据字段信息，获取修改指定字段的权限
    private Field getModifiableField(String name) throws IllegalAccessException {
        Field field = getField(name);

        // 去除修饰语之final
        if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
            try {
                // Changes the Field object's own modifiers through reflection; when that field
                // does not exist the final bit is left as it was.
                Field modifiersField = Field.class.getDeclaredField("modifiers");
                modifiersField.setAccessible(true);
                modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            } catch (NoSuchFieldException ignore) {
                // 没有modifiers字段时保持原样
            }
        }
        return field;
    }

    // 获取引用类型
    private Class<?> getType() {
        return type;
    }

    // 通过字段名获取指定对象及其类型
    public ReflectUtil field(String name) {
        try {
            Field field = getModifiableField(name);
            // value is the receiver; a static field ignores it, while an instance field with a
            // null value makes get throw NullPointerException.
            return new ReflectUtil(field.getType(), field.get(value));
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    // 直接获取值
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) value;
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal when their values are equal, whatever their types.
        return o instanceof ReflectUtil && (value == null ? ((ReflectUtil) o).get() == null : value.equals(((ReflectUtil) o).get()));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Wraps reflection related checked exceptions.
     */
    public static class ReflectException extends RuntimeException {
        private static final long serialVersionUID = 858774075258496016L;

        /*
         * Constructor.
         */
        public ReflectException(String message) {
            super(message);
        }

        public ReflectException(String message, Throwable cause) {
            super(message, cause);
        }

        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
