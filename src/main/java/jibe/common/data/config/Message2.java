/*
 * Final class with no members, so equality and toString come from Object.
 */
package jibe.common.data.config;

public final class Message2 {
}
