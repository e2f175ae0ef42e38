package com.bririzo.merp.ui.scan;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Parser of GS1 element strings: a sequence of application identifiers, each followed by its
 * data. Accepts the raw form (variable data ended by the group separator, ASCII 29), the form with
 * a symbology identifier prefix ({@code ]C1}, {@code ]d2}, {@code ]Q3}, {@code ]e0}) and the human
 * readable form with the identifiers in brackets, e.g. {@code (01)04012345678901(10)LOT1}.
 */
public final class ElementStrings {

    /** The group separator that ends variable-length data. */
    public static final char GROUP_SEPARATOR = (char) 29;

    private static final List<String> SYMBOLOGY_PREFIXES = Arrays.asList("]C1", "]d2", "]Q3", "]e0", "]J1");

    /** Identifiers tried longest code first, so that "310" wins over a shorter prefix. */
    private static final List<ApplicationIdentifier> IDENTIFIERS;

    static {
        ApplicationIdentifier[] values = ApplicationIdentifier.values();
        Arrays.sort(values, new Comparator<ApplicationIdentifier>() {
            @Override
            public int compare(ApplicationIdentifier a, ApplicationIdentifier b) {
                return b.getCode().length() - a.getCode().length();
            }
        });
        IDENTIFIERS = Collections.unmodifiableList(Arrays.asList(values));
    }

    private ElementStrings() {
    }

    /**
     * Parses a scanned code. Never throws: a code that is not a complete GS1 element string gives
     * a result with {@link ParseResult#isValid()} false.
     */
    public static ParseResult parse(String code) {
        ParseResult result = new ParseResult();
        if (code == null) {
            return result;
        }
        String text = code.trim();
        for (String prefix : SYMBOLOGY_PREFIXES) {
            if (text.startsWith(prefix)) {
                text = text.substring(prefix.length());
                break;
            }
        }
        if (text.isEmpty()) {
            return result;
        }
        boolean parsed = text.startsWith("(") ? parseBracketed(text, result) : parseRaw(text, result);
        result.mValid = parsed && !result.elementsByEnum.isEmpty();
        return result;
    }

    private static boolean parseRaw(String text, ParseResult result) {
        int pos = 0;
        while (pos < text.length()) {
            if (text.charAt(pos) == GROUP_SEPARATOR) {
                pos++;
                continue;
            }
            ApplicationIdentifier ai = findIdentifier(text, pos);
            if (ai == null) {
                return false;
            }
            pos += ai.getCode().length();
            int decimals = 0;
            if (ai.hasDecimalPosition()) {
                if (pos >= text.length() || !Character.isDigit(text.charAt(pos))) {
                    return false;
                }
                decimals = text.charAt(pos) - '0';
                pos++;
            }
            String data;
            if (ai.isVariableLength()) {
                int end = text.indexOf(GROUP_SEPARATOR, pos);
                if (end < 0) {
                    end = text.length();
                }
                if (end - pos > ai.getLength() || end == pos) {
                    return false;
                }
                data = text.substring(pos, end);
                pos = end;
            } else {
                if (pos + ai.getLength() > text.length()) {
                    return false;
                }
                data = text.substring(pos, pos + ai.getLength());
                pos += ai.getLength();
            }
            if (!result.put(ai, data, decimals)) {
                return false;
            }
        }
        return true;
    }

    private static boolean parseBracketed(String text, ParseResult result) {
        int pos = 0;
        while (pos < text.length()) {
            if (text.charAt(pos) != '(') {
                return false;
            }
            int close = text.indexOf(')', pos);
            if (close < 0) {
                return false;
            }
            String aiText = text.substring(pos + 1, close);
            int next = text.indexOf('(', close);
            if (next < 0) {
                next = text.length();
            }
            String data = text.substring(close + 1, next);
            ApplicationIdentifier ai = findIdentifier(aiText, 0);
            if (ai == null) {
                return false;
            }
            int decimals = 0;
            String rest = aiText.substring(ai.getCode().length());
            if (ai.hasDecimalPosition()) {
                if (rest.length() != 1 || !Character.isDigit(rest.charAt(0))) {
                    return false;
                }
                decimals = rest.charAt(0) - '0';
            } else if (!rest.isEmpty()) {
                return false;
            }
            if (ai.isVariableLength() ? data.isEmpty() || data.length() > ai.getLength() : data.length() != ai.getLength()) {
                return false;
            }
            if (!result.put(ai, data, decimals)) {
                return false;
            }
            pos = next;
        }
        return true;
    }

    private static ApplicationIdentifier findIdentifier(String text, int pos) {
        for (ApplicationIdentifier ai : IDENTIFIERS) {
            if (text.startsWith(ai.getCode(), pos)) {
                return ai;
            }
        }
        return null;
    }

    /**
     * The elements found in a code, by identifier.
     */
    public static final class ParseResult {

        /** Element values by identifier: the data as text. */
        public final Map<ApplicationIdentifier, Object> elementsByEnum = new EnumMap<>(ApplicationIdentifier.class);
        private final Map<ApplicationIdentifier, Integer> mDecimals = new EnumMap<>(ApplicationIdentifier.class);
        private boolean mValid;

        private boolean put(ApplicationIdentifier ai, String data, int decimals) {
            if (elementsByEnum.containsKey(ai)) {
                return false;
            }
            if (!ai.isVariableLength()) {
                for (int i = 0; i < data.length(); i++) {
                    if (!Character.isDigit(data.charAt(i))) {
                        return false;
                    }
                }
            }
            elementsByEnum.put(ai, data);
            mDecimals.put(ai, decimals);
            return true;
        }

        /**
         * @return true when the whole code was read as GS1 elements
         */
        public boolean isValid() {
            return mValid;
        }

        public boolean contains(ApplicationIdentifier ai) {
            return elementsByEnum.containsKey(ai);
        }

        /**
         * @return the element's data as scanned, or null when the code lacks it
         */
        public String getString(ApplicationIdentifier ai) {
            Object value = elementsByEnum.get(ai);
            return value != null ? value.toString() : null;
        }

        /**
         * @return the element's data as a number, with the decimal position of measures applied;
         * null when the code lacks it or the data is not a number
         */
        public BigDecimal getDecimal(ApplicationIdentifier ai) {
            String value = getString(ai);
            if (value == null) {
                return null;
            }
            try {
                Integer decimals = mDecimals.get(ai);
                return new BigDecimal(value).movePointLeft(decimals != null ? decimals : 0);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
