/*
 * Guesses the character encoding of a byte stream or file by feeding it in 1024-byte chunks to a
 * chardet nsDetector. Each static detect overload builds a fresh instance, whose found and
 * encoding fields are written by the detector's Notify callback, so one instance serves one call.
 * Pure-ASCII input yields "ASCII"; otherwise the callback's charset, then the first probable
 * charset, then "gbk" is returned.
 */
package com.alnerex.fileCenter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * @desc 字体编码识别工具类
 */
public class CharsetDetector {


    public static final String DEFAULT_ENCODING = "gbk";
    /**
     * Set by the Notify callback; encoding starts as the default until the callback or a probable
     * charset replaces it.
     */
    private boolean found = false;
    private String encoding = DEFAULT_ENCODING;

    public static String detect(InputStream is) throws IOException {
        return detect(is, 6);
    }

    public static String detect(InputStream is, int language) throws
            IOException {
        return (new CharsetDetector()).detectEncoding(is, language);
    }

    public static String detect(File file) throws IOException {
        return detect(new FileInputStream(file), 6);
    }

    public static String detect(File file, int language) throws IOException {
        return detect(new FileInputStream(file), language);
    }

    private String detectEncoding(InputStream is, int language) throws
            IOException {
        nsDetector  det  = new nsDetector(language);
        det.Init(new nsICharsetDetectionObserver() {
            public void Notify(String charset) {
                found = true;
                encoding = charset;
            }
        });

        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] b     = new byte[1024];
        int  len;
        boolean done = false;
        boolean isAscii = true;

        try {
            while ((len = bis.read(b, 0, b.length)) != -1) {
                // Check if the stream is only ascii.
                if ( isAscii ) {
                    // Once any chunk holds a non-ASCII byte this stays false, so later chunks skip
                    // the check.
                    isAscii = det.isAscii(b, len);
                }

                // DoIt if non-ascii and don't call Done otherwise.
                if ( !isAscii && !done ) {
                    // After DoIt returns true, the remaining chunks are still read to the end but
                    // no longer fed to the detector.
                    done = det.DoIt(b, len, false);
                }
            }
            det.DataEnd();
        }
        catch (RuntimeException ex) {} finally {
            bis.close();
        }

        // An empty stream never clears isAscii, so it is also reported as ASCII, overriding any
        // callback result.
        if (isAscii) {
            encoding = "ASCII";
            found = true;
        }

        if(!found) {
            String[] prob = det.getProbableCharsets();
            if(prob.length>0) {
                // 若没有检测到，则按照第一个概率最高的编码返回
                encoding = prob[0];
            }else{
                // 若没有检测到，且无任何概率接近的编码，则按照默认编码返回
                return DEFAULT_ENCODING;
            }
        }

        return encoding;
    }
}
