package app.text;

public final class StringBuilders {
    /**
     * A StringBuilder that already holds the prefix, for log lines such as "f=" + path.
     */
    public static StringBuilder withPrefix(String prefix) {
        return new StringBuilder(prefix);
    }
}
