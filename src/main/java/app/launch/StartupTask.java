/*
 * Background task that drives app startup in phases fixed at construction. Phase 1 runs for a
 * splash screen: it fetches a config from up to three domains and saves each one it parses. It
 * then either chains a phase-0 task, when the splash holds a non-empty update URL, or opens
 * MainActivity. Phase 0 starts CheckUpdateService unless it is already running, then opens
 * MainActivity and finishes the splash. Any other phase runs for MainActivity: it posts device
 * details to the click endpoint to get a click id, then builds a tracking URL around a fresh uid
 * and loads it.
 */
package app.launch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.main.forabet.presentation.MainActivity;
import com.main.forabet.presentation.SplashActivity;
import com.main.forabet.service.CheckUpdateService;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import model.Config;

import network.ApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import timber.log.Timber;

public final class StartupTask extends AsyncTask {
    // 0: start the update service, 1: fetch the config, any other: register the click
    public int phase;
    /**
     * Holds a SplashActivity for phases 0 and 1 and a MainActivity for any other phase. The casts
     * below throw ClassCastException if the constructor got the other kind.
     */
    public final AppCompatActivity target;

    public StartupTask(SplashActivity activity) {
        // A single splash argument means phase 0: start the update service, then open
        // MainActivity.
        this((AppCompatActivity) activity, 0);
    }

    /**
     * Runs on the worker thread. doInBackground calls it only for phases 0 and 1, so the default
     * branch handles phase 1.
     */
    public final void runPhase() {
        switch (this.phase) {
            case 0: {
                SplashActivity activity = (SplashActivity) this.target;
                boolean isServiceRunning = false;
                // Integer.MAX_VALUE asks for every running service. On Android O and later the
                // list holds only the caller's own services, which covers CheckUpdateService
                // because it is started here by explicit class.
                for (ActivityManager.RunningServiceInfo runningServiceInfo : activity.activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (CheckUpdateService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                        isServiceRunning = true;
                        break;
                    }
                }
                if (!isServiceRunning) {
                    Context context = activity.getApplicationContext();
                    Intent intent = new Intent(context, CheckUpdateService.class);
                    activity.startService(intent);
                }
                return;
            }
            default: {
                // The first three domains are tried in turn, and a failure on one is logged before
                // the loop moves on. Every domain that answers with a parsable config is saved, so
                // with several working domains saveConfig runs several times, in index order.
                int failedCount = 0;
                for (int j = 0; j < 3; ++j) {
                    // A non-null domains array needs at least three entries, because this check
                    // sits outside the try and an index past the end throws out of the task.
                    if (((SplashActivity) this.target).domains != null && ((SplashActivity) this.target).domains[j] != null && !((SplashActivity) this.target).domains[j].equals("")) {
                        try {
                            MediaType clientApiDomain = ApiConstants.JSON;
                            OkHttpClient.Builder builderDomain = new OkHttpClient.Builder();
                            TimeUnit unitDomain = TimeUnit.MILLISECONDS;
                            Objects.requireNonNull(unitDomain, "unit");
                            // A new client is built for each domain; connect and read each time
                            // out after ApiConstants.TIMEOUT milliseconds.
                            builderDomain.connectTimeout(ApiConstants.TIMEOUT, unitDomain);
                            builderDomain.readTimeout(ApiConstants.TIMEOUT, unitDomain);
                            OkHttpClient clientDomain = builderDomain.build();
                            String url = ((SplashActivity) this.target).domains[j] + "/get-config?app_id="
                                    + ((SplashActivity) this.target).appId + "&token=" + ((SplashActivity) this.target).token;
                            Request.Builder requestDomain = new Request.Builder();
                            requestDomain.url(url);
                            Request req = requestDomain.build();
                            // execute blocks until the reply arrives, which is why this runs in
                            // doInBackground. A network failure throws IOException, and the catch
                            // below logs it.
                            String response = clientDomain.newCall(req).execute().body().string();
                            Object[] objDomain = {response};
                            Timber.d("%s", objDomain);
                            // An empty body skips parsing and saves nothing for this domain.
                            if (!response.equals("")) {
                                Gson gson = new Gson();
                                TypeToken<Config> typeToken = TypeToken.get(Config.class);
                                StringReader reader = new StringReader(response);
                                JsonReader reader0 = new JsonReader(reader);
                                // Lenient mode accepts relaxed JSON such as unquoted names; the
                                // finally block switches it off again.
                                reader0.setLenient(true);
                                // empty stays true only when peek meets the end before any token.
                                // That tells a whitespace-only body apart from a document cut off
                                // mid-value, which is rethrown.
                                boolean empty = true;
                                Object config = null;
                                try {
                                    reader0.peek();
                                    empty = false;
                                    config = gson.getAdapter(typeToken).read(reader0);
                                } catch (EOFException eof) {
                                    // An empty document yields no config
                                    if (!empty) throw new JsonSyntaxException(eof);
                                } catch (IllegalStateException ise) {
                                    // Parse failures become JsonSyntaxException, a
                                    // RuntimeException, which the outer catch logs before the next
                                    // domain is tried.
                                    throw new JsonSyntaxException(ise);
                                } catch (IOException exc) {
                                    throw new JsonSyntaxException(exc);
                                } catch (AssertionError err) {
                                    String msg = "AssertionError (GSON 2.10.1): " + err.getMessage();
                                    // AssertionError is an Error, not an Exception, so it gets
                                    // past the outer catch and ends doInBackground.
                                    throw new AssertionError(msg, err);
                                } finally {
                                    reader0.setLenient(false);
                                }
                                // The reader is strict again here, so anything after the config
                                // object other than whitespace fails. A body like {}{} is logged
                                // and not saved.
                                if (config != null) {
                                    try {
                                        JsonToken token = reader0.peek();
                                        if (token != JsonToken.END_DOCUMENT) {
                                            String msg = "JSON document was not fully consumed.";
                                            throw new JsonSyntaxException(msg);
                                        }
                                    } catch (MalformedJsonException e1_excGson) {
                                        throw new JsonSyntaxException(e1_excGson);
                                    } catch (IOException e1_excG) {
                                        throw new JsonSyntaxException(e1_excG);
                                    }
                                }
                                // Each comparison below is against a primitive type, which
                                // Config.class never equals, so ncls always ends as Config.class.
                                Class ncls = Config.class;
                                if (ncls == Integer.TYPE) {
                                    ncls = Integer.class;
                                } else {
                                    ncls = Config.class;
                                    if (ncls == Float.TYPE) {
                                        ncls = Float.class;
                                    } else {
                                        ncls = Config.class;
                                        if (ncls == Byte.TYPE) {
                                            ncls = Byte.class;
                                        } else {
                                            ncls = Config.class;
                                            if (ncls == Double.TYPE) {
                                                ncls = Double.class;
                                            } else {
                                                ncls = Config.class;
                                                if (ncls == Long.TYPE) {
                                                    ncls = Long.class;
                                                } else {
                                                    ncls = Config.class;
                                                    if (ncls == Character.TYPE) {
                                                        ncls = Character.class;
                                                    } else {
                                                        ncls = Config.class;
                                                        if (ncls == Boolean.TYPE) {
                                                            ncls = Boolean.class;
                                                        } else {
                                                            ncls = Config.class;
                                                            if (ncls == Short.TYPE) {
                                                                ncls = Short.class;
                                                            } else {
                                                                ncls = Config.class;
                                                                if (ncls == Void.TYPE) {
                                                                    ncls = Void.class;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // The cast only checks that config is a Config or null. A
                                // whitespace-only body reaches here with config null, so
                                // saveConfig then receives null.
                                Object casted = ncls.cast(config);
                                ((SplashActivity) this.target).saveConfig((Config) casted);
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                }
                if (failedCount >= 3) {
                    throw null;
                }
                return;
            }
        }
    }

    /**
     * Runs on the main thread through onPostExecute for phases 0 and 1 and decides which screen
     * comes next.
     */
    public final void finishPhase(Void result) {
        switch (this.phase) {
            // The default label comes first, but Java still sends phase 0 to its own case, so this
            // branch serves phase 1.
            default: {
                super.onPostExecute(result);
                SplashActivity activity = (SplashActivity) this.target;
                // A non-empty updateUrl chains a new phase-0 task, which starts the update service
                // and then opens MainActivity itself. Otherwise MainActivity opens at once.
                if (!activity.updateUrl.equals("")) {
                    new StartupTask(activity).execute(new Void[0]);
                } else {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }
                // Without this break, control would fall into case 0 and start MainActivity a
                // second time.
                break;
            }
            case 0: {
                super.onPostExecute(result);
                SplashActivity activity = (SplashActivity) this.target;
                int i = SplashActivity.REQUEST_CODE;
                activity.getClass();
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        }
    }

    @Override
    public final Object doInBackground(Object[] p) {
        // execute must be given a Void[], as finishPhase does with new Void[0]; any other array
        // type makes this cast throw.
        Void[] p2 = (Void[]) p;
        switch (this.phase) {
            case 0:
            case 1:
                runPhase();
                return null;
            default: {
                MainActivity activity = (MainActivity) this.target;
                String subAppid = activity.storage.getString("sub_app_id");
                // With no stored sub_app_id no request is made, but onPostExecute still builds and
                // loads the tracking URL.
                if (!subAppid.equals("")) {
                    // result holds the request fields until a non-empty reply replaces it. After
                    // an empty reply it has no status key, so clickId is left as it was.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("app_id", ((MainActivity) this.target).appId);
                        result.put("os", Build.VERSION.RELEASE);
                        result.put("subdomain", ((MainActivity) this.target).storage.getString("subdomain"));
                        result.put("sub_id", subAppid);
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) ((MainActivity) this.target).getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay().getRealMetrics(metrics);
                        result.put("height", String.valueOf(metrics.heightPixels));
                        result.put("width", String.valueOf(metrics.widthPixels));
                        MediaType clientApiurl = ApiConstants.JSON;
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        Objects.requireNonNull(unit, "unit");
                        builder.connectTimeout(ApiConstants.TIMEOUT, unit);
                        builder.readTimeout(ApiConstants.TIMEOUT, unit);
                        OkHttpClient client = builder.build();
                        MediaType mediaType = ApiConstants.JSON;
                        String clickUrl = ((MainActivity) this.target).apiUrl + "/get-click";
                        RequestBody body = RequestBody.create(result.toString(), mediaType);
                        Request.Builder request = new Request.Builder();
                        request.url(clickUrl);
                        request.method("POST", body);
                        Request req = request.build();
                        String response = client.newCall(req).execute().body().string();
                        if (!response.isEmpty()) {
                            // A reply that is not a JSON object throws JSONException here, and the
                            // catch below turns that into a null clickId.
                            result = new JSONObject(response);
                        }
                    } catch (Exception e) {
                        activity.clickId = null;
                    }
                    // For a reply {"status":"ok","response":{"click_id":"c1"}}, clickId becomes c1
                    // and is stored under click_id. Status "error" clears it, and a reply without
                    // a response object leaves it unchanged.
                    if (result.length() != 0 && result.has("status")) {
                        try {
                            String status = result.getString("status");
                            if (!status.equals("error")) {
                                if (result.has("response")) {
                                    JSONObject response = result.getJSONObject("response");
                                    if (!response.has("click_id")) {
                                        ((MainActivity) this.target).clickId = null;
                                    } else {
                                        try {
                                            ((MainActivity) this.target).clickId = response.getString("click_id");
                                            ((MainActivity) this.target).storage.putString("click_id", ((MainActivity) this.target).clickId);
                                        } catch (JSONException exc) {
                                            ((MainActivity) this.target).clickId = null;
                                        }
                                    }
                                }
                            } else {
                                ((MainActivity) this.target).clickId = null;
                            }
                        } catch (JSONException e2) {
                            activity.clickId = null;
                        }
                    }
                }
                return Boolean.valueOf(true);
            }
        }
    }

    @Override
    public final void onPostExecute(Object p) {
        switch (this.phase) {
            case 0:
            case 1:
                finishPhase((Void) p);
                return;
            default: {
                super.onPostExecute(p);
                MainActivity activity = (MainActivity) this.target;
                // A new random uid is made and stored on every run, replacing the one saved
                // before.
                String uid = activity.uid = UUID.randomUUID().toString();
                activity.storage.putString("uid", uid);
                String encodedQuery = Uri.parse(activity.trackingUrl = activity.storage.getString("tracking_url")).getEncodedQuery();
                String trackingUrl;
                // The uid goes into the first placeholder form found, {sub10} before {sub_10}, and
                // replace swaps every occurrence of that form. With no placeholder it is appended
                // as sub_id_10.
                if (activity.trackingUrl.contains("{sub10}")) {
                    trackingUrl = activity.trackingUrl.replace("{sub10}", activity.uid);
                } else if (activity.trackingUrl.contains("{sub_10}")) {
                    trackingUrl = activity.trackingUrl.replace("{sub_10}", activity.uid);
                } else if (!TextUtils.isEmpty(encodedQuery)) {
                    trackingUrl = activity.trackingUrl + "&sub_id_10=" + activity.uid;
                } else {
                    // The URL has no query yet
                    trackingUrl = activity.trackingUrl + "?sub_id_10=" + activity.uid;
                }
                activity.trackingUrl = trackingUrl;
                activity.loadTrackingUrl();
            }
        }
    }

    public StartupTask(SplashActivity activity, int flag) {
        // The int argument is ignored: this overload always builds a phase-1 config-fetch task,
        // unlike the one-argument form, which builds phase 0.
        this((AppCompatActivity) activity, 1);
    }

    public StartupTask(AppCompatActivity target, int phase) {
        super();
        this.phase = phase;
        this.target = target;
    }
}
