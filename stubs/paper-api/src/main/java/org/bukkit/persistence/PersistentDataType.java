// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    C fromPrimitive(P primitive);

    P toPrimitive(C complex);

    /** A type whose stored and read values are the same class. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private Primitive(Class<T> type) { this.type = type; }

        @Override
        public Class<T> getPrimitiveType() { return type; }

        @Override
        public T fromPrimitive(T primitive) { return primitive; }

        @Override
        public T toPrimitive(T complex) { return complex; }
    }
}
