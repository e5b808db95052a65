/*
 * Holds a fixed, ordered table of HTML character entities and turns it into JSON. When the class
 * is first initialised, the static block fills the private ENTITIES list through register.
 * toJsonArray then emits one object per entry, with name, character, code and htmlCode keys, in
 * registration order. Entries are immutable and no method removes or changes them, so the table
 * cannot change after class initialisation.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class HtmlEntity
{
    /**
     * Human-readable description such as "euro sign". register passes its description argument
     * here, not the entity name.
     */
    private final String name;
    /**
     * Text shown for the entry, which for most entries is the literal symbol, such as "€".
     */
    private final String character;
    /**
     * Numeric code exactly as given to register, for example 8364 for the euro sign; serialised as
     * an int.
     */
    private final int code;
    /**
     * Bare entity name without ampersand or semicolon, taken from register's entityCode argument,
     * for example "euro".
     */
    private final String htmlCode;
    
    /**
     * Private, so entries can only be created through register. Its parameter order differs from
     * register's, so the two must be kept aligned by register's call.
     */
    private HtmlEntity(String name, String character, int code, String htmlCode)
    {
        this.name = name;
        this.character = character;
        this.code = code;
        this.htmlCode = htmlCode;        
    }
    
    /**
     * Backing list kept in registration order. It must stay declared above the static block:
     * static initialisers run top to bottom, so a declaration placed below would leave it null
     * when register is first called.
     */
    private final static List<HtmlEntity> ENTITIES = new ArrayList<>();

    /**
     * Maps its arguments onto the constructor: register(8364, "euro", "euro sign", "€") builds
     * name "euro sign", character "€", code 8364 and htmlCode "euro". Duplicates are not checked,
     * so registering the same code twice yields two JSON entries.
     */
    private static void register(int code, String entityCode, String description, String character)
    {
        HtmlEntity entity = new HtmlEntity(description, character, code, entityCode);
        ENTITIES.add(entity);
    }
    
    /**
     * Builds a new JsonArray on each call, so the returned array is not the internal list. Order
     * follows the register calls, not the codes; the euro entry becomes {name: "euro sign",
     * character: "€", code: 8364, htmlCode: "euro"}.
     */
    public final static JsonArray toJsonArray()
    {
        JsonArray array = new JsonArray();
        // The lambda fills each object that addObject appends, reading the four private fields
        // directly.
        ENTITIES.forEach(entity -> array.addObject(json -> {
            json.putString("name", entity.name);
            json.putString("character", entity.character);
            json.putInt("code", entity.code);
            json.putString("htmlCode", entity.htmlCode);
        }));
        return array;
    }

    /**
     * Runs once at class initialisation, and its line order is the output order: moving a register
     * call moves that entry in the JSON.
     */
    static
    {
        // Start of HTML entities
        register(160, "nbsp", "no-break space", "&nbsp;");
        // Punctuation and currency signs lead the table, so they are the first objects clients
        // receive.
        register(38, "amp", "ampersand", "&");
        register(34, "quot", "quotation mark", "\"");
        register(162, "cent", "cent sign", "¢");
        register(8364, "euro", "euro sign", "€");
        register(163, "pound", "pound sign", "£");
        register(65510, "65510", "won sign", "￦");
        register(165, "yen", "yen sign", "¥");
        register(169, "copy", "copyright sign", "©");
        register(174, "reg", "registered sign", "®");
        register(8482, "trade", "trade mark sign", "™");
        register(8240, "permil", "per mille sign", "‰");
        register(181, "micro", "micro sign", "µ");
        register(183, "middot", "middle dot", "·");
        register(8226, "bull", "bullet", "•");
        register(8230, "hellip", "three dot leader", "…");
        register(8242, "prime", "minutes / feet", "′");
        register(8243, "Prime", "seconds / inches", "″");
        register(167, "sect", "section sign", "§");
        register(182, "para", "paragraph sign", "¶");
        register(223, "szlig", "sharp s / ess-zed", "ß");
        register(8249, "lsaquo", "single left-pointing angle quotation mark", "‹");
        register(8250, "rsaquo", "single right-pointing angle quotation mark", "›");
        register(171, "laquo", "left pointing guillemet", "«");
        register(187, "raquo", "right pointing guillemet", "»");
        register(8216, "lsquo", "left single quotation mark", "‘");
        register(8217, "rsquo", "right single quotation mark", "’");
        register(8220, "ldquo", "left double quotation mark", "“");
        register(8221, "rdquo", "right double quotation mark", "”");
        register(8218, "sbquo", "single low-9 quotation mark", "‚");
        register(8222, "bdquo", "double low-9 quotation mark", "„");
        // Less-than and greater-than sit with the comparison signs rather than beside the
        // ampersand; only their position in the output depends on this.
        register(60, "lt", "less-than sign", "<");
        register(62, "gt", "greater-than sign", ">");
        register(8804, "le", "less-than or equal to", "≤");
        register(8805, "ge", "greater-than or equal to", "≥");
        register(8211, "ndash", "en dash", "–");
        register(8212, "mdash", "em dash", "—");
        register(175, "macr", "macron", "¯");
        register(8254, "oline", "overline", "‾");
        register(164, "curren", "currency sign", "¤");
        register(166, "brvbar", "broken bar", "¦");
        register(168, "uml", "diaeresis", "¨");
        register(161, "iexcl", "inverted exclamation mark", "¡");
        register(191, "iquest", "turned question mark", "¿");
        // Spacing accents and the degree sign precede the arithmetic block that follows.
        register(710, "circ", "circumflex accent", "ˆ");
        register(732, "tilde", "small tilde", "˜");
        register(176, "deg", "degree sign", "°");
        register(8722, "minus", "minus sign", "−");
        register(177, "plusmn", "plus-minus sign", "±");
        register(247, "divide", "division sign", "÷");
        register(8260, "frasl", "fraction slash", "⁄");
        register(215, "times", "multiplication sign", "×");
        register(185, "sup1", "superscript one", "¹");
        register(178, "sup2", "superscript two", "²");
        register(179, "sup3", "superscript three", "³");
        register(188, "frac14", "fraction one quarter", "¼");
        register(189, "frac12", "fraction one half", "½");
        register(190, "frac34", "fraction three quarters", "¾");
        // Mathematical operators, from florin and integral through partial differential, are
        // grouped here.
        register(402, "fnof", "function / florin", "ƒ");
        register(8747, "int", "integral", "∫");
        register(8721, "sum", "n-ary sumation", "∑");
        register(8734, "infin", "infinity", "∞");
        register(8730, "radic", "square root", "√");
        register(8776, "asymp", "almost equal to", "≈");
        register(8800, "ne", "not equal to", "≠");
        register(8801, "equiv", "identical to", "≡");
        register(8719, "prod", "n-ary product", "∏");
        register(172, "not", "not sign", "¬");
        register(8745, "cap", "intersection", "∩");
        register(8706, "part", "partial differential", "∂");
        register(180, "acute", "acute accent", "´");
        register(184, "cedil", "cedilla", "¸");
        register(170, "ordf", "feminine ordinal indicator", "ª");
        register(186, "ordm", "masculine ordinal indicator", "º");
        // Dagger and double dagger close the symbol section before the accented letters begin.
        register(8224, "dagger", "dagger", "†");
        register(8225, "Dagger", "double dagger", "‡");
        // Latin capitals with diacritics mostly follow code order. Ligature and caron letters such
        // as 338 and 352, and 376 for Y-diaeresis, are placed beside their base letters.
        register(192, "Agrave", "A - grave", "À");
        register(193, "Aacute", "A - acute", "Á");
        register(194, "Acirc", "A - circumflex", "Â");
        register(195, "Atilde", "A - tilde", "Ã");
        register(196, "Auml", "A - diaeresis", "Ä");
        register(197, "Aring", "A - ring above", "Å");
        register(198, "AElig", "ligature AE", "Æ");
        register(199, "Ccedil", "C - cedilla", "Ç");
        register(200, "Egrave", "E - grave", "È");
        register(201, "Eacute", "E - acute", "É");
        register(202, "Ecirc", "E - circumflex", "Ê");
        register(203, "Euml", "E - diaeresis", "Ë");
        register(204, "Igrave", "I - grave", "Ì");
        register(205, "Iacute", "I - acute", "Í");
        register(206, "Icirc", "I - circumflex", "Î");
        register(207, "Iuml", "I - diaeresis", "Ï");
        register(208, "ETH", "ETH", "Ð");
        register(209, "Ntilde", "N - tilde", "Ñ");
        register(210, "Ograve", "O - grave", "Ò");
        register(211, "Oacute", "O - acute", "Ó");
        register(212, "Ocirc", "O - circumflex", "Ô");
        register(213, "Otilde", "O - tilde", "Õ");
        register(214, "Ouml", "O - diaeresis", "Ö");
        register(216, "Oslash", "O - slash", "Ø");
        register(338, "OElig", "ligature OE", "Œ");
        register(352, "Scaron", "S - caron", "Š");
        register(217, "Ugrave", "U - grave", "Ù");
        register(218, "Uacute", "U - acute", "Ú");
        register(219, "Ucirc", "U - circumflex", "Û");
        register(220, "Uuml", "U - diaeresis", "Ü");
        register(221, "Yacute", "Y - acute", "Ý");
        register(376, "Yuml", "Y - diaeresis", "Ÿ");
        register(222, "THORN", "THORN", "Þ");
        // Lower-case letters follow the same layout. Where both forms are in the range up to 255,
        // each code is 32 above its capital; for example À is 192 and à is 224.
        register(224, "agrave", "a - grave", "à");
        register(225, "aacute", "a - acute", "á");
        register(226, "acirc", "a - circumflex", "â");
        register(227, "atilde", "a - tilde", "ã");
        register(228, "auml", "a - diaeresis", "ä");
        register(229, "aring", "a - ring above", "å");
        register(230, "aelig", "ligature ae", "æ");
        register(231, "ccedil", "c - cedilla", "ç");
        register(232, "egrave", "e - grave", "è");
        register(233, "eacute", "e - acute", "é");
        register(234, "ecirc", "e - circumflex", "ê");
        register(235, "euml", "e - diaeresis", "ë");
        register(236, "igrave", "i - grave", "ì");
        register(237, "iacute", "i - acute", "í");
        register(238, "icirc", "i - circumflex", "î");
        register(239, "iuml", "i - diaeresis", "ï");
        register(240, "eth", "eth", "ð");
        register(241, "ntilde", "n - tilde", "ñ");
        register(242, "ograve", "o - grave", "ò");
        register(243, "oacute", "o - acute", "ó");
        register(244, "ocirc", "o - circumflex", "ô");
        register(245, "otilde", "o - tilde", "õ");
        register(246, "ouml", "o - diaeresis", "ö");
        register(248, "oslash", "o slash", "ø");
        register(339, "oelig", "ligature oe", "œ");
        register(353, "scaron", "s - caron", "š");
        register(249, "ugrave", "u - grave", "ù");
        register(250, "uacute", "u - acute", "ú");
        register(251, "ucirc", "u - circumflex", "û");
        register(252, "uuml", "u - diaeresis", "ü");
        register(253, "yacute", "y - acute", "ý");
        register(254, "thorn", "thorn", "þ");
        register(255, "yuml", "y - diaeresis", "ÿ");
        // Greek capitals in code order. Code 930 has no entry, so Rho 929 is followed by Sigma
        // 931.
        register(913, "Alpha", "Alpha", "Α");
        register(914, "Beta", "Beta", "Β");
        register(915, "Gamma", "Gamma", "Γ");
        register(916, "Delta", "Delta", "Δ");
        register(917, "Epsilon", "Epsilon", "Ε");
        register(918, "Zeta", "Zeta", "Ζ");
        register(919, "Eta", "Eta", "Η");
        register(920, "Theta", "Theta", "Θ");
        register(921, "Iota", "Iota", "Ι");
        register(922, "Kappa", "Kappa", "Κ");
        register(923, "Lambda", "Lambda", "Λ");
        register(924, "Mu", "Mu", "Μ");
        register(925, "Nu", "Nu", "Ν");
        register(926, "Xi", "Xi", "Ξ");
        register(927, "Omicron", "Omicron", "Ο");
        register(928, "Pi", "Pi", "Π");
        register(929, "Rho", "Rho", "Ρ");
        register(931, "Sigma", "Sigma", "Σ");
        register(932, "Tau", "Tau", "Τ");
        register(933, "Upsilon", "Upsilon", "Υ");
        register(934, "Phi", "Phi", "Φ");
        register(935, "Chi", "Chi", "Χ");
        register(936, "Psi", "Psi", "Ψ");
        register(937, "Omega", "Omega", "Ω");
        // Lower-case Greek letters sit 32 above their capitals, for example Alpha 913 and alpha
        // 945. Final sigma 962 takes the slot that has no capital.
        register(945, "alpha", "alpha", "α");
        register(946, "beta", "beta", "β");
        register(947, "gamma", "gamma", "γ");
        register(948, "delta", "delta", "δ");
        register(949, "epsilon", "epsilon", "ε");
        register(950, "zeta", "zeta", "ζ");
        register(951, "eta", "eta", "η");
        register(952, "theta", "theta", "θ");
        register(953, "iota", "iota", "ι");
        register(954, "kappa", "kappa", "κ");
        register(955, "lambda", "lambda", "λ");
        register(956, "mu", "mu", "μ");
        register(957, "nu", "nu", "ν");
        register(958, "xi", "xi", "ξ");
        register(959, "omicron", "omicron", "ο");
        register(960, "pi", "pi", "π");
        register(961, "rho", "rho", "ρ");
        register(962, "sigmaf", "final sigma", "ς");
        register(963, "sigma", "sigma", "σ");
        register(964, "tau", "tau", "τ");
        register(965, "upsilon", "upsilon", "υ");
        register(966, "phi", "phi", "φ");
        register(967, "chi", "chi", "χ");
        register(968, "psi", "psi", "ψ");
        register(969, "omega", "omega", "ω");
        // Arrows from 8592 to 8596 are followed by the lozenge and three card suits, which end the
        // table.
        register(8592, "larr", "leftwards arrow", "←");
        register(8593, "uarr", "upwards arrow", "↑");
        register(8594, "rarr", "rightwards arrow", "→");
        register(8595, "darr", "downwards arrow", "↓");
        register(8596, "harr", "left right arrow", "↔");
        register(9674, "loz", "lozenge", "◊");
        register(9827, "clubs", "black club suit", "♣");
        register(9829, "hearts", "black heart suit", "♥");
        register(9830, "diams", "black diamond suit", "♦");
    }
}
