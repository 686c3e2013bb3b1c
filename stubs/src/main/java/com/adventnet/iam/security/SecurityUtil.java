// Stand-in for the maker's security library (not served): matching a URI against comma-separated regular expressions.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class SecurityUtil {
    public static boolean isMatches(String patterns, String uri) {
        if (patterns == null || uri == null) {
            return false;
        }
        for (String pattern : patterns.split(",")) {
            if (!pattern.trim().isEmpty() && Pattern.matches(pattern.trim(), uri)) {
                return true;
            }
        }
        return false;
    }
}
