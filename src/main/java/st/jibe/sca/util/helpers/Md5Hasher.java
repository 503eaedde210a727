package st.jibe.sca.util.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {

  /** The HEX digits. */
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Calculate MD5 on the input string.
   * 
   * @param input to hash
   * @return MD5 string
   * @throws NoSuchAlgorithmException
   */
  public static final String md5(final String input) throws NoSuchAlgorithmException {
    // A null input is rejected with IllegalArgumentException, while a missing MD5 provider returns
    // null instead of throwing.
    if (input == null)
      throw new IllegalArgumentException("Input cannot be null!");

    String md5 = null;

    try {
      final MessageDigest md = MessageDigest.getInstance("MD5");
      // getBytes() with no argument uses the platform default charset, so non-ASCII input can hash
      // differently on other platforms.
      md.update(input.getBytes());

      final byte[] digest = md.digest();

      final StringBuffer result = new StringBuffer(digest.length * 2);

      for (final byte b : digest) {
        // Each byte becomes two uppercase hex digits, high nibble first, so 0x3C gives "3C" and
        // the result has 32 characters.
        final char high = HEX_DIGITS[(b & 0xf0) >> 4];
        final char low = HEX_DIGITS[(b & 0x0f)];
        result.append(high);
        result.append(low);
      }

      md5 = result.toString();
    } catch (NoSuchAlgorithmException e) {
      /*
       * Handled internally by returning null.
       */
    }

    return md5;
  }
}
