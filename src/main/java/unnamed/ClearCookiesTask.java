/*
 * Removes every cookie and writes the empty jar to storage.
 */
package unnamed;

import android.webkit.CookieManager;

public final class ClearCookiesTask implements Invokable {
    @Override
    public final Object invoke() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        return Done.INSTANCE;
    }
}
