/*
 * Holds value types for distribution decisions: a fixed set of store package names and two
 * immutable records. The decision record gives the flavor, the store kind and name, whether the
 * install is store-managed, and whether direct APK sideloading is allowed. The store target pairs
 * a store deep link with a web fallback URI. Both records compare by all of their fields.
 */
package com.melsadex.music;

import java.util.Set;

import unnamed.InsetsController;

public final class AndroidDistributionPolicy {
    /**
     * Package names of app stores and store installers, held as one fixed set built once at class
     * load.
     */
    public static final Set storePackageNames = InsetsController.setOf(new String[]{"com.sec.android.app.samsungapps", "com.android.vending", "com.amazon.venezia", "com.huawei.appmarket", "com.xiaomi.mipicks", "com.oppo.market", "com.heytap.market", "com.vivo.appstore", "com.sec.android.preloadinstaller"});

    public static final class DistributionDecision {
        public final boolean allowsDirectApkSideload;
        public final String flavor;
        public final boolean isStoreManaged;
        public final String storeKind;
        public final String storeName;

        /**
         * The strings must be non-null because equals and hashCode call methods on them.
         */
        public DistributionDecision(String flavor, String storeKind, String storeName, boolean isStoreManaged, boolean allowsDirectApkSideload) {
            this.flavor = flavor;
            this.storeKind = storeKind;
            this.storeName = storeName;
            this.isStoreManaged = isStoreManaged;
            this.allowsDirectApkSideload = allowsDirectApkSideload;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof DistributionDecision) {
                DistributionDecision distributionDecision = (DistributionDecision) obj;
                // Two decisions are equal only when all three strings and both flags match.
                if (!this.flavor.equals(distributionDecision.flavor) || !this.storeKind.equals(distributionDecision.storeKind) || !this.storeName.equals(distributionDecision.storeName) || this.isStoreManaged != distributionDecision.isStoreManaged || this.allowsDirectApkSideload != distributionDecision.allowsDirectApkSideload) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Folds the fields in declaration order with multiplier 31, starting from flavor.
            // Boolean.hashCode gives 1231 for true and 1237 for false, so flipping either flag
            // changes the hash.
            return Boolean.hashCode(this.allowsDirectApkSideload) + ((Boolean.hashCode(this.isStoreManaged) + ((this.storeName.hashCode() + ((this.storeKind.hashCode() + (this.flavor.hashCode() * 31)) * 31)) * 31)) * 31);
        }

        @Override
        public final String toString() {
            return "DistributionDecision(flavor=" + this.flavor + ", storeKind=" + this.storeKind + ", storeName=" + this.storeName + ", isStoreManaged=" + this.isStoreManaged + ", allowsDirectApkSideload=" + this.allowsDirectApkSideload + ")";
        }
    }

    public static final class StoreTarget {
        public final String deepLinkUri;
        public final String storeKind;
        public final String storeName;
        public final String webFallbackUri;

        /**
         * All four must be non-null, because equals and hashCode dereference them.
         */
        public StoreTarget(String storeKind, String storeName, String deepLinkUri, String webFallbackUri) {
            this.storeKind = storeKind;
            this.storeName = storeName;
            this.deepLinkUri = deepLinkUri;
            this.webFallbackUri = webFallbackUri;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof StoreTarget) {
                StoreTarget storeTarget = (StoreTarget) obj;
                if (!this.storeKind.equals(storeTarget.storeKind) || !this.storeName.equals(storeTarget.storeName) || !this.deepLinkUri.equals(storeTarget.deepLinkUri) || !this.webFallbackUri.equals(storeTarget.webFallbackUri)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Uses the same 31-multiplier fold as DistributionDecision, over storeKind, storeName,
            // deepLinkUri and then webFallbackUri, so equal targets get equal hashes.
            return this.webFallbackUri.hashCode() + ((this.deepLinkUri.hashCode() + ((this.storeName.hashCode() + (this.storeKind.hashCode() * 31)) * 31)) * 31);
        }

        @Override
        public final String toString() {
            return "StoreTarget(storeKind=" + this.storeKind + ", storeName=" + this.storeName + ", deepLinkUri=" + this.deepLinkUri + ", webFallbackUri=" + this.webFallbackUri + ")";
        }
    }
}
