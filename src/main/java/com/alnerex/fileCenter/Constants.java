package com.alnerex.fileCenter;

import java.util.regex.Pattern;

public class Constants {
    /**
     * Splits node paths at '/' and at '\' (the CIFS driver's separator).
     */
    public static final Pattern PATH_SEPARATOR = Pattern.compile("[/\\\\]");
}
