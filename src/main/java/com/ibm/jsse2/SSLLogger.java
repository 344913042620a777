package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.Extension;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import sun.security.action.GetPropertyAction;

public final class SSLLogger
{
    private static boolean platformEncoding;
    public static boolean isOn;
    private static String debugSetting;
    private static ConsoleLogger activeLogger;
    private static final String[] strings;
    
    static {
        // Decodes the string table: length-prefixed segments, each character XORed with a key
        final String[] strings2 = new String[36];
        int n = 0;
        String s = "";
        int length = s.length();
        char c = '$';
        int key = 44;
        boolean secondPart = false;
        int n2 = -1;
        while (true) {
            if (length == 0) break;
            ++n2;
            final char[] charArray = s.substring(n2, n2 + c).toCharArray();
            int i = 0;
            do {
                final int mask;
                switch (i % 7) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                charArray[i] = (char)(charArray[i] ^ (key ^ mask));
                ++i;
            } while (i < charArray.length);
            strings2[n++] = new String(charArray).intern();
            n2 += c;
            if (n2 < length) {
                c = s.charAt(n2);
                continue;
            }
            if (secondPart) {
                break;
            }
            s = "";
            length = s.length();
            c = '\'';
            n2 = -1;
            key = 19;
            secondPart = true;
        }
        strings = strings2;
        final String property = SSLLogger.strings[7] == null ? null : GetPropertyAction.privilegedGetProperty(SSLLogger.strings[7]);
        if (property != null) {
            if (!property.isEmpty()) {
                SSLLogger.debugSetting = property.toLowerCase(Locale.ENGLISH);
                if (SSLLogger.debugSetting.equals(SSLLogger.strings[8])) {
                    printHelpAndExit();
                }
                SSLLogger.activeLogger = new ConsoleLogger(SSLLogger.strings[2], property);
            }
            else {
                SSLLogger.debugSetting = "";
                SSLLogger.activeLogger = new ConsoleLogger(SSLLogger.strings[2], property);
            }
            SSLLogger.isOn = true;
        }
        else {
            SSLLogger.debugSetting = null;
            SSLLogger.activeLogger = null;
            SSLLogger.isOn = false;
        }
        if (SSLLogger.strings[33] != null && System.getProperty(SSLLogger.strings[33]).contains(SSLLogger.strings[28])) {
            SSLLogger.platformEncoding = true;
        }
        else {
            SSLLogger.platformEncoding = false;
        }
    }
    
    private static void printHelpAndExit() {
        System.out.println();
        System.out.println(SSLLogger.strings[25]);
        System.out.println(SSLLogger.strings[6]);
        System.out.println();
        System.out.println(SSLLogger.strings[0]);
        System.out.println(SSLLogger.strings[9]);
        System.out.println(SSLLogger.strings[30]);
        System.out.println();
        System.out.println(SSLLogger.strings[16]);
        System.out.println(SSLLogger.strings[13]);
        System.out.println(SSLLogger.strings[10]);
        System.out.println(SSLLogger.strings[4]);
        System.out.println(SSLLogger.strings[11]);
        System.out.println(SSLLogger.strings[5]);
        System.out.println(SSLLogger.strings[27]);
        System.out.println(SSLLogger.strings[15]);
        System.out.println(SSLLogger.strings[35]);
        System.out.println(SSLLogger.strings[32]);
        System.out.println(SSLLogger.strings[26]);
        System.out.println(SSLLogger.strings[14]);
        System.out.println();
        System.out.println(SSLLogger.strings[21]);
        System.out.println(SSLLogger.strings[18]);
        System.out.println(SSLLogger.strings[31]);
        System.out.println();
        System.out.println(SSLLogger.strings[1]);
        System.out.println(SSLLogger.strings[24]);
        System.out.println(SSLLogger.strings[34]);
        System.out.println();
        System.exit(0);
    }
    
    public static boolean isOn(final String checkPoints) {
        if (SSLLogger.debugSetting == null) {
            return false;
        }
        if (SSLLogger.debugSetting.isEmpty()) {
            return true;
        }
        final String[] split = checkPoints.split("");
        for (final String part : split) {
            if (!matchesFilter(part.trim())) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean matchesFilter(final String checkPoint) {
        final String lowerCase = checkPoint.toLowerCase(Locale.ENGLISH);
        if (SSLLogger.debugSetting.contains(SSLLogger.strings[20]) || SSLLogger.debugSetting.contains(SSLLogger.strings[3])) {
            return true;
        }
        final int index = SSLLogger.debugSetting.indexOf(SSLLogger.strings[12]);
        return (index != -1 && SSLLogger.debugSetting.indexOf(SSLLogger.strings[29], index) != -1 && !lowerCase.equals(SSLLogger.strings[22]) && !lowerCase.equals(SSLLogger.strings[19]) && !lowerCase.equals(SSLLogger.strings[17])) || SSLLogger.debugSetting.contains(lowerCase);
    }
    
    public static void severe(final String message, final Object... params) {
        log(Level.SEVERE, message, params);
    }
    
    public static void warning(final String message, final Object... params) {
        log(Level.WARNING, message, params);
    }
    
    public static void info(final String message, final Object... params) {
        log(Level.INFO, message, params);
    }
    
    public static void fine(final String message, final Object... params) {
        log(Level.FINE, message, params);
    }
    
    public static void finer(final String message, final Object... params) {
        log(Level.FINER, message, params);
    }
    
    public static void finest(final String message, final Object... params) {
        log(Level.ALL, message, params);
    }
    
    private static void log(final Level level, final String message, final Object... params) {
        if (SSLLogger.activeLogger == null) {
            return;
        }
        if (!SSLLogger.activeLogger.isLoggable(level)) {
            return;
        }
        if (params == null || params.length == 0) {
            SSLLogger.activeLogger.log(level, message, new Object[] { null });
            return;
        }
        try {
            SSLLogger.activeLogger.log(level, message, LogFormatter.formatArgs(params));
        }
        catch (Exception ex) {}
    }
    
    static String formatParams(final Object... params) {
        try {
            return LogFormatter.formatArgs(params);
        }
        catch (Exception ex) {
            return SSLLogger.strings[23] + ex.getMessage();
        }
    }
    
    private static class ConsoleLogger
    {
        private final String name;
        private final boolean plainOutput;
        private static final String[] strings;
        
        static {
            // Decodes the string table: length-prefixed segments, each character XORed with a key
            final String[] strings2 = new String[3];
            int n = 0;
            final String s = "";
            final int length = s.length();
            char c = '\u0005';
            int n2 = -1;
            while (true) {
                if (length == 0) break;
                ++n2;
                final char[] charArray = s.substring(n2, n2 + c).toCharArray();
                int i = 0;
                do {
                    final int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 50;
                            break;
                        case 1:
                            mask = 27;
                            break;
                        case 2:
                            mask = 9;
                            break;
                        case 3:
                            mask = 11;
                            break;
                        case 4:
                            mask = 69;
                            break;
                        case 5:
                            mask = 4;
                            break;
                        default:
                            mask = 86;
                            break;
                    }
                    charArray[i] = (char)(charArray[i] ^ (33 ^ mask));
                    ++i;
                } while (i < charArray.length);
                strings2[n++] = new String(charArray).intern();
                n2 += c;
                if (n2 >= length) {
                    break;
                }
                c = s.charAt(n2);
            }
            strings = strings2;
        }
        
        ConsoleLogger(final String name, final String setting) {
            this.name = name;
            this.plainOutput = !setting.toLowerCase(Locale.ENGLISH).contains(ConsoleLogger.strings[1]);
        }
        
        public String getName() {
            return this.name;
        }
        
        public boolean isLoggable(final Level level) {
            return level != Level.OFF;
        }
        
        public void log(final Level level, final String message, final Throwable t) {
            if (!this.isLoggable(level)) {
                return;
            }
            try {
                final String record = LogFormatter.formatRecord(this, level, message, new Object[] { t });
                if (SSLLogger.platformEncoding) {
                    System.out.write(record.getBytes());
                    return;
                }
                System.out.write(record.getBytes(ConsoleLogger.strings[2]));
            }
            catch (Exception ex) {}
        }
        
        public void log(final Level level, final String message, final Object... params) {
            if (!this.isLoggable(level)) {
                return;
            }
            try {
                final String record = LogFormatter.formatRecord(this, level, message, params);
                if (SSLLogger.platformEncoding) {
                    System.out.write(record.getBytes());
                    return;
                }
                System.out.write(record.getBytes(ConsoleLogger.strings[0]));
            }
            catch (Exception ex) {}
        }
    }
    
    private static class LogFormatter
    {
        private static final ThreadLocal<SimpleDateFormat> dateFormat;
        private static final MessageFormat certFormat;
        private static final MessageFormat certDetailFormat;
        private static final MessageFormat plainFormat;
        private static final MessageFormat plainFormatWrapped;
        private static final MessageFormat argsFormat;
        private static final MessageFormat argsFormatWrapped;
        private static final MessageFormat exceptionFormat;
        private static final String[] strings;
        
        static {
            // Decodes the string table: length-prefixed segments, each character XORed with a key
            final String[] strings2 = new String[26];
            int n = 0;
            String s = "";
            int length = s.length();
            char c = '\n';
            int key = 38;
            boolean secondPart = false;
            int n2 = -1;
            while (true) {
                if (length == 0) break;
                ++n2;
                final char[] charArray = s.substring(n2, n2 + c).toCharArray();
                int i = 0;
                do {
                    final int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 108;
                            break;
                        case 1:
                            mask = 118;
                            break;
                        case 2:
                            mask = 22;
                            break;
                        case 3:
                            mask = 73;
                            break;
                        case 4:
                            mask = 96;
                            break;
                        case 5:
                            mask = 45;
                            break;
                        default:
                            mask = 44;
                            break;
                    }
                    charArray[i] = (char)(charArray[i] ^ (key ^ mask));
                    ++i;
                } while (i < charArray.length);
                strings2[n++] = new String(charArray).intern();
                n2 += c;
                if (n2 < length) {
                    c = s.charAt(n2);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                s = "";
                length = s.length();
                c = '\u0006';
                n2 = -1;
                key = 95;
                secondPart = true;
            }
            strings = strings2;
            dateFormat = new ThreadLocal<SimpleDateFormat>() {
                private static final String pattern;
                
                static {
                    final char[] charArray = "".toCharArray();
                    int n = 0;
                    if (charArray.length > 0)
                    do {
                        final int mask;
                        switch (n % 7) {
                            case 0:
                                mask = 76;
                                break;
                            case 1:
                                mask = 4;
                                break;
                            case 2:
                                mask = 35;
                                break;
                            case 3:
                                mask = 99;
                                break;
                            case 4:
                                mask = 117;
                                break;
                            case 5:
                                mask = 80;
                                break;
                            default:
                                mask = 9;
                                break;
                        }
                        charArray[n] = (char)(charArray[n] ^ (68 ^ mask));
                        ++n;
                    } while (n < charArray.length);
                    pattern = new String(charArray).intern();
                }
                
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(pattern, Locale.ENGLISH);
                }
            };
            certFormat = new MessageFormat(LogFormatter.strings[18], Locale.ENGLISH);
            certDetailFormat = new MessageFormat(LogFormatter.strings[10], Locale.ENGLISH);
            plainFormat = new MessageFormat(LogFormatter.strings[4], Locale.ENGLISH);
            plainFormatWrapped = new MessageFormat(LogFormatter.strings[3], Locale.ENGLISH);
            argsFormat = new MessageFormat(LogFormatter.strings[11], Locale.ENGLISH);
            argsFormatWrapped = new MessageFormat(LogFormatter.strings[8], Locale.ENGLISH);
            exceptionFormat = new MessageFormat(LogFormatter.strings[17], Locale.ENGLISH);
        }
        
        private static String formatRecord(final ConsoleLogger consoleLogger, final Level level, final String message, final Object... params) {
            if (params == null || params.length == 0 || params[0] == null) {
                final Object[] args = { consoleLogger.name, level.getName(), Utilities.toHexString(Thread.currentThread().getId()), Thread.currentThread().getName(), LogFormatter.dateFormat.get().format(new Date(System.currentTimeMillis())), callerLocation(), message };
                if (consoleLogger.plainOutput) {
                    return LogFormatter.plainFormatWrapped.format(args);
                }
                else {
                    return LogFormatter.plainFormat.format(args);
                }
            }
            final Object[] args = { consoleLogger.name, level.getName(), Utilities.toHexString(Thread.currentThread().getId()), Thread.currentThread().getName(), LogFormatter.dateFormat.get().format(new Date(System.currentTimeMillis())), callerLocation(), message, consoleLogger.plainOutput ? formatArgs(params) : Utilities.indent(formatArgs(params)) };
            if (consoleLogger.plainOutput) {
                return LogFormatter.argsFormatWrapped.format(args);
            }
            else {
                return LogFormatter.argsFormat.format(args);
            }
        }
        
        private static String callerLocation() {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String s = LogFormatter.strings[22];
            int i = 1;
            int n = 0;
            while (i != 0) {
                if (!stackTrace[n].getClassName().startsWith(LogFormatter.strings[12]) && !stackTrace[n].getClassName().startsWith(LogFormatter.strings[25])) {
                    s = stackTrace[n].getFileName() + "" + stackTrace[n].getLineNumber();
                    i = 0;
                    continue;
                }
                if (++n == stackTrace.length) {
                    break;
                }
            }
            return s;
        }
        
        private static String formatArgs(final Object... params) {
            final StringBuilder sb = new StringBuilder(512);
            boolean first = true;
            for (final Object o : params) {
                if (first) {
                    first = false;
                }
                else {
                    sb.append(LogFormatter.strings[5]);
                }
                if (o instanceof Throwable) {
                    sb.append(formatThrowable((Throwable)o));
                }
                else if (o instanceof Certificate) {
                    sb.append(formatCertificate((Certificate)o));
                }
                else if (o instanceof ByteArrayInputStream) {
                    sb.append(formatStream((ByteArrayInputStream)o));
                }
                else if (o instanceof ByteBuffer) {
                    sb.append(formatBuffer((ByteBuffer)o));
                }
                else if (o instanceof byte[]) {
                    sb.append(formatStream(new ByteArrayInputStream((byte[])o)));
                }
                else if (o instanceof Map.Entry) {
                    sb.append(formatEntry((Map.Entry<String, ?>)o));
                }
                else {
                    sb.append(formatObject(o));
                }
            }
            return sb.toString();
        }
        
        private static String formatThrowable(final Throwable t) {
            final StringBuilder sb = new StringBuilder(512);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (final PrintStream out = new PrintStream(byteArrayOutputStream)) {
                t.printStackTrace(out);
                if (SSLLogger.platformEncoding) {
                    sb.append(Utilities.indent(byteArrayOutputStream.toString()));
                }
                else {
                    sb.append(Utilities.indent(byteArrayOutputStream.toString(LogFormatter.strings[24])));
                }
            }
            catch (Exception e) {
                System.out.println(LogFormatter.strings[7] + e);
            }
            final Object[] array = { LogFormatter.strings[20], sb.toString() };
            return LogFormatter.exceptionFormat.format(array);
        }
        
        private static String formatCertificate(final Certificate certificate) {
            final StringBuilder sb = new StringBuilder(512);
            if (!(certificate instanceof X509Certificate)) {
                return Utilities.indent(certificate.toString());
            }
            try {
                final X509CertImpl impl = X509CertImpl.toImpl((X509Certificate)certificate);
                final CertificateExtensions certificateExtensions = (CertificateExtensions)((X509CertInfo)impl.get(LogFormatter.strings[21])).get(LogFormatter.strings[0]);
                if (certificateExtensions == null) {
                    final Object[] array = { impl.getVersion(), Utilities.toHexString(impl.getSerialNumber().toByteArray()), impl.getSigAlgName(), impl.getIssuerX500Principal().toString(), LogFormatter.dateFormat.get().format(impl.getNotBefore()), LogFormatter.dateFormat.get().format(impl.getNotAfter()), impl.getSubjectX500Principal().toString(), impl.getPublicKey().getAlgorithm() };
                    sb.append(Utilities.indent(LogFormatter.certFormat.format(array)));
                }
                else {
                    final StringBuilder sb2 = new StringBuilder(512);
                    boolean first = true;
                    for (final Extension extension : certificateExtensions.getAllExtensions()) {
                        if (first) {
                            first = false;
                        }
                        else {
                            sb2.append(LogFormatter.strings[19]);
                        }
                        sb2.append(new StringBuilder().append(LogFormatter.strings[2]).append(Utilities.indent(extension.toString())).append(LogFormatter.strings[14]).toString());
                    }
                    final Object[] array2 = { impl.getVersion(), Utilities.toHexString(impl.getSerialNumber().toByteArray()), impl.getSigAlgName(), impl.getIssuerX500Principal().toString(), LogFormatter.dateFormat.get().format(impl.getNotBefore()), LogFormatter.dateFormat.get().format(impl.getNotAfter()), impl.getSubjectX500Principal().toString(), impl.getPublicKey().getAlgorithm(), Utilities.indent(sb2.toString()) };
                    sb.append(Utilities.indent(LogFormatter.certDetailFormat.format(array2)));
                }
            }
            catch (Exception ex) {}
            final Object[] array3 = { LogFormatter.strings[15], sb.toString() };
            return Utilities.indent(LogFormatter.exceptionFormat.format(array3));
        }
        
        private static String formatStream(final ByteArrayInputStream byteArrayInputStream) {
            final StringBuilder sb = new StringBuilder(512);
            try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                hexDumpEncoder.encodeBuffer(byteArrayInputStream, byteArrayOutputStream);
                sb.append(Utilities.indent(byteArrayOutputStream.toString(LogFormatter.strings[24])));
            }
            catch (IOException ex) {}
            return sb.toString();
        }
        
        private static String formatBuffer(final ByteBuffer byteBuffer) {
            final StringBuilder sb = new StringBuilder(512);
            try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                hexDumpEncoder.encodeBuffer(byteBuffer.duplicate(), byteArrayOutputStream);
                sb.append(Utilities.indent(byteArrayOutputStream.toString(LogFormatter.strings[1])));
            }
            catch (IOException ex) {}
            return sb.toString();
        }
        
        private static String formatEntry(final Map.Entry<String, ?> entry) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            String str;
            if (value instanceof String) {
                str = new StringBuilder().append(key).append(LogFormatter.strings[16]).append(value).append("").toString();
            }
            else if (value instanceof String[]) {
                final StringBuilder sb = new StringBuilder(512);
                final String[] array = (String[])value;
                sb.append(new StringBuilder().append(key).append(LogFormatter.strings[9]).toString());
                for (final String str2 : array) {
                    sb.append(LogFormatter.strings[23] + str2 + "");
                    if (str2 != array[array.length - 1]) {
                        sb.append("");
                    }
                    sb.append("\n");
                }
                sb.append(LogFormatter.strings[13]);
                str = sb.toString();
            }
            else if (value instanceof byte[]) {
                str = new StringBuilder().append(key).append(LogFormatter.strings[6]).append(Utilities.toHexString((byte[])value)).append("").toString();
            }
            else if (value instanceof Byte) {
                str = new StringBuilder().append(key).append(LogFormatter.strings[6]).append(Utilities.toHexString((byte)value)).append("").toString();
            }
            else {
                str = new StringBuilder().append(key).append(LogFormatter.strings[6]).append(value.toString()).append("").toString();
            }
            return Utilities.indent(str);
        }
        
        private static String formatObject(final Object obj) {
            return obj.toString();
        }
    }
}
