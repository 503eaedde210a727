/*
 * Turns the provisioning server's XML into an RcsConfiguration and persists the configuration
 * across restarts. parse walks the document once with a pull parser, keeping a stack of
 * characteristic types to build each parameter's key. save serializes the configuration, prefixes
 * a version byte and, for V1, encrypts with AES under a random key kept in private
 * SharedPreferences. load reverses these steps using the version byte stored in the file, not the
 * currently allowed set, so files written under an earlier setting still read back.
 */
package st.jibe.sdk.rcs.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Xml;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brivavex.rcs.core.validation.CharacteristicValidationException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import st.jibe.sdk.SdkConfig;

/**
 * Reads the provisioning server's configuration document and keeps the configuration in force
 * in the app's files, protected as the highest allowed {@link RcsConfigEncryptionVersion} says.
 * <p>
 * The document (wap-provisioningdoc) nests characteristics holding parameters; it is flattened
 * into a map keyed by the path of characteristic types and the parameter name, such as
 * "VERS/version" or "APPLICATION/IM/ftThumb".
 */
public class ConfigStore {

    /**
     * Lives in the app's private files directory, and save overwrites it whole.
     */
    private static final String FILE_NAME = "rcs_config.dat";

    /**
     * The SharedPreferences file and entry that hold the Base64 V1 key. If they are cleared, any
     * V1 file becomes unreadable and load returns the empty configuration.
     */
    private static final String KEY_PREFS = "rcs_config_store";

    private static final String KEY_SECRET = "key";

    private final Context context;

    public ConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Reads a configuration document.
     *
     * @return the configuration, null for an empty response
     * @throws CharacteristicValidationException if the document has no VERS characteristic
     */
    public static RcsConfiguration parse(InputStream in) throws IOException, CharacteristicValidationException {
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            List<String> path = new ArrayList<String>();
            // The first event is read before the loop so that a stream with no content can return
            // null. The finally block still closes the stream on that path.
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                return null;
            }
            for (; event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("characteristic".equals(parser.getName())) {
                        // Each opening characteristic pushes its type onto path. A missing type
                        // attribute yields null, which StringBuilder writes as the text "null".
                        path.add(parser.getAttributeValue(null, "type"));
                    } else if ("parm".equals(parser.getName())) {
                        // Example: <characteristic type="APPLICATION"><characteristic
                        // type="IM"><parm name="ftThumb" value="1"/> gives the key
                        // APPLICATION/IM/ftThumb with value 1. A parm outside any characteristic
                        // is keyed by its bare name. A repeated key keeps the last value.
                        StringBuilder key = new StringBuilder();
                        for (String type : path) {
                            key.append(type).append('/');
                        }
                        key.append(parser.getAttributeValue(null, "name"));
                        parameters.put(key.toString(), parser.getAttributeValue(null, "value"));
                    }
                } else if (event == XmlPullParser.END_TAG && "characteristic".equals(parser.getName())
                        && !path.isEmpty()) {
                    // Closing a characteristic pops its type. The isEmpty check keeps a stray
                    // closing tag from throwing.
                    path.remove(path.size() - 1);
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is reported as a validation failure, so callers handle bad syntax and
            // a missing VERS the same way.
            throw new CharacteristicValidationException("Malformed configuration document: " + e.getMessage());
        } finally {
            in.close();
        }
        // Only a parm named version inside a top-level VERS characteristic produces this key.
        if (!parameters.containsKey("VERS/version")) {
            throw new CharacteristicValidationException("Configuration document without VERS/version");
        }
        return new RcsConfiguration(parameters);
    }

    /**
     * @return the stored configuration, or an empty one (version 0) when none is stored or it
     *         cannot be read
     */
    public RcsConfiguration load() {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try {
                byte[] stored = readFully(file);
                // The first byte selects the decoding. An empty file or a byte outside the enum's
                // range throws and falls through to the empty configuration. So does a wrong key,
                // or a class change that breaks deserialization.
                RcsConfigEncryptionVersion version = RcsConfigEncryptionVersion.values()[stored[0]];
                byte[] data = decrypt(version, stored);
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                try {
                    return (RcsConfiguration) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // An unreadable store counts as no configuration: a new one is fetched.
            }
        }
        return new RcsConfiguration(Collections.<String, String>emptyMap());
    }

    public synchronized void save(RcsConfiguration config) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(config);
        out.close();
        // The version is chosen at each save from the allowed set, so changing SdkConfig's allowed
        // versions changes how the next save protects the file.
        byte[] stored = encrypt(getWriteVersion(), bytes.toByteArray());
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Opening the FileOutputStream truncates any existing file before the write.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(stored);
        } finally {
            fos.close();
        }
    }

    private static RcsConfigEncryptionVersion getWriteVersion() {
        Set<RcsConfigEncryptionVersion> allowed = SdkConfig.getAllowedEncryptionVersions();
        // Starting at NONE means an empty allowed set writes plain data. Otherwise the version
        // with the highest ordinal wins, whatever order the set iterates in.
        RcsConfigEncryptionVersion result = RcsConfigEncryptionVersion.NONE;
        for (RcsConfigEncryptionVersion version : allowed) {
            if (version.ordinal() > result.ordinal()) {
                result = version;
            }
        }
        return result;
    }

    /**
     * @return the version's ordinal, then for V1 the IV's 16 bytes, then the data
     */
    private byte[] encrypt(RcsConfigEncryptionVersion version, byte[] data) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits of the ordinal, and load reads that byte back as an
        // index.
        out.write(version.ordinal());
        // Only V1 encrypts. Every other version writes the serialized bytes unchanged after the
        // version byte.
        if (version == RcsConfigEncryptionVersion.V1) {
            // A new random 16-byte IV on each save, one AES block as CBC needs. It is stored in
            // clear because decryption reads it back.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(iv));
            out.write(iv, 0, iv.length);
            data = cipher.doFinal(data);
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private byte[] decrypt(RcsConfigEncryptionVersion version, byte[] stored) throws GeneralSecurityException {
        if (version == RcsConfigEncryptionVersion.V1) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV comes from bytes 1 to 16 and the ciphertext from byte 17 on, matching the
            // layout encrypt writes. A different key or altered bytes can make doFinal throw,
            // which load treats as no configuration.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new IvParameterSpec(stored, 1, 16));
            return cipher.doFinal(stored, 17, stored.length - 17);
        }
        // For any non-V1 version the data is everything after the version byte.
        byte[] data = new byte[stored.length - 1];
        System.arraycopy(stored, 1, data, 0, data.length);
        return data;
    }

    /**
     * @return the app's key for the store, made on first use
     */
    private byte[] getKey() {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(KEY_SECRET, null);
        if (key == null) {
            // 16 random bytes give an AES-128 key. Base64 without line wrapping round-trips
            // exactly through the string preference.
            byte[] secret = new byte[16];
            new SecureRandom().nextBytes(secret);
            key = Base64.encodeToString(secret, Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before save writes data encrypted
            // under it.
            prefs.edit().putString(KEY_SECRET, key).commit();
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }

    private static byte[] readFully(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream. The buffer is never zero-length, so the loop stops
            // only there.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
