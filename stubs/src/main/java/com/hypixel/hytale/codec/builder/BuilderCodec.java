/*
 * Stand-in for the Hytale server's BuilderCodec: describes an object built by a no-argument
 * supplier and filled field by field. Here it decodes a flat key/value map (a page event's data,
 * every value as text) into a new object: each appended field whose key is present is decoded by
 * its codec and handed to its setter. A parent codec's fields are decoded first.
 */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds objects of type {@code T} from key/value maps. */
public class BuilderCodec<T> {

    @Nonnull
    private final Class<T> type;
    @Nullable
    private final Supplier<T> supplier;
    @Nullable
    private final BuilderCodec<? super T> parent;
    @Nonnull
    private final List<Field<T, ?>> fields;
    @Nullable
    private final String documentation;

    private BuilderCodec(@Nonnull Builder<T> b) {
        this.type = b.type;
        this.supplier = b.supplier;
        this.parent = b.parent;
        this.fields = List.copyOf(b.fields);
        this.documentation = b.documentation;
    }

    /** Starts a codec for {@code type}, whose objects {@code supplier} creates. */
    @Nonnull
    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nullable Supplier<T> supplier) {
        return new Builder<>(type, supplier, null);
    }

    /** Starts a codec for {@code type} that inherits the fields of {@code parent}. */
    @Nonnull
    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nullable Supplier<T> supplier,
                                         @Nonnull BuilderCodec<? super T> parent) {
        return new Builder<>(type, supplier, parent);
    }

    /** The class this codec builds. */
    @Nonnull
    public Class<T> getType() {
        return type;
    }

    /** The documentation text, if any. */
    @Nullable
    public String getDocumentation() {
        return documentation;
    }

    /** A new, empty object. */
    @Nonnull
    public T newInstance() {
        if (supplier == null) {
            throw new IllegalStateException("codec of " + type.getName() + " cannot create objects");
        }
        return supplier.get();
    }

    /**
     * Host side: decodes a key/value map into a new object. Keys no field names are ignored; a
     * field whose key is absent keeps its default.
     *
     * @throws IllegalArgumentException when a value does not decode
     */
    @Nonnull
    public T decode(@Nonnull Map<String, String> values) {
        T obj = newInstance();
        decodeInto(obj, values);
        return obj;
    }

    private void decodeInto(@Nonnull T obj, @Nonnull Map<String, String> values) {
        if (parent != null) {
            parent.decodeInto(obj, values);
        }
        for (Field<T, ?> f : fields) {
            f.decodeInto(obj, values);
        }
    }

    private record Field<T, F>(@Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter,
                               @Nonnull Function<T, F> getter) {
        void decodeInto(@Nonnull T obj, @Nonnull Map<String, String> values) {
            String text = values.get(codec.getKey());
            if (text == null) {
                return;
            }
            F value;
            try {
                value = codec.getChildCodec().decode(text);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad value for " + codec.getKey() + ": " + text, e);
            }
            setter.accept(obj, value);
        }
    }

    /** Collects the fields of a {@link BuilderCodec}. */
    public static final class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> supplier;
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();
        private String documentation;

        private Builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.type = type;
            this.supplier = supplier;
            this.parent = parent;
        }

        /** Adds a field; finish it with {@link FieldBuilder#add()}. */
        @Nonnull
        public <F> FieldBuilder<T, F> append(@Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter,
                                             @Nonnull Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter, getter));
        }

        /** Sets the documentation text. */
        @Nonnull
        public Builder<T> documentation(@Nonnull String text) {
            this.documentation = text;
            return this;
        }

        /** The finished codec. */
        @Nonnull
        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    /** One field being added to a {@link Builder}. */
    public static final class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> owner, Field<T, F> field) {
            this.owner = owner;
            this.field = field;
        }

        /** Adds the field and returns to the codec builder. */
        @Nonnull
        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
