/*
 * Regex that matches either a forward slash or a backslash, so paths written in either style can
 * be split.
 */
package com.alnerex.fileCenter;

import java.util.regex.Pattern;

public class Constants {
    public static final Pattern PATH_SEPARATOR = Pattern.compile("[/\\\\]");
}
