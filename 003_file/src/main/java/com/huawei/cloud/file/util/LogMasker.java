/*
 * Masks sensitive strings before they are logged. In debug sessions the input is returned
 * unchanged. Otherwise maskSensitive either stars out the leading 30 percent of the string or, in
 * cross mode, stars every second character while leaving digits and punctuation, then stars every
 * second digit inside runs of four or more digits.
 */
package com.huawei.cloud.file.util;

import com.huawei.cloud.file.AuthSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogMasker {
    /**
     * MASK_PERCENTAGE
     * 要mask的数据占比
     */
    private static final int MASK_PERCENTAGE = 30;
    
    /**
     * NUMERIC_CHARS
     */
    private static final String NUMERIC_CHARS = "0123456789";
        
    /**
     * HALF_MASK_SKIP_CHARS
     */
    private static final String HALF_MASK_SKIP_CHARS = "{:=@}/#?%\"(),/\\<>| &";
    
    /**
     * HALF_MASK_NUMERIC_REGEX
     */
    private static final String HALF_MASK_NUMERIC_REGEX = "[0-9]{4,}";

    /**
     * 将给定的字符重复n遍
     * @param c: 要替换的字符
     * @param count: 重复次数
     * @return 替换后的字符串
     */
    private static String repeatChar(char c, int count) {
        // The capacity is preset to count, and a count of 0 gives an empty string.
        StringBuffer ret = new StringBuffer(count);
        for (int i = 0; i < count; ++i) {
            ret.append(c);
        }
        return ret.toString();
    }

    /**
     * 取出前PERCENTAGE的内容替换成*号
     */
    private static String maskLeading(String originStr) {
        String maskedStr;
        if (originStr == null || originStr.trim().equals("")) {
            maskedStr = originStr;
        } else {
            // The length rounds up, so any nonblank string loses at least one character: length 10
            // gives 3, turning "abcdefghij" into "***defghij", and length 1 gives "*".
            int replacedStrLen = (int) Math.ceil(originStr.length() * LogMasker.MASK_PERCENTAGE / 100.00);
            maskedStr = repeatChar('*', replacedStrLen) + originStr.substring(replacedStrLen);
        }
        return maskedStr;
    }
    
    /**
	 * maskSensitive
	 * 
	 * 调试模式下原样返回；否则按前部掩盖或交叉掩盖的方式处理。
	 * 
	 * @param originStr 原始字符串
	 * @param isEnglish 为true时使用交叉掩盖，否则掩盖前部
	 * 
	 * @return String
	 */
    public static String maskSensitive(String originStr, boolean isEnglish) {
        
        String maskedStr = originStr;
        
        if (AuthSession.isDebug) {
            return maskedStr;
        }
        
        // Non-cross mode delegates to maskLeading, which handles null and blank input itself.
        if (!isEnglish)
        {
            return maskLeading(maskedStr);
        }
        else
        {
            // Null or blank input is returned unchanged; otherwise it would fail at toCharArray.
            if (maskedStr == null || maskedStr.trim().equals("")) {
                maskedStr = originStr;
            } else {
                char[] originChars = originStr.toCharArray();
                // Only even indexes are touched, and digits and listed punctuation at those
                // indexes are kept, so "abc@def" becomes "*b*@*e*".
                for (int i = 0; i < originChars.length; i = i + 2) {
                    if (NUMERIC_CHARS.contains(String.valueOf(originChars[i]))) {
                        continue;
                    } else if (HALF_MASK_SKIP_CHARS.contains(String.valueOf(originChars[i]))) {
                        continue;
                    } else {
                        originChars[i] = '*';
                    }
                }
                maskedStr = String.valueOf(originChars);
                
                // 处理4位以上的数字符处理逻辑：偶数位保留，奇数位置*
                Pattern p = Pattern.compile(HALF_MASK_NUMERIC_REGEX);
                // This second pass sees the first pass's output, where digits were never starred,
                // so full digit runs remain: "id12345" becomes "*d12345" and then "*d*2*4*". Runs
                // of three or fewer digits, as in "ab12", stay visible.
                Matcher m = p.matcher(maskedStr);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    String matchedStr = m.group();
                    if (matchedStr == null) {
                        break;
                    } else {
                        char[] matchedChar = matchedStr.toCharArray();
                        // Indexes count from the start of the match, not from the start of the
                        // whole string.
                        for (int i = 0; i < matchedChar.length; i = i + 2) {
                            if (HALF_MASK_SKIP_CHARS.contains(String.valueOf(matchedChar[i]))) {
                                continue;
                            } else {
                                matchedChar[i] = '*';
                            }
                        }
                        // The replacement holds only digits and '*', so it is used literally. Only
                        // the run at the current match position is replaced.
                        m.appendReplacement(sb, String.valueOf(matchedChar));
                    }
                }
                // Copies the text after the last match, so the output keeps its full length.
                m.appendTail(sb);
                maskedStr = sb.toString();
            }
        }
        
        return maskedStr;
    }
}
