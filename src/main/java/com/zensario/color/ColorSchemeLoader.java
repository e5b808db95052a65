/*
 * Builds the scheme map for one color system from a JSON resource named after it; for example,
 * MATERIAL reads material.json beside this class. Each array entry with a name becomes a scheme.
 * Each shade given as an OKLCH triple is converted to a hex fallback and stored next to its OKLCH
 * text. The names the system lacks are then filled in as aliases of the nearest color it has. Any
 * exception is logged and the map built so far is returned, so it may be partial or empty.
 */
package com.zensario.color;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColorSchemeLoader {

    private static final Logger logger = Logger.getLogger(ColorSchemeLoader.class.getName());

    public static Map<ColorType, ColorScheme> load(ColorSystem name) {
        final Map<ColorType, ColorScheme> schemes = new HashMap<>();
        try (InputStream stream = ColorSchemeLoader.class.getResourceAsStream(name.toString().toLowerCase(Locale.ROOT) + ".json")) {
            final JsonParser parser = new JsonParser(stream);
            parser.parseArray().forEachObject(object -> {
                final String param = object.getString("name");
                if (param != null) {
                    // The name is upper-cased first, so "deep_purple" maps to DEEP_PURPLE; a name
                    // with no constant throws and ends the whole load.
                    final ColorScheme colorScheme = new ColorScheme(ColorType.valueOf(param.toUpperCase(Locale.ROOT)));
                    schemes.put(colorScheme.getType(), colorScheme);

                    final JsonObject properties = object.getObject("properties");
                    if (properties != null) {
                        properties.getKeys().forEach(key -> {
                            final float[] oklch = new float[3]; // L, C, h
                            final JsonArray array = properties.getArray(key);
                            // Shades that are not a three-element array are skipped.
                            if (array != null && array.size() == 3) {
                                final List<JsonValue> items = array.getItems();
                                oklch[0] = Float.parseFloat(items.get(0).toString());
                                oklch[1] = Float.parseFloat(items.get(1).toString());
                                oklch[2] = Float.parseFloat(items.get(2).toString());

                                // L (lightness), C (chroma) and h (hue)
                                final float l = oklch[0];
                                final float c = oklch[1];
                                final float h = oklch[2]; // hue in degrees

                                // Calculate the RGB values
                                final float aa = c * (float) Math.cos(Math.toRadians(h));
                                final float bb = c * (float) Math.sin(Math.toRadians(h));

                                // This is the standard OKLab to linear sRGB conversion: one matrix
                                // to cone responses, cubing, then a second matrix to linear red,
                                // green and blue.
                                float l_ = l + 0.3963377774f * aa + 0.2158037573f * bb;
                                float m_ = l - 0.1055613458f * aa - 0.0638541728f * bb;
                                float s_ = l - 0.0894841775f * aa - 1.2914855480f * bb;

                                l_ = l_ * l_ * l_;
                                m_ = m_ * m_ * m_;
                                s_ = s_ * s_ * s_;

                                float r = +4.0767416621f * l_ - 3.3077115913f * m_ + 0.2309699292f * s_;
                                float g = -1.2684380046f * l_ + 2.6097574011f * m_ - 0.3413193965f * s_;
                                float b = -0.0041960863f * l_ - 0.7034186147f * m_ + 1.7076147010f * s_;

                                r = linearToSrgbByte(r);
                                g = linearToSrgbByte(g);
                                b = linearToSrgbByte(b);

                                final String fallback = String.format("#%02X%02X%02X", (int) Math.floor(r), (int) Math.floor(g), (int) Math.floor(b));
                                // Locale.ROOT keeps a dot as the decimal separator, and %f writes
                                // six decimals, giving for example "oklch(0.500000 0.100000
                                // 250.000000)".
                                final String value = String.format(Locale.ROOT, "oklch(%f %f %f)", oklch[0], oklch[1], oklch[2]);

                                putEntry(colorScheme, key, fallback, value);
                                // For Material and Muted, shade 900 is also stored as 950, so
                                // getShade(950) finds an entry.
                                if (key.equals("900") && (name == ColorSystem.MATERIAL || name == ColorSystem.MUTED)) {
                                    putEntry(colorScheme, "950", fallback, value);
                                }
                            }
                        });
                    }
                }
            });

            // alias colors
            final Map<ColorType, ColorType> registry = new HashMap<>();
            registry.put(ColorType.VIOLET, ColorType.DEEP_PURPLE);
            registry.put(ColorType.SKY, ColorType.LIGHT_BLUE);
            registry.put(ColorType.FUCHSIA, ColorType.PINK);
            registry.put(ColorType.EMERALD, ColorType.LIGHT_GREEN);
            registry.put(ColorType.ROSE, ColorType.DEEP_ORANGE);
            registry.put(ColorType.STONE, ColorType.BROWN);
            registry.put(ColorType.SLATE, ColorType.BLUE_GREY);
            registry.put(ColorType.ZINC, ColorType.GREY);
            registry.put(ColorType.NEUTRAL, ColorType.GREY);
            registry.put(ColorType.GRAY, ColorType.GREY);

            // Material and Muted gain the Tailwind-only names as copies of their counterparts, for
            // example VIOLET from DEEP_PURPLE. Because the arrays are shared, a custom value set
            // on either scheme shows in both.
            if (name == ColorSystem.MATERIAL || name == ColorSystem.MUTED) {
                registry.forEach((k, v) -> {
                    final ColorScheme alias = new ColorScheme(k);
                    alias.putAllShades(schemes.get(v).getShades());
                    schemes.put(k, alias);
                });
            } else {
                // Tailwind gains the Material-only names the reverse way. GRAY, NEUTRAL and ZINC
                // all map to GREY, so GREY is written three times and the source that wins depends
                // on HashMap iteration order.
                registry.forEach((k, v) -> {
                    final ColorScheme alias = new ColorScheme(v);
                    alias.putAllShades(schemes.get(k).getShades());
                    schemes.put(v, alias);
                });
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return schemes;
    }

    /**
     * Slots 0 and 1 both start as the fallback, so a fresh shade counts as uncustomized until
     * setValue replaces slot 0.
     */
    private static void putEntry(final ColorScheme scheme, final String key, final String fallback, final String value) {
        final String[] entry = new String[3];
        entry[0] = fallback;
        entry[1] = fallback;
        entry[2] = value;
        scheme.putShade(key, entry);
    }

    /**
     * Applies the sRGB transfer curve (linear up to 0.0031308, 1/2.4 power above), then scales to
     * 0..255, rounds and clamps. For example, 1.0 gives 255 and negative values give 0.
     */
    private static int linearToSrgbByte(float c) {
        if (c <= 0.0031308f) {
            c = (12.92f * c) * 255;
        } else {
            c = (1.055f * (float) Math.pow(c, 1 / 2.4) - 0.055f) * 255;
        }
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
