/*
 * Declares nothing and only inherits the static nullable-string read and write helpers.
 */
package jibe.common.data.codec;

public final class StringFieldCodec extends NullableStringCodec {
}
