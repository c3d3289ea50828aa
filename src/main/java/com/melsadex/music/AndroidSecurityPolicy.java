/*
 * Checks URL strings against fixed rules before use. parseHttpUri is the shared first step: it
 * accepts only http or https URIs with a non-blank host, no user info and a usable port, and
 * returns null otherwise. isAllowedUpdateUrl then narrows this to https links under one update
 * path on one host. isTrustedGoogleServiceUrl narrows it to https links on Google domains and
 * relies on isGoogleCountryHost for country domains.
 */
package com.melsadex.music;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import unnamed.ListUtil;
import unnamed.Failure;
import unnamed.InsetsController;
import unnamed.ObjectUtil;
import unnamed.StringMatcher;

public final class AndroidSecurityPolicy {
    public static boolean isAllowedUpdateUrl(String str, boolean z) {
        // A null argument throws here. When the flag z is set, the path must also end in '.apk'.
        str.getClass();
        URI parseHttpUri = parseHttpUri(str);
        // Only https on the default port (-1) or 443 with no fragment continues, and parseHttpUri
        // has already rejected user info.
        if (parseHttpUri == null || !StringMatcher.equalsIgnoreCase(parseHttpUri.getScheme(), "https") || !InsetsController.setOf(new Integer[]{-1, 443}).contains(Integer.valueOf(parseHttpUri.getPort())) || parseHttpUri.getRawFragment() != null) {
            return false;
        }
        String host = parseHttpUri.getHost();
        host.getClass();
        Locale locale = Locale.ROOT;
        locale.getClass();
        String lowerCase = host.toLowerCase(locale);
        lowerCase.getClass();
        // After lowercasing, the host must equal the fixed update host exactly, and subdomains are
        // not accepted.
        if (!lowerCase.equals("app-updates.example")) {
            return false;
        }
        String rawPath = parseHttpUri.getRawPath();
        // The raw path must sit under '/updates/android/' and contain no '..' anywhere, so
        // '/updates/android/../x' fails.
        if (rawPath == null || !rawPath.startsWith("/updates/android/") || StringMatcher.contains(rawPath, "..", false)) {
            return false;
        }
        // Percent-encoded paths are rejected outright
        if (rawPath.indexOf(37, 0) >= 0) {
            return false;
        }
        if (z && !StringMatcher.endsWith(rawPath, ".apk", true)) {
            return false;
        }
        return true;
    }

    public static boolean isTrustedGoogleServiceUrl(String str) {
        URI parseHttpUri = parseHttpUri(str);
        if (parseHttpUri == null || !StringMatcher.equalsIgnoreCase(parseHttpUri.getScheme(), "https") || !InsetsController.setOf(new Integer[]{-1, 443}).contains(Integer.valueOf(parseHttpUri.getPort()))) {
            return false;
        }
        String host = parseHttpUri.getHost();
        host.getClass();
        Locale locale = Locale.ROOT;
        locale.getClass();
        String lowerCase = host.toLowerCase(locale);
        lowerCase.getClass();
        // Each host character must be a lowercase letter, a digit, '.' or '-'. Since '{' follows
        // 'z' and ':' follows '9', the comparisons bound the ranges 'a'..'z' and '0'..'9'.
        for (int i = 0; i < lowerCase.length(); i++) {
            char charAt = lowerCase.charAt(i);
            if (('a' > charAt || charAt >= '{') && (('0' > charAt || charAt >= ':') && charAt != '.' && charAt != '-')) {
                return false;
            }
        }
        if (lowerCase.equals("google.com") || StringMatcher.endsWith(lowerCase, ".google.com", false) || isGoogleCountryHost(lowerCase) || lowerCase.equals("youtube.com") || StringMatcher.endsWith(lowerCase, ".youtube.com", false) || lowerCase.equals("gstatic.com") || StringMatcher.endsWith(lowerCase, ".gstatic.com", false) || lowerCase.equals("googleapis.com") || StringMatcher.endsWith(lowerCase, ".googleapis.com", false)) {
            return true;
        }
        return false;
    }

    public static URI parseHttpUri(String str) {
        Object result;
        try {
            result = new URI(str);
        } catch (Throwable th) {
            result = new Failure(th);
        }
        URI uri = (URI) (result instanceof Failure ? null : result);
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String lowerCase = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (!InsetsController.setOf(new String[]{"https", "http"}).contains(lowerCase)) {
            return null;
        }
        String host = uri.getHost();
        if (host == null || StringMatcher.isBlank(host) || uri.getRawUserInfo() != null) {
            return null;
        }
        int port = uri.getPort();
        // getPort gives -1 when no port is written. The values -1 and 1 through 65535 pass, while
        // 0 is rejected.
        if (-1 <= port && port < 65536 && uri.getPort() != 0) {
            return uri;
        }
        return null;
    }

    // Matches country Google domains such as google.de, google.co.uk or google.com.au
    public static boolean isGoogleCountryHost(String str) {
        char[] cArr = {'.'};
        String valueOf = String.valueOf(cArr[0]);
        int H = StringMatcher.indexOf(str, valueOf, 0, false);
        List arrayList = H != -1 ? new ArrayList(10) : null;
        int i = 0;
        do {
            if (arrayList != null) {
                arrayList.add(str.subSequence(i, H).toString());
            }
            i = valueOf.length() + H;
            H = StringMatcher.indexOf(str, valueOf, i, false);
        } while (H != -1);
        if (arrayList != null) {
            arrayList.add(str.subSequence(i, str.length()).toString());
        } else {
            arrayList = ListUtil.listOf(str.toString());
        }
        // A single label such as 'google' cannot be a country domain.
        if (arrayList.size() < 2) {
            return false;
        }
        if (!arrayList.isEmpty()) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                // An empty label, from input like 'google..de' or a trailing dot, rejects the
                // host.
                if (((String) it.next()).length() == 0) {
                    return false;
                }
            }
        }
        if (arrayList.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        String str2 = (String) arrayList.get(arrayList.size() - 1);
        // The last label must be exactly two letters from 'a' to 'z'.
        if (str2.length() != 2) {
            return false;
        }
        for (int i2 = 0; i2 < str2.length(); i2++) {
            char charAt = str2.charAt(i2);
            if ('a' > charAt || charAt >= '{') {
                return false;
            }
        }
        if (!ObjectUtil.areEqual(arrayList.get(arrayList.size() - 2), "google") && (arrayList.size() < 3 || !ObjectUtil.areEqual(arrayList.get(arrayList.size() - 3), "google") || (!ObjectUtil.areEqual(arrayList.get(arrayList.size() - 2), "co") && !ObjectUtil.areEqual(arrayList.get(arrayList.size() - 2), "com")))) {
            return false;
        }
        return true;
    }
}
