// Stand-in for the game's stream codec: writes a value into a buffer and reads one back. Not the
// game's code.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    interface Encoder<B, V> { void encode(B buf, V value); }
    interface Decoder<B, V> { V decode(B buf); }

    V decode(B buf);
    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }

    /** Writes and reads nothing; always gives {@code value}. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buf, v) -> {}, buf -> value);
    }
}
