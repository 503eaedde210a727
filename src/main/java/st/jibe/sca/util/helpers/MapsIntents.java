/*
 * Builds and recognizes Google Maps links in chat text, and produces the display strings and
 * intents for shared locations. buildMapsUrl writes links in the form LOCATION_URL_PATTERN
 * accepts, so output from formatLocation and formatLocationWithText can be read back with
 * isMapsUrl, parseLocation and extractMapsQuery. openMap tries the Maps app component first and
 * falls back to a generic geo: intent.
 */
package st.jibe.sca.util.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.jibe.sca.R;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sdk.client.locationsharing.LocationInformation;

public class MapsIntents {

  private static final String TAG = MapsIntents.class.getCanonicalName();

  /**
   * Group 1 spans the whole link. Groups 2 to 5 hold the optional prefix, the "s", the separator
   * after maps.google and the text before q=, and groups 6 and 7 hold latitude and longitude.
   * Latitude takes one or two integer digits and longitude up to three, each with at least two
   * decimals. The leading (?s) lets the first and last .* run across newlines.
   */
  private static final Pattern LOCATION_URL_PATTERN = Pattern.compile(
      "(?s).*(" + // optional, matches all text, including newlines
          "(http(s?)://)?" + // optional prefix
          "maps\\.google(\\.|/).*" + // required, should always appear
          "/maps\\?" + // required, should always appear
          "(.*)" + // optional
          "q=" + // required, should always appear
          "\\({0,1}" + // optional parenthesis
          "(-?\\d{1,2}\\.\\d{2,})" + // group 6, required, the latitude
          "," + // required
          "(-?\\d{1,3}\\.\\d{2,})" + // group 7, required, the longitude
          "\\){0,1}" + // optional parenthesis
          ").*$"); // required, everything from the optional grouping, in to the end of the input

  public static String getLocationPushText(Context context, LocationSharingItem item) {
    boolean sentByMe = item.isIncoming();
    String contactName = item.getContact().getDisplayName();
    
    // The flag holds isIncoming(), so this branch formats incoming items with the contact's name.
    if (sentByMe) {
      return context.getString(R.string.location_push_overview_incoming, contactName);
    } else {
      // Outgoing group-chat items get the text without the contact's name.
      if (item.isGroupChatItem()) {
        return context.getString(R.string.location_push_overview_outgoing);
      }
      return context.getString(R.string.location_push_overview_outgoing_named, contactName);
    }
  }

  public static String getLocationMarkerText(Context context, LocationSharingItem item) {
    String contactName = item.getContact().getDisplayName();
    // Incoming markers name the contact; outgoing markers use one fixed string.
    return item.isIncoming()
        ? context.getString(R.string.location_marker_incoming, contactName)
        : context.getString(R.string.location_marker_outgoing);
  }

  public static Intent getMarketIntent() {
    final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    // Points at the store's details page for the package named in the URI; the intent is only
    // built here, not started.
    marketIntent.setData(Uri.parse("market://details?id=com.google.android.gms"));
    return marketIntent;
  }

  public static boolean isMapsUrl(String message) {
    boolean match = false;
    if (!TextUtils.isEmpty(message)) {
      // matches() must cover the whole message, but the leading and trailing .* let the link sit
      // anywhere in it. Null or empty text gives false.
      match = LOCATION_URL_PATTERN.matcher(message).matches();
    }
    return match;
  }

  public static String extractMapsQuery(String message) {
    if (!TextUtils.isEmpty(message)) {
      Matcher matcher = LOCATION_URL_PATTERN.matcher(message);
      if (matcher.find()) {
        // end(1) is just past the link, so the rest of the message is returned trimmed; a link
        // followed by "\nHello" yields "Hello". At least two characters must follow the link,
        // otherwise the result is null.
        int end = matcher.end(1);
        if (end < message.length() - 1) {
          return message.substring(end, message.length()).trim();
        }
      }
    }
    return null;
  }

  public static Pair<Double, Double> parseLocation(String message) {
    Pair<Double, Double> coordinates = null;
    // Unlike the other parsers there is no empty check, so message must be non-null;
    // Pattern.matcher throws on null. For "...q=(37.42,-122.08)" the pair is (37.42, -122.08), and
    // text with no match gives null.
    Matcher matcher = LOCATION_URL_PATTERN.matcher(message);
    if (matcher.find()) {
      try {
        String latitudeString = matcher.group(6);
        String longitudeString = matcher.group(7);
        double latitude = Double.valueOf(latitudeString);
        double longitude = Double.valueOf(longitudeString);
        coordinates = new Pair<Double, Double>(latitude, longitude);
      } catch (NumberFormatException ex) {
        Log.e(TAG, "Error parsing location from message", ex);
      }
    }
    return coordinates;
  }

  public static void openGeoQuery(Context context, String geoQuery) {
    // geoQuery is appended to the URI as given, with no encoding, after a 0,0 center.
    Uri uri = Uri.parse("geo:0,0?q=" + geoQuery);
    IntentUtils.startIntentIfResolvable(context, new Intent(Intent.ACTION_VIEW, uri));
  }

  public static void openMap(Context context, double latitude, double longitude) {
    String mapsUrl = buildMapsUrl(latitude, longitude);
    String package_ = "com.google.android.apps.maps";
    String classname = "com.google.android.maps.MapsActivity";
    ComponentName component = new ComponentName(package_, classname );
    // The explicit component limits the intent to the Maps app's activity. If
    // startIntentIfResolvable reports it could not be started, a geo:lat,lon intent that any map
    // app can take is tried instead.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl)).setComponent(component);
    
    if (!IntentUtils.startIntentIfResolvable(context, intent)) {
      // Locale.ENGLISH keeps a decimal point in %f, which prints six decimals, e.g.
      // geo:37.422000,-122.084000.
      String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
      IntentUtils.startIntentIfResolvable(context,  new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }      
  }

  public static String formatLocationWithText(LocationInformation info, String text) {
    String formatLocation = formatLocation(info);
    if (!TextUtils.isEmpty(text)) {
      // The text goes on its own line after the link, the layout that extractMapsQuery splits
      // apart again.
      formatLocation += "\n" + text;
    }
    return formatLocation;
  }
  
  public static String formatLocation(LocationInformation info) {
    return buildMapsUrl(info.getLatitude(), info.getLongitude());
  }
  
  private static String buildMapsUrl(double latitude, double longitude) {
    // Coordinates print with six decimals and a dot, e.g. q=(37.422000,-122.084000), which
    // satisfies the two-decimal minimum of LOCATION_URL_PATTERN.
    return String.format(Locale.ENGLISH, "https://maps.google.com/maps?f=q&q=(%f,%f)", latitude, longitude);
  }
  
}
