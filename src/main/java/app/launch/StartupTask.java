package app.launch;

import a4.m_2;

import a6.s_2;
import a6.t_2;
import a6.u_2;
import a6.w_2;
import a6.x_2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.main.forabet.presentation.MainActivity;
import com.main.forabet.presentation.SplashActivity;
import com.main.forabet.service.CheckUpdateService;

import e.o;

import e6.h_2;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import model.Config;

import network.ApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

import r4.n_2;
import r4.q_2;

import t4.r_2;

public final class StartupTask extends AsyncTask {
    // 0: start the update service, 1: fetch the config, any other: register the click
    public int phase;
    public final o target;

    public StartupTask(SplashActivity activity) {
        this((o) activity, 0);
    }

    public final void runPhase() {
        switch (this.phase) {
            case 0: {
                SplashActivity activity = (SplashActivity) this.target;
                boolean isServiceRunning = false;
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
                int failedCount = 0;
                for (int j = 0; j < 3; ++j) {
                    if (((SplashActivity) this.target).domains != null && ((SplashActivity) this.target).domains[j] != null && !((SplashActivity) this.target).domains[j].equals("")) {
                        try {
                            s_2 clientApiDomain = ApiConstants.JSON;
                            t_2 builderDomain = new t_2();
                            TimeUnit unitDomain = TimeUnit.MILLISECONDS;
                            r_2.k(unitDomain, "unit");
                            builderDomain.r = b6.b_2.b(unitDomain);
                            builderDomain.s = b6.b_2.b(unitDomain);
                            u_2 clientDomain = new u_2(builderDomain);
                            String url = ((SplashActivity) this.target).domains[j] + "/get-config?app_id="
                                    + ((SplashActivity) this.target).appId + "&token=" + ((SplashActivity) this.target).token;
                            w_2 requestDomain = new w_2();
                            requestDomain.d(url);
                            androidx.appcompat.widget.w_2 req = requestDomain.a();
                            String response = new h_2(clientDomain, req, false).c().u.a();
                            Object[] objDomain = {response};
                            o6.d_2.a.a(objDomain);
                            if (!response.equals("")) {
                                n_2 gson = new n_2();
                                y4.a_2 typeToken = new y4.a_2(Config.class);
                                StringReader reader = new StringReader(response);
                                z4.a_2 reader0 = new z4.a_2(reader);
                                reader0.p = true;
                                boolean empty = true;
                                Object config = null;
                                try {
                                    reader0.S();
                                    empty = false;
                                    config = gson.a(typeToken).b(reader0);
                                } catch (EOFException eof) {
                                    // An empty document yields no config
                                    if (!empty) throw new q_2(eof);
                                } catch (IllegalStateException ise) {
                                    throw new q_2(ise);
                                } catch (IOException exc) {
                                    throw new q_2(exc);
                                } catch (AssertionError err) {
                                    String msg = "AssertionError (GSON 2.10.1): " + err.getMessage();
                                    throw new AssertionError(msg, err);
                                } finally {
                                    reader0.p = false;
                                }
                                if (config != null) {
                                    try {
                                        int token = reader0.S();
                                        if (token != 10) {
                                            String msg = "JSON document was not fully consumed.";
                                            throw new q_2(msg);
                                        }
                                    } catch (z4.c_2 e1_excGson) {
                                        throw new q_2(e1_excGson);
                                    } catch (IOException e1_excG) {
                                        throw new q_2(e1_excG);
                                    }
                                }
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
                                Object casted = ncls.cast(config);
                                m_2.t(casted);
                            }
                        } catch (Exception e) {
                            o6.d_2.a.b(e);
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

    public final void finishPhase(Void result) {
        switch (this.phase) {
            default: {
                super.onPostExecute(result);
                SplashActivity activity = (SplashActivity) this.target;
                if (!activity.updateUrl.equals("")) {
                    new StartupTask(activity).execute(new Void[0]);
                } else {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }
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
        Void[] p2 = (Void[]) p;
        switch (this.phase) {
            case 0:
            case 1:
                runPhase();
                return null;
            default: {
                MainActivity activity = (MainActivity) this.target;
                String subAppid = activity.storage.getString("sub_app_id");
                if (!subAppid.equals("")) {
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
                        s_2 clientApiurl = ApiConstants.JSON;
                        t_2 builder = new t_2();
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        r_2.k(unit, "unit");
                        builder.r = b6.b_2.b(unit);
                        builder.s = b6.b_2.b(unit);
                        u_2 client = new u_2(builder);
                        s_2 mediaType = ApiConstants.JSON;
                        String str = ((MainActivity) this.target).apiUrl + "/get-click";
                        x_2 body = x_2.a(result.toString(), mediaType);
                        w_2 request = new w_2();
                        request.d(str);
                        request.c("POST", body);
                        androidx.appcompat.widget.w_2 req = request.a();
                        String response = new h_2(client, req, false).c().u.a();
                        if (!response.isEmpty()) {
                            result = new JSONObject(response);
                        }
                    } catch (Exception e) {
                        activity.clickId = null;
                    }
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
                super.onPostExecute((Boolean) p);
                MainActivity activity = (MainActivity) this.target;
                String uid = activity.uid = UUID.randomUUID().toString();
                activity.storage.putString("uid", uid);
                String encodedQuery = Uri.parse(activity.trackingUrl = activity.storage.getString("tracking_url")).getEncodedQuery();
                String trackingUrl;
                if (activity.trackingUrl.contains("{sub10}")) {
                    trackingUrl = activity.trackingUrl.replace("{sub10}", activity.uid);
                } else if (activity.trackingUrl.contains("{sub_10}")) {
                    trackingUrl = activity.trackingUrl.replace("{sub_10}", activity.uid);
                } else if (!e2.b_2.a(encodedQuery)) {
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
        this((o) activity, 1);
    }

    public StartupTask(o target, int phase) {
        super();
        this.phase = phase;
        this.target = target;
    }
}
