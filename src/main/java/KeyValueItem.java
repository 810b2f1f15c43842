/**
 * A choice box entry: a key for the code and the text shown.
 */
public class KeyValueItem<K, V> {
    private final K key;
    private final V value;

    public KeyValueItem(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
