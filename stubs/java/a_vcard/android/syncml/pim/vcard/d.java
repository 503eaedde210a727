/*
 * Stand-in for a_vcard.android.syncml.pim.vcard.d of the android-vcard library (the a_vcard port
 * of Android's vCard code), which no registry serves: the parser. a(text, charset, builder) reads
 * every vCard (2.1, 3.0 or 4.0) of the text into the builder (a_vcard.android.syncml.pim.c), one
 * node per vCard and one property per line, through the vCard reader of vinnie, which comes with
 * the served ez-vcard: folded lines are joined, quoted-printable values decoded (charset is the one
 * to use when a value names none) and the escapes \n, \, and \\ undone. The TYPE parameters of a
 * property are gathered in order, named (TYPE=WORK) or bare as vCard 2.1 writes them (TEL;WORK).
 * A text without any vCard is a VCardException.
 */
package a_vcard.android.syncml.pim.vcard;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import a_vcard.android.syncml.pim.a_2;

public class d {

    /**
     * Reads the vCards of the text into the builder.
     */
    public void a(String text, String charset, final a_vcard.android.syncml.pim.c builder)
            throws VCardException, IOException {
        final int before = builder.b.size();
        VObjectReader reader = new VObjectReader(new StringReader(text), SyntaxRules.vcard());
        if (charset != null) {
            reader.setDefaultQuotedPrintableCharset(Charset.forName(charset));
        }
        try {
            reader.parse(new VObjectDataAdapter() {
                private a_vcard.android.syncml.pim.d card;
                private int depth;

                @Override
                public void onComponentBegin(String name, Context context) {
                    depth++;
                    if (depth == 1 && "VCARD".equalsIgnoreCase(name)) {
                        card = new a_vcard.android.syncml.pim.d();
                        builder.b.add(card);
                    }
                }

                @Override
                public void onComponentEnd(String name, Context context) {
                    depth--;
                    if (depth == 0) {
                        card = null;
                    }
                }

                @Override
                public void onProperty(VObjectProperty property, Context context) {
                    if (card != null && depth == 1) {
                        card.b.add(toNode(property));
                    }
                }
            });
        } finally {
            reader.close();
        }
        if (builder.b.size() == before) {
            throw new VCardException("No vCard in the text");
        }
    }

    private static a_2 toNode(VObjectProperty property) {
        a_2 node = new a_2();
        node.a = property.getName().toUpperCase(Locale.US);
        node.b = unescape(property.getValue());
        addTypes(node, property.getParameters().get("TYPE"));
        // vCard 2.1 writes types without a parameter name, e.g. TEL;WORK;FAX
        addTypes(node, property.getParameters().get(null));
        return node;
    }

    private static void addTypes(a_2 node, List<String> values) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            for (String type : value.split(",")) {
                String trimmed = type.trim();
                if (!trimmed.isEmpty()) {
                    node.f.add(trimmed.toUpperCase(Locale.US));
                }
            }
        }
    }

    private static String unescape(String value) {
        if (value == null || value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n' || next == 'N') {
                    out.append('\n');
                    i++;
                    continue;
                } else if (next == ',' || next == '\\') {
                    out.append(next);
                    i++;
                    continue;
                }
            }
            out.append(ch);
        }
        return out.toString();
    }
}
