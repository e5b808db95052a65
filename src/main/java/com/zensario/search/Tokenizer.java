/*
 * Splits text into tokens at every change of character class as reported by UnicodeType, and drops
 * symbol and unknown runs. Listed endings are trimmed from Hangul runs before each run is wrapped
 * in a lower-cased Token. stripParticle consults KoreanDictionary, which loads its data on the
 * first lookup.
 */
package com.zensario.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tokenizer {

    public final List< Token > tokenize (String text) {

        if (text == null)
            return Collections.emptyList ();

        final int iLength = text.length ();

        if (iLength == 0)
            return Collections.emptyList ();

        final List< Token > tokens = new ArrayList< > ();

        UnicodeType type = UnicodeType.UNKNOWN;
        UnicodeType ntype = null;

        final StringBuilder buffer = new StringBuilder ();

        char ch = 0;

        for (int j = 0; j < iLength; j ++) {

            // A run ends when the class changes: abc123 gives abc and 123, and in Hello, world the
            // comma and space form a dropped run.
            if ((ntype = UnicodeType.find ((ch = text.charAt (j)))) != type) {

                if (buffer.length () > 0 && type.isIndexable ())
                    tokens.add (
                        new Token (
                            Tokenizer.stripParticle (buffer.toString (), type)
                        )
                    );

                // The new run starts with this character even if its class is not indexable; such
                // runs are never extended or emitted.
                buffer.setLength (0);
                buffer.append (ch);
                type = ntype;
            }

            else
                if (type.isIndexable ())
                    buffer.append (ch)
                ;
        }

        if (buffer.length () > 0 && type.isIndexable ())
            tokens.add (
                new Token (
                    Tokenizer.stripParticle (buffer.toString (), type)
                )
            );

        return tokens;
    }

    //__________________________________________________________________________

    private static String stripParticle (String word, UnicodeType type) {

        int length = word.length ();

        if (length ==1)
            return word;

        else if (type != UnicodeType.HANGUL)
            return word;

        String particle;

        final String[] compounds = { "\uB294", "\uB41C", "\uC5D0\uC11C" };

        // Compound endings are stripped without a dictionary check; the first match in array order
        // wins.
        for (int j = 0, jLength = compounds.length; j < jLength; j ++)
            if (word.endsWith ((particle = compounds [j])))
                return word.substring (0, length - particle.length ());

        final String[] particles = { "\uAC00", "\uC774", "\uC740", "\uC744", "\uB97C", "\uC640",
            "\uACFC", "\uC5D0", "\uC758", "\uC73C\uB85C", "\uB3C4", "\uB418", "\uD560" };

        // Other endings are stripped unless the dictionary lists the whole word under that ending,
        // in which case later endings are still tried.
        for (int j = 0, jLength = particles.length; j < jLength; j ++)
            if (word.endsWith ((particle = particles [j])))
                if (!KoreanDictionary.getInstance ().containsWord (particle, word))
                    return word.substring (0, length - particle.length ());

        return word;
    }
}
