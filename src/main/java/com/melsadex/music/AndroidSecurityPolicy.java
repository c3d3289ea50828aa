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
    public static boolean isAllowedUpdateUrl(String url, boolean requireApk) {
        // A null argument throws here. When requireApk is set, the path must also end in '.apk'.
        url.getClass();
        URI uri = parseHttpUri(url);
        // Only https on the default port (-1) or 443 with no fragment continues, and parseHttpUri
        // has already rejected user info.
        if (uri == null || !StringMatcher.equalsIgnoreCase(uri.getScheme(), "https") || !InsetsController.setOf(new Integer[]{-1, 443}).contains(Integer.valueOf(uri.getPort())) || uri.getRawFragment() != null) {
            return false;
        }
        String host = uri.getHost();
        String lowerHost = host.toLowerCase(Locale.ROOT);
        // After lowercasing, the host must equal the fixed update host exactly, and subdomains are
        // not accepted.
        if (!lowerHost.equals("app-updates.example")) {
            return false;
        }
        String rawPath = uri.getRawPath();
        // The raw path must sit under '/updates/android/' and contain no '..' anywhere, so
        // '/updates/android/../x' fails.
        if (rawPath == null || !rawPath.startsWith("/updates/android/") || StringMatcher.contains(rawPath, "..", false)) {
            return false;
        }
        // Percent-encoded paths are rejected outright
        if (rawPath.indexOf('%') >= 0) {
            return false;
        }
        if (requireApk && !StringMatcher.endsWith(rawPath, ".apk", true)) {
            return false;
        }
        return true;
    }

    public static boolean isTrustedGoogleServiceUrl(String url) {
        URI uri = parseHttpUri(url);
        if (uri == null || !StringMatcher.equalsIgnoreCase(uri.getScheme(), "https") || !InsetsController.setOf(new Integer[]{-1, 443}).contains(Integer.valueOf(uri.getPort()))) {
            return false;
        }
        String host = uri.getHost();
        String lowerHost = host.toLowerCase(Locale.ROOT);
        // Each host character must be a lowercase letter, a digit, '.' or '-'. Since '{' follows
        // 'z' and ':' follows '9', the comparisons bound the ranges 'a'..'z' and '0'..'9'.
        for (int i = 0; i < lowerHost.length(); i++) {
            char charAt = lowerHost.charAt(i);
            if (('a' > charAt || charAt >= '{') && (('0' > charAt || charAt >= ':') && charAt != '.' && charAt != '-')) {
                return false;
            }
        }
        if (lowerHost.equals("google.com") || StringMatcher.endsWith(lowerHost, ".google.com", false) || isGoogleCountryHost(lowerHost) || lowerHost.equals("youtube.com") || StringMatcher.endsWith(lowerHost, ".youtube.com", false) || lowerHost.equals("gstatic.com") || StringMatcher.endsWith(lowerHost, ".gstatic.com", false) || lowerHost.equals("googleapis.com") || StringMatcher.endsWith(lowerHost, ".googleapis.com", false)) {
            return true;
        }
        return false;
    }

    public static URI parseHttpUri(String url) {
        Object result;
        try {
            result = new URI(url);
        } catch (Throwable error) {
            result = new Failure(error);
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
    public static boolean isGoogleCountryHost(String host) {
        String separator = ".";
        int dot = StringMatcher.indexOf(host, separator, 0, false);
        List labels = dot != -1 ? new ArrayList(10) : null;
        int i = 0;
        do {
            if (labels != null) {
                labels.add(host.subSequence(i, dot).toString());
            }
            i = separator.length() + dot;
            dot = StringMatcher.indexOf(host, separator, i, false);
        } while (dot != -1);
        if (labels != null) {
            labels.add(host.subSequence(i, host.length()).toString());
        } else {
            labels = ListUtil.listOf(host);
        }
        // A single label such as 'google' cannot be a country domain.
        if (labels.size() < 2) {
            return false;
        }
        if (!labels.isEmpty()) {
            Iterator it = labels.iterator();
            while (it.hasNext()) {
                // An empty label, from input like 'google..de' or a trailing dot, rejects the
                // host.
                if (((String) it.next()).length() == 0) {
                    return false;
                }
            }
        }
        if (labels.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        String topLabel = (String) labels.get(labels.size() - 1);
        // The last label must be exactly two letters from 'a' to 'z'.
        if (topLabel.length() != 2) {
            return false;
        }
        for (int j = 0; j < topLabel.length(); j++) {
            char charAt = topLabel.charAt(j);
            if ('a' > charAt || charAt >= '{') {
                return false;
            }
        }
        if (!ObjectUtil.areEqual(labels.get(labels.size() - 2), "google") && (labels.size() < 3 || !ObjectUtil.areEqual(labels.get(labels.size() - 3), "google") || (!ObjectUtil.areEqual(labels.get(labels.size() - 2), "co") && !ObjectUtil.areEqual(labels.get(labels.size() - 2), "com")))) {
            return false;
        }
        return true;
    }
}
