package com.melsadex.music;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.ArrayUtil;
import unnamed.Failure;
import unnamed.Holder;
import unnamed.InsetsController;
import unnamed.ObjectUtil;
import unnamed.StringMatcher;

public final class AndroidArtworkPolicy {
    /**
     * These are compared with the lowercased host either exactly or as a dot-prefixed suffix, so
     * 'lh3.googleusercontent.com' passes but 'xggpht.com' does not.
     */
    public static final java.util.List trustedImageHosts = ArrayUtil.asList(new String[]{"googleusercontent.com", "ytimg.com", "ggpht.com"});
    public static final Holder localPathPattern = new Holder();

    static {
        // One or more '/'-separated segments of letters, digits, '-', '_', '.' and '~'; no segment
        // may start with '.', so '..' and hidden names never reach the local artwork server.
        localPathPattern.value = Pattern.compile("(?:/[A-Za-z0-9_~-][A-Za-z0-9._~-]*)+");
    }

    public static URI normalizeArtworkUri(String url) {
        Object result;
        try {
            result = new URI(url);
        } catch (Throwable error) {
            result = new Failure(error);
        }
        // A parse error is captured as Failure and turned into a null result instead of an
        // exception.
        URI uri = (URI) (result instanceof Failure ? null : result);
        if (uri == null) {
            return null;
        }
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        // Any user info or fragment rejects the URI, for both schemes.
        if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            return null;
        }
        String scheme = uri.getScheme();
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (ObjectUtil.areEqual(lowerScheme, "https")) {
            // getPort returns -1 when no port is written, so only an absent port or 443 continues.
            if (!InsetsController.setOf(new Integer[]{-1, 443}).contains(Integer.valueOf(uri.getPort()))) {
                return null;
            }
            List list = trustedImageHosts;
            if (list != null && !list.isEmpty()) {
                java.util.Iterator it = list.iterator();
                while (it.hasNext()) {
                    String trustedHost = (String) it.next();
                    if (lowerHost.equals(trustedHost) || StringMatcher.endsWith(lowerHost, "." + trustedHost, false)) {
                        String rawAuthority = uri.getRawAuthority();
                        String lowerAuthority = rawAuthority.toLowerCase(Locale.ROOT);
                        // The first matching host decides, and no later host is tried. The
                        // lowercased raw authority must be exactly the host or the host plus
                        // ':443'.
                        if (lowerAuthority.equals(lowerHost) || lowerAuthority.equals(lowerHost + ":443")) {
                            return uri;
                        }
                        return null;
                    }
                }
            }
            return null;
        } else if (!ObjectUtil.areEqual(lowerScheme, "http") || !lowerHost.equals("127.0.0.1")) {
            return null;
        } else {
            int port = uri.getPort();
            if (!(1 <= port && port < 65536) || uri.getRawQuery() != null || !ObjectUtil.areEqual(uri.getRawAuthority(), "127.0.0.1:" + uri.getPort())) {
                return null;
            }
            Holder holder = localPathPattern;
            String rawPath = uri.getRawPath();
            if (rawPath == null) {
                rawPath = "";
            }
            // A null raw path is tested as an empty string, and matches requires the whole path to
            // fit the pattern.
            if (((Pattern) holder.value).matcher(rawPath).matches()) {
                return uri;
            }
            return null;
        }
    }
}
