/*
 * Holds two values of independent types, set once by the constructor and exposed only through
 * getters.
 */
package mate.steel.com.t620.model;

public class Pair<K,V> {
    private K first;
    private V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }
}
