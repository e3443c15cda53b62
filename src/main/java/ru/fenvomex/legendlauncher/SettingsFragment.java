/*
 * Builds the settings tab: an about toast, two buttons that hand reinstallation to MainActivity
 * (loader codes 2 and 3), and a nickname dialog. The dialog fills its field with the name read
 * from the game's settings.ini through java.util.Properties. On OK it rewrites that file from a
 * fixed template with the typed name inserted.
 */
package ru.fenvomex.legendlauncher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SettingsFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settings = inflater.inflate(R.layout.fragment_settings, container, false);

        ImageButton aboutButton = settings.findViewById(R.id.button1);
        ImageButton reinstallClientButton = settings.findViewById(R.id.button2);
        ImageButton reinstallModPackButton = settings.findViewById(R.id.button3);
        ImageButton setNameButton = settings.findViewById(R.id.button4);

        // Both reinstall listeners go through this cast reference, so the host must be
        // MainActivity.
        final MainActivity ma = (MainActivity) getActivity();

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Версия игры: 2.0; " +
                        "Разработал ЛАУНЧЕР: EXAMPLE STUDIO; " +
                        "Все права защищены лицензией и авторским правом, " +
                        "внос взменение преследуется и наказывается по закону", Toast.LENGTH_SHORT).show();
            }
        });

        reinstallClientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ma.setReinstallClient();
            }
        });

        reinstallModPackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ma.setReinstallModPack();
            }
        });

        // A new dialog and input view are built on every tap, so the field always shows what the
        // file holds right now.
        setNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater li = LayoutInflater.from(getContext());
                View promptsView = li.inflate(R.layout.prompt, null);

                AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(getContext());
                mDialogBuilder.setView(promptsView);

                final EditText userInput = promptsView.findViewById(R.id.input_text);

                // Properties reads "name = Player" as key name with value Player, because spaces
                // around the separator are trimmed. A missing file throws FileNotFoundException,
                // which is caught, and a missing key returns null; either way the field is left
                // empty.
                try {
                    File f = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini");
                    Properties properties = new Properties();
                    try (FileInputStream in = new FileInputStream(f)) {
                        properties.load(in);
                    }
                    userInput.setText(properties.getProperty("name"));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Because the dialog can't be cancelled, only OK or the negative button closes it.
                mDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Toast.makeText(getContext(), userInput.getText(), Toast.LENGTH_SHORT).show();
                                        try {

                                            // The file is written to the same absolute path it was
                                            // read from above.
                                            String root = Environment.getExternalStorageDirectory().toString();

                                            // Overwrites the whole SAMP settings file with the new nickname
                                            FileOutputStream out = new FileOutputStream(new File(root + "/Android/data/com.rockstargames.gtasa/files/SAMP/", "settings.ini"), false);

                                            // Only the name varies. Every other setting the file
                                            // held is replaced by these fixed values, and the text
                                            // is inserted verbatim, so a typed line break would
                                            // add lines to the file.
                                            String text = "[client]\n" +
                                                    "name = " + userInput.getText() + "\n" +
                                                    "[debug]\n" +
                                                    "debug = false\n" +
                                                    "online = true\n" +
                                                    "[gui]\n" +
                                                    "Font = Arial.ttf\n" +
                                                    "FontSize = 30.0\n" +
                                                    "FontOutline = 2\n" +
                                                    "ChatPosX = 325.0\n" +
                                                    "ChatPosY = 25.0\n" +
                                                    "ChatSizeX = 1150.0\n" +
                                                    "ChatSizeY = 220.0\n" +
                                                    "ChatMaxMessages = 8\n" +
                                                    "HealthBarWidth = 60.0\n" +
                                                    "HealthBarHeight = 10.0";

                                            // getBytes uses the platform default charset. If the
                                            // SAMP folder doesn't exist, the FileOutputStream
                                            // constructor has already thrown FileNotFoundException
                                            // before this point.
                                            out.write(text.getBytes());
                                            out.flush();
                                            out.close();
                                            // This confirmation appears only after the write and
                                            // close have both returned.
                                            Toast.makeText(getContext(), "Ник: " + userInput.getText(), Toast.LENGTH_SHORT).show();

                                        } catch (IOException e) {
                                            // Concatenating with "" turns a null exception message
                                            // into the text "null" instead of failing.
                                            e.printStackTrace();
                                            Toast.makeText(getContext(), "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                })
                        .setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling only dismisses the dialog and leaves
                                        // settings.ini as it was.
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = mDialogBuilder.create();

                alertDialog.show();
            }
        });

        return settings;
    }
}
