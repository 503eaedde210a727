/*
 * Empty final subclass whose only members are the inherited nullable-string helpers.
 */
package jibe.common.data.codec;

public final class FramedCodec extends NullableStringCodec {
}
