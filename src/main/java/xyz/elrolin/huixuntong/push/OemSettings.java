/*
 * Maps the device's reported manufacturer and brand to a Brand, then offers, per Brand, lists of
 * system settings screens written as flattened component names. Callers pick a list with
 * autoStart, backgroundPower, powerSaving or battery and pass it to resolve, which builds a launch
 * Intent for each entry and keeps only those the package manager can resolve on this device. A
 * brand with no list gets an empty array, so resolve then returns an empty list. Nothing is
 * cached, and brand() reads Build on each call.
 */
package xyz.elrolin.huixuntong.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Curated manufacturer pages that commonly affect background message delivery. */
final class OemSettings {
    /**
     * Each entry is a package/class pair in the form ComponentName.unflattenFromString reads, and
     * all the arrays below use the same form; resolve keeps their order, so earlier entries come
     * first in its result.
     */
    static final String[] VIVO_BACKGROUND_POWER = new String[] {
        "com.vivo.abe/com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
        "com.iqoo.powersaving/com.iqoo.powersaving.PowerSavingManagerActivity",
        "com.vivo.abe/com.vivo.applicationbehaviorengine.ui.PowerManagerActivity"
    };
    static final String[] VIVO_AUTO_START = new String[] {
        "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.iqoo.secure/com.iqoo.secure.safeguard.PurviewTabActivity",
        "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.PurviewTabActivity"
    };
    static final String[] HUAWEI_APP_LAUNCH = new String[] {
        "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.huawei.systemmanager/com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
    };
    static final String[] HONOR_APP_LAUNCH = new String[] {
        "com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"
    };
    static final String[] XIAOMI_AUTO_START = new String[] {
        "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"
    };
    static final String[] XIAOMI_POWER_SAVING = new String[] {
        "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
    };
    static final String[] OPPO_AUTO_START = new String[] {
        "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity"
    };
    static final String[] ONEPLUS_AUTO_START = new String[] {
        "com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity"
    };
    static final String[] SAMSUNG_BATTERY = new String[] {
        "com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
        "com.samsung.android.sm_cn/com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.sm_cn/com.samsung.android.sm.ui.battery.BatteryActivity"
    };

    /**
     * The fixed set of families brandOf can return; OTHER covers every device that no check
     * matches.
     */
    enum Brand {
        HUAWEI,
        HONOR,
        XIAOMI,
        OPPO,
        ONEPLUS,
        REALME,
        VIVO,
        SAMSUNG,
        GOOGLE,
        OTHER;

        /**
         * Uses Locale.ROOT, so OTHER gives "other" whatever the device locale is.
         */
        String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private OemSettings() {
    }

    static Brand brand() {
        return brandOf(Build.MANUFACTURER, Build.BRAND);
    }

    /**
     * The pure mapping behind brand(); it takes raw strings, so any values can be passed in.
     * Checks run in a fixed order and the first match returns, so if the manufacturer matches one
     * check and the brand matches a later one, the earlier result wins. The manufacturer is tested
     * against one name per family, while in two checks the brand is also tested against extra
     * names.
     */
    static Brand brandOf(String manufacturer, String brand) {
        // Null becomes the empty string, which matches no check, and surrounding spaces or upper
        // case make no difference.
        String maker = lower(manufacturer);
        String vendor = lower(brand);
        if (maker.equals("vivo") || vendor.equals("vivo") || vendor.equals("iqoo")) {
            return Brand.VIVO;
        }
        if (maker.equals("honor") || vendor.equals("honor")) {
            return Brand.HONOR;
        }
        if (maker.equals("huawei") || vendor.equals("huawei")) {
            return Brand.HUAWEI;
        }
        if (maker.equals("xiaomi") || vendor.equals("xiaomi")
            || vendor.equals("redmi") || vendor.equals("poco")) {
            return Brand.XIAOMI;
        }
        if (maker.equals("oneplus") || vendor.equals("oneplus")) {
            return Brand.ONEPLUS;
        }
        if (maker.equals("realme") || vendor.equals("realme")) {
            return Brand.REALME;
        }
        if (maker.equals("oppo") || vendor.equals("oppo")) {
            return Brand.OPPO;
        }
        if (maker.equals("samsung") || vendor.equals("samsung")) {
            return Brand.SAMSUNG;
        }
        if (maker.equals("google") || vendor.equals("google")) {
            return Brand.GOOGLE;
        }
        return Brand.OTHER;
    }

    static boolean isVivo() {
        return brand() == Brand.VIVO;
    }

    /**
     * Known brands get the shared static array itself, so callers must not write into it, and one
     * list serves two enum constants.
     */
    static String[] autoStart(Brand brand) {
        switch (brand) {
            case VIVO:
                return VIVO_AUTO_START;
            case HUAWEI:
                return HUAWEI_APP_LAUNCH;
            case HONOR:
                return HONOR_APP_LAUNCH;
            case XIAOMI:
                return XIAOMI_AUTO_START;
            case OPPO:
            case REALME:
                return OPPO_AUTO_START;
            case ONEPLUS:
                return ONEPLUS_AUTO_START;
            case SAMSUNG:
            case GOOGLE:
            case OTHER:
            // Any other constant gets a new empty array on each call.
            default:
                return new String[0];
        }
    }

    /**
     * Only one brand has a list here, and the same holds for powerSaving and battery; every other
     * brand gets a new empty array.
     */
    static String[] backgroundPower(Brand brand) {
        if (brand == Brand.VIVO) {
            return VIVO_BACKGROUND_POWER;
        }
        return new String[0];
    }

    static String[] powerSaving(Brand brand) {
        if (brand == Brand.XIAOMI) {
            return XIAOMI_POWER_SAVING;
        }
        return new String[0];
    }

    static String[] battery(Brand brand) {
        if (brand == Brand.SAMSUNG) {
            return SAMSUNG_BATTERY;
        }
        return new String[0];
    }

    /**
     * Builds one ACTION_MAIN intent per entry that parses and returns, in input order, only those
     * that resolve to an activity on this device. An empty input gives an empty list.
     */
    static List<Intent> resolve(Context context, String[] components) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // The label is optional: if loading it throws, label stays null and the intents go out
        // without the label extra.
        CharSequence label = null;
        try {
            label = context.getApplicationInfo().loadLabel(packageManager);
        } catch (RuntimeException ignored) {
        }

        List<Intent> intents = new ArrayList<>();
        for (String flat : components) {
            ComponentName component = ComponentName.unflattenFromString(flat);
            // unflattenFromString gives null for an entry with no slash, and that entry is skipped
            // instead of failing the whole list.
            if (component == null) {
                continue;
            }
            // The package name goes under two extra keys, and FLAG_ACTIVITY_NEW_TASK lets the
            // intent be started from a non-activity Context.
            Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(component)
                .putExtra("packagename", packageName)
                .putExtra("package_name", packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (label != null) {
                intent.putExtra("package_label", label.toString());
            }
            try {
                // An entry whose component is not installed resolves to null and is dropped, and a
                // lookup that throws drops only that entry.
                if (packageManager.resolveActivity(intent, /* flags= */ 0) != null) {
                    intents.add(intent);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return intents;
    }

    /**
     * Locale.ROOT keeps matching stable: for example, under a Turkish default locale, lower-casing
     * "I" would give a dotless i and no check would match.
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
