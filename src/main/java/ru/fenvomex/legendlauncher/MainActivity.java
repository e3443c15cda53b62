/*
 * Hosts the launcher's one screen, in which four tab icons swap a fragment into fragment_place and
 * set plays_type. That flag decides whether the central plays button starts a download (0, home
 * tab) or opens the installed game (1, every other tab). On create it asks for storage write
 * access and sends one Volley GET for the info JSON, whose entries overwrite the public static
 * download URL fields. Child fragments call back in: SelectFragment stores the install choice
 * through setCacheInt, and SettingsFragment triggers the reinstall methods, which swap in a
 * LoadFragment carrying a "cache" code. openAPK and its static helpers depend on the context and
 * activity statics set in onCreate.
 */
package ru.fenvomex.legendlauncher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * 0 makes the plays button install and 1 makes it launch. The tab listeners and openAPK set
     * it; onCreate resets it to 0 only on a fresh start.
     */
    private int plays_type = 0;
    /**
     * Changed only through setCacheInt from SelectFragment. It stays 0 until the user taps a
     * choice and goes unchanged into the "cache" argument, while the reinstall methods pass the
     * fixed codes 2 and 3 instead.
     */
    private int caches_types = 0;

    private ImageButton plays = null;
    private ImageView settings_button = null;
    private ImageView home_button = null;
    private ImageView donate_button = null;
    private ImageView servers_button = null;
    /**
     * The permission request and the app-settings launch share this code, so
     * onRequestPermissionsResult and onActivityResult both branch on the value 0.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private RequestQueue mQueue;
    /**
     * These defaults hold until the info response arrives. Being static, they belong to the
     * process, so a value fetched once outlives activity recreation.
     */
    public static String url_apk = "http://203.0.113.10/files/client.apk";
    public static String url_data = "http://203.0.113.10/files/data.zip";
    public static String url_lite = "http://203.0.113.10/files/lite.zip";
    public static String url_modpack = "http://203.0.113.10/files/modpack.zip";
    public static String url_obb = "http://203.0.113.10/files/obb.zip";
    public static String url_info = "https://launcher.example/mobile_launcher/info.json";
    /**
     * Assigned in every onCreate so that the static OpenNewVersionFull and getUriFromFileFull can
     * reach the latest instance; those helpers must not run before onCreate.
     */
    private static Context context;
    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        plays = findViewById(R.id.plays);
        settings_button = findViewById(R.id.settings_button);
        home_button = findViewById(R.id.home_button);
        donate_button = findViewById(R.id.donate_button);
        servers_button = findViewById(R.id.servers_button);

        MainActivity.context = MainActivity.this;
        activity = MainActivity.this;

        // On recreation the fragment manager restores the previous fragment itself, and replacing
        // it here would throw that state away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, new SelectFragment()).commit();
            plays.setBackground(getResources().getDrawable(R.drawable.download));
            home_button.setImageResource(R.drawable.home_click);
            settings_button.setImageResource(R.drawable.settings);
            donate_button.setImageResource(R.drawable.donate);
            servers_button.setImageResource(R.drawable.status);
            plays_type = 0;
        }

        // Checked on every create. A refusal does not stop setup; it only routes through the
        // rationale and settings flow below.
        if(!hasPermissions()) {
            requestPermissionWithRationale();
        }

        mQueue = Volley.newRequestQueue(this);

        // Download links are replaced by those from the remote info file
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_info, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Every entry overwrites all five URLs, so with several entries the last one
                    // wins. A missing key makes getString throw partway, which leaves the fields
                    // already assigned from that entry changed.
                    JSONArray array = response.getJSONArray("info");
                    for(int i = 0; i < array.length(); ++i) {
                        JSONObject object = array.getJSONObject(i);
                        url_apk = object.getString("url_apk");
                        url_obb = object.getString("url_obb");
                        url_lite = object.getString("url_lite");
                        url_data = object.getString("url_data");
                        url_modpack = object.getString("url_modpack");
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and the remaining URL fields keep their
                    // earlier values.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure is only logged, so the defaults above stay in use.
                error.printStackTrace();
            }
        });

        // The request runs asynchronously, so a plays tap before the response arrives sees the
        // default URL values.
        mQueue.add(request);

       plays.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Either game file on its own counts as installed. For example, if only the obb
               // exists, the user gets the "already installed" toast and no download starts.
               if(plays_type == 0) {
                   String path = Environment.getExternalStorageDirectory() +  "/Android/obb/com.rockstargames.gtasa/main.8.com.rockstargames.gtasa.obb";
                   String path2 = Environment.getExternalStorageDirectory() +  "/Android/data/com.rockstargames.gtasa/files/texdb/gta3.img";
                   File gta_file = new File(path);
                   File data_file = new File(path2);

                   if (gta_file.exists()) {
                       Toast.makeText(getApplication(), "Игра уже установлена. " +
                               "Перейдите в 'Статус' и воспользуйтесь кнопкой Play(Геймпад)", Toast.LENGTH_SHORT).show();
                   } else if(data_file.exists()) {
                       Toast.makeText(getApplication(), "Игра уже установлена. " +
                               "Перейдите в 'Статус' и воспользуйтесь кнопкой Play(Геймпад)", Toast.LENGTH_SHORT).show();
                   } else if (!gta_file.exists() || !data_file.exists()) {
                       // Reached only when neither file exists. The stored lite/full choice rides
                       // along as the "cache" argument.
                       LoadFragment loadFragment = new LoadFragment();
                       Bundle bundle = new Bundle();
                       bundle.putInt("cache", caches_types);
                       loadFragment.setArguments(bundle);
                       getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, loadFragment).commit();
                   }
               } else if (plays_type == 1) {
                   String path = Environment.getExternalStorageDirectory() +  "/Android/obb/com.rockstargames.gtasa/main.8.com.rockstargames.gtasa.obb";
                   String path2 = Environment.getExternalStorageDirectory() +  "/Android/data/com.rockstargames.gtasa/files/texdb/gta3.img";

                   File gta_file = new File(path);
                   File data_file = new File(path2);
                   // If the launch intent is null, meaning no launchable package of that name, the
                   // tap does nothing at all.
                   if (gta_file.exists()) {
                       Intent intent = getPackageManager().getLaunchIntentForPackage("com.rockstargames.gtasa");
                       if (null != intent) {
                           startActivity(intent);
                       }
                   } else if(data_file.exists()) {
                       Intent intent = getPackageManager().getLaunchIntentForPackage("com.rockstargames.gtasa");
                       if (null != intent) {
                           startActivity(intent);
                       }
                   } else if (!gta_file.exists()) {
                       Toast.makeText(getApplication(), "Игра не установлена. " +
                               "Перейдите в 'Начало' и установите игру", Toast.LENGTH_SHORT).show();
                   } else if(!data_file.exists()) {
                       Toast.makeText(getApplication(), "Игра не установлена. " +
                               "Перейдите в 'Начало' и установите игру", Toast.LENGTH_SHORT).show();
                   }
               }
           }
       });

       // The home tab is the only one that puts the plays button back into install mode
       // (plays_type 0) with the download background.
       home_button.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               home_button.setImageResource(R.drawable.home_click);
               settings_button.setImageResource(R.drawable.settings);
               donate_button.setImageResource(R.drawable.donate);
               servers_button.setImageResource(R.drawable.status);
               plays.setBackground(getResources().getDrawable(R.drawable.download));
               plays_type = 0;
               SelectFragment selectFragment = new SelectFragment();
               getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, selectFragment).commit();
           }
       });

        // Settings, donate and servers all switch to launch mode (plays_type 1). Each highlights
        // its own icon and changes home to the nachalo image.
        settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home_button.setImageResource(R.drawable.nachalo);
                settings_button.setImageResource(R.drawable.settings_click);
                donate_button.setImageResource(R.drawable.donate);
                servers_button.setImageResource(R.drawable.status);
                plays.setBackground(getResources().getDrawable(R.drawable.play));
                plays_type = 1;
                SettingsFragment settingsFragment = new SettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, settingsFragment).commit();
            }
        });

        donate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home_button.setImageResource(R.drawable.nachalo);
                settings_button.setImageResource(R.drawable.settings);
                donate_button.setImageResource(R.drawable.donate_click);
                servers_button.setImageResource(R.drawable.status);
                plays.setBackground(getResources().getDrawable(R.drawable.play));
                plays_type = 1;
                DonateFragment donateFragment = new DonateFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, donateFragment).commit();
            }
        });

        servers_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home_button.setImageResource(R.drawable.nachalo);
                settings_button.setImageResource(R.drawable.settings);
                donate_button.setImageResource(R.drawable.donate);
                servers_button.setImageResource(R.drawable.status_click);
                plays.setBackground(getResources().getDrawable(R.drawable.play));
                plays_type = 1;
                ServersFragment serversFragment = new ServersFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, serversFragment).commit();
            }
        });
    }

    /**
     * Returns false as soon as any listed permission is not granted. On API levels below 23 the
     * check reflects the install-time grant.
     */
    private boolean hasPermissions() {
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        for (String perm: permissions) {
            if (checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runtime requests exist only from API 23. Below that nothing is requested, and no result
     * callback follows.
     */
    private void requestPerms() {
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * allGranted becomes true only for request code 0 when every result is granted. An empty
     * grantResults, which arrives when the request is interrupted, also leaves it true, so nothing
     * is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = false;
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                allGranted = true;
                for (int i : grantResults)
                {
                    allGranted = allGranted && (i == PackageManager.PERMISSION_GRANTED);
                }
                break;
        }

        // If the rationale is still allowed, the user only denied once and gets a short toast.
        // Otherwise the permission counts as permanently denied, and the app details settings are
        // opened.
        if ((!allGranted) && Build.VERSION.SDK_INT >= 23)
        {
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                Toast.makeText(MainActivity.this, "Storage Permissions denied.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                showNoStoragePermissionSnackbar();
            }
        }
    }

    /**
     * The name says snackbar, but it opens app settings first and then shows a toast over the
     * transition.
     */
    public void showNoStoragePermissionSnackbar()
    {
        openApplicationSettings();
        Toast.makeText(getApplicationContext(), "Open Permissions and grant the Storage permission", Toast.LENGTH_SHORT).show();
    }

    /**
     * The "package:" URI points the settings screen at this app. The shared request code lets
     * onActivityResult recognise the return.
     */
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, PERMISSION_REQUEST_CODE);
    }

    /**
     * Returning from settings with code 0 is consumed without calling super and without checking
     * the permission again. Other codes go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Either outcome of the rationale check leads to the same requestPerms call.
     */
    public void requestPermissionWithRationale() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPerms();
        } else {
            requestPerms();
        }
    }

    /**
     * Called from SettingsFragment. It swaps in the loader with code 2 and leaves plays_type and
     * the icons as the current tab set them.
     */
    public void setReinstallClient() {
        LoadFragment loadFragment = new LoadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cache", 2);
        loadFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, loadFragment).commit();
    }

    /**
     * Puts the UI into the servers-tab state first, then hands client.apk from the storage root to
     * the installer. That finishes this activity.
     */
    public void openAPK() {
        home_button.setImageResource(R.drawable.nachalo);
        settings_button.setImageResource(R.drawable.settings);
        donate_button.setImageResource(R.drawable.donate);
        servers_button.setImageResource(R.drawable.status_click);
        plays.setBackground(getResources().getDrawable(R.drawable.play));
        plays_type = 1;
        ServersFragment serversFragment = new ServersFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, serversFragment).commit();

        String path = Environment.getExternalStorageDirectory() + "/";
        MainActivity.OpenNewVersionFull(path);
    }

    /**
     * NEW_TASK is required because the start goes through a stored Context rather than this
     * instance. The read grant lets the installer open the content URI used on API 24 and above,
     * and finish removes the launcher behind the installer.
     */
    private static void OpenNewVersionFull(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriFromFileFull(location), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        activity.finish();
    }

    /**
     * location must end with a separator because "client.apk" is appended directly; openAPK passes
     * the storage root plus "/". From API 24 a file URI can't be shared, so FileProvider builds a
     * content URI under the "<package>.provider" authority; getUriForFile throws
     * IllegalArgumentException if its configured paths don't cover that file.
     */
    private static Uri getUriFromFileFull(String location) {
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(new File(location + "client.apk"));
        } else {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                    new File(location + "client.apk"));
        }
    }

    // 0 = lite; 1 = full
    public void setCacheInt(int caches_types) { this.caches_types = caches_types; }

    /**
     * Same as setReinstallClient but with cache code 3.
     */
    public void setReinstallModPack() {
        LoadFragment loadFragment = new LoadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cache", 3);
        loadFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, loadFragment).commit();
    }

    /**
     * Shows the servers list with a mod-pack success toast. It changes neither the icons nor
     * plays_type, so those keep whatever the current tab set.
     */
    public void setServersView() {
        ServersFragment serversFragment = new ServersFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, serversFragment).commit();
        Toast.makeText(this, "Вы успешно, установили мод-пак", Toast.LENGTH_SHORT).show();
    }

}
