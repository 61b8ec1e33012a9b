/*
 * Holds process-wide static state read by the rest of the code: a weak reference to the
 * application context, the selected region, the app id, and one worker queue on a handler named
 * "hmr_core". The fields are public and assigned from outside, so they must be set before
 * getAppContext, getAppId or region are read. Region formats itself as area/type/name and maps a
 * few country names to area codes.
 */
package com.syroren._internals.utility;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class HMRContext {
    /**
     * Weak, so getAppContext returns null once the context is collected, and it throws
     * NullPointerException if this was never assigned.
     */
    public static WeakReference<Context> appContext;
    public static Region region;
    public static Long appId;
    public static final DispatchQueue work = new DispatchQueue(new DispatchQueue.WorkerHandler("hmr_core"));

    public static Context getAppContext() {
        return appContext.get();
    }

    public static Long getAppId() {
        return appId;
    }

    public static final class Region {
        public final String type;
        public final String name;
        public final String area;

        Region(String area, @Nullable String type, @Nullable String name) {
            this.type = type;
            this.name = name;
            this.area = area;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s/%s/%s", area, type, name);
        }

        public final static String AREA_CN         = "cn";
        public final static String AREA_US         = "us";
        public final static String AREA_AP_SOUTHEAST = "ap_southeast";
        public final static String AREA_AP_SOUTH   = "ap_south";
        public final static String AREA_SA_EAST    = "sa_east";

        private static Map<String, String> regionMap = new HashMap<>();
        static {

            regionMap.put("china", AREA_CN);
            regionMap.put("indonesia", AREA_AP_SOUTHEAST);
            regionMap.put("america", AREA_US);
            regionMap.put("brazil", AREA_SA_EAST);
            regionMap.put("india", AREA_AP_SOUTH);

        }

        /**
         * Always uses type "private" and name "share", so make("cn") prints as "cn/private/share".
         */
        public static Region make(@NonNull String area) {
            return new Region(area, "private", "share");
        }

        /**
         * Maps a country name to an area, for example "brazil" to "sa_east". Any other input,
         * including an area code such as "cn", is returned unchanged, and the lookup is
         * case-sensitive.
         */
        public static String getArea(String region) {
            String area = regionMap.get(region);
            if (area == null) {
                return region;
            }
            return area;
        }
    }
}
