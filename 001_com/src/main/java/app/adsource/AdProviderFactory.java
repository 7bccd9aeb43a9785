/*
 * Chooses an ad-identifier provider for an action: a null or empty action gets
 * DefaultAdIdProvider, and otherwise the running package name decides between OwnAdIdProvider and
 * DefaultAdIdProvider.
 */
package app.adsource;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;

public class AdProviderFactory {

        private static final String PACKAGE_FREE_EDITION = "com.vellelor.iReaderFree15";

        public AdProviderFactory() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * TextUtils.isEmpty treats null and empty actions alike, so neither reaches the package
         * check; any other action gets OwnAdIdProvider only when the package name equals
         * PACKAGE_FREE_EDITION.
         */
        public static AdIdProvider create(String action) {
            if (TextUtils.isEmpty(action)) {
                return new DefaultAdIdProvider();
            }

            boolean isFreeEdition = isOwnApp();
            switch (action) {
                default:
                    if (isFreeEdition) {
                        return new OwnAdIdProvider();
                    } else {
                        return new DefaultAdIdProvider();
                    }
            }
        }

        private static boolean isOwnApp() {
            return PACKAGE_FREE_EDITION.equals(IreaderApplication.getInstance().getPackageName());
        }
    }
