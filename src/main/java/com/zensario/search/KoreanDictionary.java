/*
 * Loads a word-list resource into sets keyed by header lines, then answers whether a word is
 * listed under a given key. Tokenizer uses it to keep words whose ending must not be stripped.
 */
package com.zensario.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.zensario.util.AppUtils;

final class KoreanDictionary {

    private static final KoreanDictionary instance = new KoreanDictionary ();

    static KoreanDictionary getInstance () {
        return KoreanDictionary.instance;
    }

    //__________________________________________________________________________

    private final Map< String, Set< String > > dictionary = new HashMap< > ();

    final boolean containsWord (String particle, String word) {

        // Loading happens on the first call that finds the map empty, while holding the lock on
        // the shared instance.
        synchronized (KoreanDictionary.instance) {

            if (this.dictionary.isEmpty ()) {

                final BufferedReader in =
                    AppUtils.textHelper.openResourceReader (
                        this.getClass (), "korean.txt", "UTF-8"
                    );

                try {

                    Set< String > words = null;

                    // A line like <key> starts a new set stored under key, with its first and last
                    // characters cut. Later non-blank lines join that set, and lines before any
                    // header are ignored.
                    for (String word1 = in.readLine (); word1 != null; word1 = in.readLine ())

                        if (StringUtils.isNotBlank (word1))

                            if (word1.startsWith ("<"))
                                this.dictionary.put (
                                    word1.substring (1, word1.length () - 1)
                                ,   words = new HashSet< > ()
                                );

                            else if (words != null)
                                words.add (word1);
                }

                catch (IOException e) {
                    // Read errors surface as an unchecked exception; the reader is closed either
                    // way.
                    throw new RuntimeException (e);
                }

                finally {
                    AppUtils.textHelper.closeQuietly (in);
                }
            }
        }

        return this.dictionary.get (particle).contains (word);
    }
}
