/*
 * Shows a progress bar and a text while it runs one of four install chains, chosen by the cache
 * argument; each chain is a sequence of downloads and unzips that ends in a call on the host
 * MainActivity. Each chain is a method taking a step number. A step starts one DownloadTask or
 * UnzipTask and stores it in task, and that task's completion callback calls the same method with
 * the next step, so steps run strictly one after another. A failure callback only shows a Toast
 * and calls no further step, so the chain stops there. The retained instance keeps task when the
 * view is recreated, so a running chain is not restarted.
 */
package ru.fenvomex.legendlauncher;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

public class LoadFragment extends Fragment {
    /**
     * Both views are replaced each time onCreateView runs; the callbacks read these fields when
     * they fire, so they update whichever views are current.
     */
    private TextView TextProg = null;
    private ProgressBar progressBar = null;
    /**
     * Holds only the most recently started step's task. Earlier steps have already finished,
     * because each step starts from the previous one's completion callback, so this is the one
     * that onDestroy needs to cancel.
     */
    private AsyncTask<String, Integer, Boolean> task = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps task, and the null check in
        // onCreateView then stops a rotation from starting a second chain.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops the running step, and AsyncTask then skips
        // onPostExecute, so no completion callback starts a next step.
        if (task != null) task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load, container, false);
        TextProg = view.findViewById(R.id.textloads);
        progressBar = view.findViewById(R.id.progress);

        Bundle arguments = getArguments();
        // The chain starts only on the first view creation that has arguments. A missing cache key
        // reads as 0 and starts the Lite chain, and a value outside 0 to 3 starts nothing.
        if (arguments != null && task == null) {
            int cache = arguments.getInt("cache", 0);
            if(cache == 0) {
                DownloadLiteCache(0);
            } else if (cache == 1) {
                DownloadFullCache(0);
            } else if (cache == 2) {
                ReinstallClient(0);
            } else if (cache == 3) {
                ReinstallModPack(0);
            }
        }

        return view;
    }

    /**
     * Step 0 downloads modpack.zip, step 1 unzips it into Android/data under the storage root, and
     * step 2 asks the activity to show its servers view; any other step number does nothing.
     */
    private void ReinstallModPack(int step) {
        switch (step) {
            case 0: {
                // execute returns the task itself, so task refers to the running download; the two
                // strings are the URL and the file name, in the order DownloadTask reads them.
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                ReinstallModPack(1);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка мод-пака... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                // Only a Toast is shown and no next step is called, so the chain
                                // ends here.
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_modpack,
                        "modpack.zip"
                );
                break;
            }
            case 1: {
                // This path must name the file that step 0 saved, since DownloadTask put
                // modpack.zip directly under the same storage root.
                String srcFile = Environment.getExternalStorageDirectory() + "/modpack.zip";
                String path = Environment.getExternalStorageDirectory() + "/Android/data/";
                // Assigning the UnzipTask to task compiles only because it is also an AsyncTask
                // with String parameters, Integer progress and a Boolean result.
                task = new UnzipTask(new UnzipTask.UnzipListener() {
                    @Override
                    public void onUnzipComplete(File targetDir) {
                        ReinstallModPack(2);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        // setMax comes before setProgress because ProgressBar clamps progress to
                        // its current maximum, so a value above the maximum left by the download
                        // step would be cut down to it.
                        progressBar.setMax(500000);
                        progressBar.setProgress(progress);
                        TextProg.setText("Распаковка мод-пака... " + progress + "MB");
                    }

                    @Override
                    public void onUnzipFailure(String msg) {
                        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                    }
                }).execute(srcFile, path);
                break;
            }
            case 2: {
                ((MainActivity)getActivity()).setServersView();
                break;
            }
        }
    }

    /**
     * Step 0 downloads client.apk, step 1 downloads data.zip, step 2 unzips data.zip into
     * Android/data, and step 3 calls openAPK on the activity; step 2 reads the file that step 1
     * just wrote.
     */
    private void ReinstallClient(int step) {
        switch (step) {
            case 0: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                ReinstallClient(1);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка клиента... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_apk,
                        "client.apk"
                );
                break;
            }
            case 1: {
                // A new DownloadTask is built here because an AsyncTask instance can be executed
                // only once.
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                ReinstallClient(2);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка доп. файлов... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_data,
                        "data.zip"
                );
                break;
            }
            case 2: {
                // client.apk is not unpacked by this chain; only data.zip is, and step 3 then
                // calls openAPK.
                String srcFile = Environment.getExternalStorageDirectory() + "/data.zip";
                String path = Environment.getExternalStorageDirectory() + "/Android/data/";
                task = new UnzipTask(new UnzipTask.UnzipListener() {
                    @Override
                    public void onUnzipComplete(File targetDir) {
                        ReinstallClient(3);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        progressBar.setMax(100000);
                        progressBar.setProgress(progress);
                        TextProg.setText("Распаковка доп. файлов... " + progress + "MB");
                    }

                    @Override
                    public void onUnzipFailure(String msg) {
                        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                    }
                }).execute(srcFile, path);
                break;
            }
            case 3: {
                ((MainActivity) getActivity()).openAPK();
                break;
            }
        }
    }

    /**
     * Step 0 downloads lite.zip, step 1 client.apk and step 2 data.zip; step 3 unzips lite.zip and
     * step 4 unzips data.zip, both into Android/data, and step 5 calls openAPK. All three
     * downloads finish before any unzip starts, so a failed download stops the chain before
     * anything is unpacked.
     */
    private void DownloadLiteCache(int step) {
        switch (step) {
            case 0: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                DownloadLiteCache(1);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка Lite кеша... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                // Only this Toast puts a label before the message; the other
                                // failure Toasts show the message alone.
                                Toast.makeText(getContext(), "Ошибка: " + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_lite,
                        "lite.zip"
                );
                break;
            }
            case 1: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                DownloadLiteCache(2);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка клиента... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_apk,
                        "client.apk"
                );
                break;
            }
            case 2: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                DownloadLiteCache(3);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка доп. файлов... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_data,
                        "data.zip"
                );
                break;
            }
            case 3: {
                // Both paths are built from the same storage root that DownloadTask wrote to, so
                // lite.zip here is the file from step 0.
                String srcFile = Environment.getExternalStorageDirectory() + "/lite.zip";
                String path = Environment.getExternalStorageDirectory() + "/Android/data/";
                task = new UnzipTask(new UnzipTask.UnzipListener() {
                    @Override
                    public void onUnzipComplete(File targetDir) {
                        DownloadLiteCache(4);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        progressBar.setMax(1150000);
                        progressBar.setProgress(progress);
                        TextProg.setText("Распаковка кеша... " + progress + "MB");
                    }

                    @Override
                    public void onUnzipFailure(String msg) {
                        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                    }
                }).execute(srcFile, path);
                break;
            }
            case 4: {
                String srcFile = Environment.getExternalStorageDirectory() + "/data.zip";
                String path = Environment.getExternalStorageDirectory() + "/Android/data/";
                task = new UnzipTask(new UnzipTask.UnzipListener() {
                    @Override
                    public void onUnzipComplete(File targetDir) {
                        DownloadLiteCache(5);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        // On the first update of this archive this replaces the maximum left by
                        // step 3, so the bar's scale restarts for data.zip.
                        progressBar.setMax(50000);
                        progressBar.setProgress(progress);
                        TextProg.setText("Распаковка доп. файлов... " + progress + "MB");
                    }

                    @Override
                    public void onUnzipFailure(String msg) {
                        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                    }
                }).execute(srcFile, path);
                break;
            }
            // Reached only when both unzips have completed.
            case 5: {
                ((MainActivity)getActivity()).openAPK();
                break;
            }
        }
    }

    /**
     * Same shape as the Lite chain, but the first archive is obb.zip from url_obb, and step 3
     * unzips it into Android/obb instead of Android/data; client.apk and data.zip are fetched, and
     * data.zip unpacked, as in the Lite chain, then openAPK runs.
     */
    private void DownloadFullCache(int step) {
        switch (step) {
            case 0: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                DownloadFullCache(1);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка Full кеша... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_obb,
                        "obb.zip"
                );
                break;
            }
            case 1: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                DownloadFullCache(2);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка клиента... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_apk,
                        "client.apk"
                );
                break;
            }
            case 2: {
                task = new DownloadTask(
                        new DownloadTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(File saveTo) {
                                DownloadFullCache(3);
                            }

                            @Override
                            public void onProgressUpdate(int progress) {
                                progressBar.setProgress(progress);
                                TextProg.setText("Загрузка доп. файлов... " + progress + "%");
                            }

                            @Override
                            public void onDownloadFailure(String msg) {
                                Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }).execute(
                        MainActivity.url_data,
                        "data.zip"
                );
                break;
            }
            case 3: {
                String srcFile = Environment.getExternalStorageDirectory() + "/obb.zip";
                // This is the only unzip step in any chain whose target is Android/obb; all the
                // others use Android/data.
                String path = Environment.getExternalStorageDirectory() + "/Android/obb/";
                task = new UnzipTask(new UnzipTask.UnzipListener() {
                    @Override
                    public void onUnzipComplete(File targetDir) {
                        DownloadFullCache(4);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        progressBar.setMax(1150000);
                        progressBar.setProgress(progress);
                        TextProg.setText("Распаковка кеша... " + progress + "MB");
                    }

                    @Override
                    public void onUnzipFailure(String msg) {
                        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                    }
                }).execute(srcFile, path);
                break;
            }
            case 4: {
                String srcFile = Environment.getExternalStorageDirectory() + "/data.zip";
                String path = Environment.getExternalStorageDirectory() + "/Android/data/";
                task = new UnzipTask(new UnzipTask.UnzipListener() {
                    @Override
                    public void onUnzipComplete(File targetDir) {
                        DownloadFullCache(5);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        progressBar.setMax(50000);
                        progressBar.setProgress(progress);
                        TextProg.setText("Распаковка доп. файлов... " + progress + "MB");
                    }

                    @Override
                    public void onUnzipFailure(String msg) {
                        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_SHORT).show();
                    }
                }).execute(srcFile, path);
                break;
            }
            // Runs only after the obb and data archives have both been unpacked, each step having
            // been started by the previous one's completion callback.
            case 5: {
                ((MainActivity)getActivity()).openAPK();
                break;
            }
        }
    }
}
