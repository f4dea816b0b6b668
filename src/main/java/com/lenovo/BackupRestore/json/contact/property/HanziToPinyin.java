/*
 * Breaks a name into tokens. get walks the input once and sends each non-whitespace character to
 * toPinyin, which asks pinyin4j for a reading in the upper-case, toneless format the constructor
 * sets up. Characters with no reading build up in a run, and addRun flushes that run as one token
 * when a Chinese character or whitespace ends it, or at the end of the input. One lazily made
 * instance, from getInstance, holds the format.
 */
package com.lenovo.BackupRestore.json.contact.property;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a name into tokens: each Chinese character becomes a PINYIN token with its upper-case
 * pinyin as target; runs of other characters become one LATIN or UNKNOWN token. Whitespace only
 * separates tokens.
 */
public class HanziToPinyin {

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first
     * callers still get one instance.
     */
    private static HanziToPinyin sInstance;

    private final HanyuPinyinOutputFormat mFormat;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mFormat = new HanyuPinyinOutputFormat();
        mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as V, so 绿 comes out as "LV".
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // Stays true only while every character of the current run is below 128; one such
        // character, as in "Café", makes the whole run UNKNOWN.
        boolean latin = true;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Whitespace skips the pinyin lookup, since it only separates tokens.
            String pinyin = Character.isWhitespace(c) ? null : toPinyin(c);
            if (pinyin == null && !Character.isWhitespace(c)) {
                run.append(c);
                latin &= c < 128;
                continue;
            }
            // Reached for whitespace or a Chinese character: the run before it becomes a token,
            // and the flag resets for the next run.
            addRun(tokens, run, latin);
            latin = true;
            if (pinyin != null) {
                tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin));
            }
        }
        addRun(tokens, run, latin);
        return tokens;
    }

    private static void addRun(ArrayList<Token> tokens, StringBuilder run, boolean latin) {
        if (run.length() > 0) {
            String s = run.toString();
            // Non-Chinese runs keep their text unchanged as both source and target.
            tokens.add(new Token(latin ? Token.LATIN : Token.UNKNOWN, s, s));
            run.setLength(0);
        }
    }

    private String toPinyin(char c) {
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            // A character with several readings keeps only the first; characters pinyin4j does not
            // know give null and join the run.
            return (pinyins == null || pinyins.length == 0) ? null : pinyins[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Treating a format error as "no reading" lets the character fall into a LATIN or
            // UNKNOWN run.
            return null;
        }
    }
}
