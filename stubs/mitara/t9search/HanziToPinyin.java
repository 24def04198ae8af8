// Stand-in for the maker's platform SDK class mitara.t9search.HanziToPinyin: splits a name into
// tokens for spelling and search. Each Han character becomes its own token with its pinyin
// (type 2, upper case, without tone, "v" for u-umlaut, converted by pinyin4j); a run of other
// characters becomes one token (type 1) and white space separates tokens. A Han character with
// no reading stays as itself (type 3). Empty tokens are never returned.
package mitara.t9search;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

public class HanziToPinyin {
    private static final int LATIN = 1;
    private static final int PINYIN = 2;
    private static final int UNKNOWN = 3;

    private static final HanziToPinyin sInstance = new HanziToPinyin();

    public static class Token {
        /** 1: text kept as it is, 2: a Han character converted to pinyin, 3: not converted. */
        public int type;
        /** The text of the name this token covers. */
        public String source;
        /** The pinyin for type 2, else the source. */
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    private HanziToPinyin() {
        mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static HanziToPinyin getInstance() {
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                flush(run, tokens);
            } else if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                flush(run, tokens);
                String source = new String(Character.toChars(cp));
                String pinyin = toPinyin(cp);
                if (pinyin != null) {
                    tokens.add(new Token(PINYIN, source, pinyin));
                } else {
                    tokens.add(new Token(UNKNOWN, source, source));
                }
            } else {
                run.appendCodePoint(cp);
            }
        }
        flush(run, tokens);
        return tokens;
    }

    private static void flush(StringBuilder run, ArrayList<Token> tokens) {
        if (run.length() > 0) {
            String text = run.toString();
            tokens.add(new Token(LATIN, text, text));
            run.setLength(0);
        }
    }

    /** The first reading of the character, or null when it has none (or lies outside the BMP). */
    private String toPinyin(int cp) {
        if (Character.isSupplementaryCodePoint(cp)) {
            return null;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray((char) cp, mFormat);
            return readings != null && readings.length > 0 ? readings[0] : null;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
