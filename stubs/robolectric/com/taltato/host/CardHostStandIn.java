/*
 * Host stand-in: the launcher's card service (another program on a device), which hosts the app's home-screen
 * cards. install() registers, for the current test or launch, its provider under content://com.taltato.cardservice
 * (keeps the card JSON that a card's provider posts with updateAppWidget/partUpdateWidget) and its bound service
 * (action com.taltato.cardservice.action.CARD_WIDGET_SERVICE: widget options, theme colour mode, delete), both of
 * package com.taltato.cardservice, the host that card apps trust. addWidget/resize/requestUpdate/resumeView/
 * setThemeColorMode/click/remove call the card's provider back as the host does, from that package; click fires
 * the card's on_click PendingIntent (asking the card's provider to create it when the card says so); grantFile
 * asks a card's app for read access to one of its files.
 */
package com.taltato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.taltato.cardservice.CardWidgetMetaInfo;
import com.taltato.cardservice.CardWidgetViewInfo;
import com.taltato.cardservice.ICardWidgetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CardHostStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.taltato.cardservice";
    public static final String ACTION_SERVICE = "com.taltato.cardservice.action.CARD_WIDGET_SERVICE";
    public static final int API_LEVEL = 10;

    private final Map<Integer, String> mCards = new HashMap<>();
    private final Map<Integer, Bundle> mOptions = new HashMap<>();
    private final Map<Integer, String> mAuthorities = new HashMap<>();
    private boolean mThemeColorMode;
    private final Service mService = new Service();

    /** Registers the host's provider and service; the app's card providers come from its manifest. */
    public static CardHostStandIn install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        CardHostStandIn host = Robolectric.buildContentProvider(CardHostStandIn.class).create(info).get();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(AUTHORITY, AUTHORITY + ".CardWidgetService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION_SERVICE));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_SERVICE).setComponent(service), service, host.mService);
        return host;
    }

    /** The last full card the widget's provider posted, or null. */
    public JSONObject card(int widgetId) {
        String json = mCards.get(widgetId);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("card " + widgetId + " is no JSON: " + json, e);
        }
    }

    /** The view entry of the card with the given view id, or null. */
    public JSONObject view(int widgetId, int viewId) {
        JSONObject card = card(widgetId);
        JSONArray views = card == null ? null : card.optJSONArray("view_info");
        for (int i = 0; views != null && i < views.length(); i++) {
            if (views.optJSONObject(i).optInt("view_id") == viewId) {
                return views.optJSONObject(i);
            }
        }
        return null;
    }

    /** Places a widget of the card whose provider has the given authority, sized in cells and pixels. */
    public void addWidget(int widgetId, String authority, int spanX, int spanY, int width, int height) {
        mAuthorities.put(widgetId, authority);
        mOptions.put(widgetId, options(spanX, spanY, width, height));
        requestUpdate(widgetId);
    }

    public void requestUpdate(int widgetId) {
        callCard(widgetId, "updateAppWidget", new Bundle(mOptions.get(widgetId)));
    }

    public void resize(int widgetId, int spanX, int spanY, int width, int height) {
        mOptions.put(widgetId, options(spanX, spanY, width, height));
        callCard(widgetId, "widgetSizeChange", new Bundle(mOptions.get(widgetId)));
    }

    /** Shows the widget again; a card that asked for it is told "onHostViewResumed". */
    public void resumeView(int widgetId) {
        JSONObject card = card(widgetId);
        JSONObject schedule = card == null ? null : card.optJSONObject("schedule_info");
        if (schedule != null && schedule.optBoolean("onHostViewResumed")) {
            Bundle extras = new Bundle();
            extras.putString("callback_method", "onHostViewResumed");
            callCard(widgetId, "actionRefresh", extras);
        }
    }

    /** Turns theme colour mode on or off and tells every widget. */
    public void setThemeColorMode(boolean enabled) {
        mThemeColorMode = enabled;
        for (int widgetId : new ArrayList<>(mAuthorities.keySet())) {
            Bundle extras = new Bundle(mOptions.get(widgetId));
            extras.putBoolean("theme_bauhaus_enable", enabled);
            callCard(widgetId, "themeColorChange", extras);
        }
    }

    /** Taps the card: fires the on_click PendingIntent of its first action that has one. */
    public void click(int widgetId) throws PendingIntent.CanceledException, JSONException {
        JSONObject card = card(widgetId);
        if (card == null) {
            throw new IllegalStateException("no card for widget " + widgetId);
        }
        JSONArray actions = card.getJSONArray("action_info");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject onClick = actions.getJSONObject(i).optJSONObject("on_click");
            if (onClick != null && onClick.has("intent")) {
                pendingIntent(widgetId, onClick).send();
                return;
            }
        }
        throw new IllegalStateException("card " + widgetId + " has no click intent");
    }

    /** Removes the widget: the host forgets it and tells its provider. */
    public void remove(int widgetId) {
        callCard(widgetId, "deleteAppWidget", new Bundle());
        mCards.remove(widgetId);
        mOptions.remove(widgetId);
        mAuthorities.remove(widgetId);
    }

    private PendingIntent pendingIntent(int widgetId, JSONObject info) throws JSONException {
        Intent intent = intent(info.getJSONObject("intent"));
        int requestCode = info.optInt("requestCode");
        int flags = info.optInt("flags");
        if (info.optBoolean("createByClient")) {
            Bundle extras = new Bundle();
            extras.putParcelable("intent", intent);
            extras.putInt("intentType", info.optInt("intentType"));
            extras.putInt("requestCode", requestCode);
            extras.putInt("flags", flags);
            Bundle result = callAsHost(Uri.parse("content://" + mAuthorities.get(widgetId)), "getPendingIntent", null, extras);
            if (result == null || result.getParcelable("remotePendingIntent", PendingIntent.class) == null) {
                throw new IllegalStateException("card provider made no PendingIntent");
            }
            return result.getParcelable("remotePendingIntent", PendingIntent.class);
        }
        return PendingIntent.getActivity(getContext(), requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent intent(JSONObject json) throws JSONException {
        Intent intent = new Intent(json.optString("action", null));
        if (json.has("package")) {
            intent.setPackage(json.getString("package"));
        }
        if (json.has("package") && json.has("class")) {
            intent.setClassName(json.getString("package"), json.getString("class"));
        }
        if (json.has("data")) {
            intent.setData(Uri.parse(json.getString("data")));
        }
        JSONObject extras = json.optJSONObject("extras");
        for (Iterator<String> it = extras == null ? null : extras.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value != JSONObject.NULL) {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }

    private static Bundle options(int spanX, int spanY, int width, int height) {
        Bundle options = new Bundle();
        options.putInt("span_x", spanX);
        options.putInt("span_y", spanY);
        options.putInt("width", width);
        options.putInt("height", height);
        return options;
    }

    /** Calls the widget's card provider as the host does; the card answers on its main looper. */
    private void callCard(int widgetId, String method, Bundle extras) {
        String authority = mAuthorities.get(widgetId);
        if (authority == null) {
            throw new IllegalStateException("unknown widget " + widgetId);
        }
        extras.putInt("api_level", API_LEVEL);
        callAsHost(Uri.parse("content://" + authority), method, String.valueOf(widgetId), extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks a card's app (its file permission provider) for read access to one of its files, as the host does before it shows it. */
    public boolean grantFile(String permissionAuthority, Uri file) {
        Bundle extras = new Bundle();
        extras.putString("check_uri", file.toString());
        extras.putInt("mode_flags", Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Bundle result = callAsHost(Uri.parse("content://" + permissionAuthority), "check_grant_permission", null, extras);
        return result != null && result.getBoolean("grant_result");
    }

    /** A call into a card's app, made from the host's package (the one the card's app trusts). */
    private Bundle callAsHost(Uri uri, String method, String arg, Bundle extras) {
        return HostContentProvider.callAs(AUTHORITY, () -> getContext().getContentResolver().call(uri, method, arg, extras));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        int widgetId = Integer.parseInt(arg);
        if ("updateAppWidget".equals(method)) {
            mCards.put(widgetId, extras.getString("card_info"));
        } else if ("partUpdateWidget".equals(method)) {
            try {
                JSONObject card = card(widgetId);
                JSONObject part = new JSONObject(extras.getString("card_info"));
                for (Iterator<String> it = part.keys(); card != null && it.hasNext(); ) {
                    String key = it.next();
                    card.put(key, part.get(key));
                }
                if (card != null) {
                    mCards.put(widgetId, card.toString());
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }

    private class Service extends ICardWidgetService.Stub {
        @Override public void notifyAppToUpdateWidget(int widgetId, Bundle options) {
            if (mAuthorities.containsKey(widgetId)) {
                callCard(widgetId, "updateAppWidget", options == null ? new Bundle() : options);
            }
        }
        @Override public void updateWidgetOptions(int widgetId, Bundle options) {
            if (mOptions.containsKey(widgetId)) {
                mOptions.get(widgetId).putAll(options);
            }
        }
        @Override public void batchUpdateWidgetOptions(int[] widgetIds, Bundle options) {
            for (int id : widgetIds) {
                updateWidgetOptions(id, options);
            }
        }
        @Override public List<CardWidgetMetaInfo> getInstalledCardWithLevel(String packageName, int apiLevel) {
            return new ArrayList<>();
        }
        @Override public List<CardWidgetMetaInfo> getInstalledCardForPackage(String packageName) {
            return new ArrayList<>();
        }
        @Override public CardWidgetMetaInfo getWidgetMetaInfo(int widgetId) {
            return null;
        }
        @Override public CardWidgetViewInfo getWidgetViewInfo(int widgetId) {
            return null;
        }
        @Override public Bundle getWidgetOptions(int widgetId) {
            Bundle options = mOptions.get(widgetId);
            return options == null ? null : new Bundle(options);
        }
        @Override public boolean bindAppWidgetId(int widgetId, CardWidgetMetaInfo metaInfo, Bundle options) {
            mAuthorities.put(widgetId, metaInfo.getAuthority());
            mOptions.put(widgetId, options == null ? new Bundle() : new Bundle(options));
            return true;
        }
        @Override public int[] getAppWidgetIdsForHost(String callingPackage, int hostId) {
            return mAuthorities.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
        @Override public int[] getAppWidgetIds(ComponentName provider) {
            return getAppWidgetIdsForHost(provider.getPackageName(), 0);
        }
        @Override public void deleteAppWidgetId(int widgetId) {
            remove(widgetId);
        }
        @Override public boolean isThemeColorModeEnabled() {
            return mThemeColorMode;
        }
        @Override public int getApiLevel() {
            return API_LEVEL;
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
