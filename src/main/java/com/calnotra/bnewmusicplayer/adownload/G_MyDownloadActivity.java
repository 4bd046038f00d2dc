/*
 * Lists the .mp3 and .m4a files found in three download directories, plays them through the bound
 * background play service, and offers per-row actions: add to playlist, share, set as ringtone and
 * delete. onCreate fills downloadQqList, which the adapter wraps, one directory at a time. A tap
 * hands that same list to the service as its play list and starts the chosen song. Deleting a song
 * first drops it from the service play list, then removes the file directly or through MediaStore.
 * On Android R and later it may instead wait for the system consent dialog, whose result
 * onActivityResult applies using deletePosition; setting a ringtone needs the write-settings
 * permission, asked for through a settings screen with request code 1.
 */
package com.calnotra.bnewmusicplayer.adownload;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService;
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity;
import com.calnotra.bnewmusicplayer.autil.BarUtils;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.playlist.AddToPlaylistDialog;
import com.calnotra.bnewmusicplayer.playlist.Song;
import com.dsfgfgf.vipnewfsmusigfg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class G_MyDownloadActivity extends G_BaseMusicMediaPlayerActivity implements G_MyDownloadQqRecyclerViewAdapter.OnItemClickListener, G_OnMoreClickListener {

    String TAG = G_LogHelper.makeLogTag(G_MyDownloadActivity.class);
    private RecyclerView downloadRecyclerView;

    /**
     * Backing list that the adapter, the service play list and deletion all work on; every add or
     * remove must be followed by a notify call on the adapter before the rows redraw.
     */
    private List<Music> downloadQqList = new ArrayList<>();
    private G_MyDownloadQqRecyclerViewAdapter myDownloadQqRecyclerViewAdapter;
    private ImageView ivBack;
    private ImageView empty;
    private ImageView ivFolder;
    private ClipboardManager cm;
    private ClipData mClipData;

    private TextView textView;
    /** The row whose file waits for the user's consent to the system delete request. */
    private int deletePosition;

    public G_MyDownloadActivity() {
        new G_SimpleBackgroundPlayService().new SimplePlayBinder();
        G_MyApplication.Companion.getMFreeMusic().getPopupProbability();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_activity_my_download);
        BarUtils.setStatusBarLightMode(this, Constants.isLightMode);
        downloadRecyclerView = findViewById(R.id.rv_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ivBack = findViewById(R.id.iv_lf_icon);
        ivFolder = findViewById(R.id.iv_right_icon);
        empty = findViewById(R.id.empty);
        TextView cache_musics = findViewById(R.id.title_download);

        downloadRecyclerView.setHasFixedSize(true);
        downloadRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The cast holds because downloadQqList is created as an ArrayList; the adapter keeps this
        // same list, so songs appended by getDownloadKugouMusics show once the adapter is
        // notified.
        myDownloadQqRecyclerViewAdapter = new G_MyDownloadQqRecyclerViewAdapter((ArrayList<Music>) downloadQqList);
        myDownloadQqRecyclerViewAdapter.notifyDataSetChanged();
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        //load downloaded music from the known download directories
        getDownloadKugouMusics(G_FileUtils.getBaseDirectory() + "/Music");
        getDownloadKugouMusics(G_FileUtils.getKugouBaseDirectory());
        getDownloadKugouMusics(G_FileUtils.getBaseDirectory() + "/AFreeMusic");

        // Songs are appended directory by directory and each directory is sorted on its own, so
        // the list is newest first within a directory but not across all three. The empty image is
        // only shown here and after a delete leaves the list empty; nothing in this class hides it
        // again.
        if (downloadQqList.size() == 0) {
            empty.setVisibility(View.VISIBLE);
        }
        downloadRecyclerView.setAdapter(myDownloadQqRecyclerViewAdapter);
        myDownloadQqRecyclerViewAdapter.setOnItemClickListener(this);
        myDownloadQqRecyclerViewAdapter.setOnMoreClickListener(this);


        //返回键
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The folder icon opens a dialog showing the download folder, with a copy button that puts
        // a plain-text clip on the clipboard.
        ivFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(G_MyDownloadActivity.this);
                alertDialog.setTitle("Download Dir")
                        .setMessage("Music downloaded  folder:  /Music/")
                        .setNegativeButton("copy", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                mClipData = ClipData.newPlainText("Label", "Music");
                                cm.setPrimaryClip(mClipData);
                                dialog.dismiss();
                                G_ToastUtils.commonToast(getApplicationContext(), "Already pasted to clipboard");
                            }
                        });
                alertDialog.create().show();

            }
        });
        initGoneView();
        Handler handler = new Handler();
        // Handler() binds to the looper of the thread running onCreate, so Constants.showLocal
        // runs on the main thread about 200 ms after setup.
        handler.postDelayed(() -> Constants.showLocal(), 200);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The binder is null while the service is not bound; then this activity is not added as a
        // playback listener.
        if (getSimplePlayServiceBinder()!=null){
            getSimplePlayServiceBinder().getService().addMediaPlayBackListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        G_LogHelper.d(TAG,"onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        G_LogHelper.d(TAG,"onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        G_LogHelper.d(TAG,"onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0x101 comes from the system delete request: the row goes once the user
        // agrees.
        if (requestCode == 0x101 && resultCode == RESULT_OK) {
            downloadQqList.remove(deletePosition);
            myDownloadQqRecyclerViewAdapter.notifyDataSetChanged();
        }
        // Request code 1 is the return from the write-settings screen opened in
        // onMoreClickListener; the permission is checked again with canWrite rather than taken
        // from resultCode.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    Settings.System.canWrite(getApplicationContext())) {
                G_ToastUtils.commonToast(getApplicationContext(), "The permission settings are successful, you can set the ringtone now");
            } else {
                G_ToastUtils.commonToast(getApplicationContext(), "No ringtones can be set without permission");
            }

        }
    }


    //fresh download collection
    public void getDownloadKugouMusics(String dir) {
        // A missing directory is skipped without a message, and listFiles returns null when the
        // path cannot be listed, which also ends the scan.
        File directory = new File(dir);

        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            List<File> fileList = new ArrayList<>(Arrays.asList(files));
            // Removes subdirectories and other non-files; i is stepped back after each removal so
            // the element that shifts into index i is still checked.
            for (int i = 0; i < fileList.size(); i++) {
                if (!fileList.get(i).isFile()) {
                    fileList.remove(i);
                    i--;
                }
            }
            File[] regularFiles = new File[fileList.size()];
            fileList.toArray(regularFiles);

            // Only regular files reach the sort, so subdirectories never become songs.
            files = G_FileUtils.sortByDownloadRecentDate(regularFiles); // get sorted by download date

            for (File file : files) {
                Music music = new Music();
                String filename = file.getName();
                // Only lower-case .mp3 and .m4a suffixes match; any other file is skipped without
                // creating an entry.
                if (filename.endsWith(".mp3") || filename.endsWith(".m4a")) {
                    // The song name is everything before the last dot: "a.b.mp3" splits into
                    // ["a","b","mp3"], length 3, and gives "a.b"; "song.mp3" gives ["song","mp3"]
                    // and takes the else branch, giving "song".
                    String[] songItem = filename.split("\\.");
                    if (songItem.length > 2) {
                        StringBuilder songName = new StringBuilder(songItem[0]);
                        for (int i = 1; i < songItem.length - 1; i++) {
                            songName.append(".").append(songItem[i]);
                        }
                        music.setSongName(songName.toString());
                    } else {
                        music.setSongName(songItem[0]);
                    }

                    music.setLocalPath(file.getPath());
                    music.setPlatform(Music.Platform.KG);
                    music.setType(Music.Type.LOCAL);
                    downloadQqList.add(music);
                }
            }
            // One notify per scanned directory, so rows appear after each of the three calls in
            // onCreate.
            myDownloadQqRecyclerViewAdapter.notifyDataSetChanged();
        }
    }


    private void initGoneView() {

        textView = findViewById(R.id.g_tv_vip_kg_majia_gone);
        textView.setVisibility(View.GONE);


    }

    @Override
    public void onItemClick(Music song) {
        // A song without a local path cannot be played from this list, so only an error toast is
        // shown.
        if (song == null || song.getLocalPath() == null) {
            G_ToastUtils.sourceExceptionToast(this);

        } else {
            //check double click
            if (!G_ClickDurationUtil.INSTANCE.isFastDoubleClick()) {
                //set play list
                if (getSimplePlayServiceBinder()!=null){
                    getSimplePlayServiceBinder().getService().setPlayList(downloadQqList);
                }
                // The index is found with indexOf on downloadQqList, the same list just given to
                // the service, so it matches the play list position.
                start(song, downloadQqList.indexOf(song));
            }
            G_ToastUtils.playingSongToast(this, song.getSongName());
        }
        Constants.showLocal();
    }


    /**
     * add list, share , use as ringtone,delete
     */
    @Override
    public void onMoreClickListener(Music music, int position) {
        String localPath = music.getLocalPath();
        new AlertDialog.Builder(this)
                .setItems(R.array.qq_download_more, (dialog, which) -> {
                    // Case numbers are indexes into R.array.qq_download_more, so they follow that
                    // array's order: 0 add to playlist, 1 share, 2 ringtone, 3 delete.
                    switch (which) {
                        case 0:
                            // getId returns 0 when MediaStore has no row for the path, so the Song
                            // is built with id 0 in that case.
                            Song songEntity = new Song(music.getSongName(), music.getSingerName(), music.getLocalPath(), getId(music.getLocalPath()));
                            AddToPlaylistDialog dialogAddToPlaylist = AddToPlaylistDialog.create(songEntity);
                            dialogAddToPlaylist.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                            break;

                        case 3:
                            //confirm delete
                            confirmDeleteMusic(music, position);
                            break;
                        case 1:
                            //share
                            shareMusic(music.getLocalPath());
                            break;
                        case 2:
                            //for Ringtone
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                    !Settings.System.canWrite(getApplicationContext())) {
                                G_ToastUtils.commonToast(G_MyDownloadActivity.this, "Missing permission, please grant permission and set ringtone again");
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, 1);
                            } else {
                                setRingtone(G_MyDownloadActivity.this, getId(localPath));
                            }
                            break;

                    }
                }).show();
    }

    //set the song with the given MediaStore id as the ringtone
    private void setRingtone(Context context, long id) {

        ContentResolver resolver = context.getContentResolver();
        // The URI written to the setting is built from the id up front; the query below only
        // confirms that a matching audio row exists.
        Uri newUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        Cursor cursor;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.TITLE},
                    MediaStore.Audio.Media._ID + "=?",
                    new String[]{String.valueOf(id)}, null);
        } catch (SecurityException c) {
            // A SecurityException on the query ends the method with no toast and no setting
            // change.
            return;
        }
        try {
            // The ringtone is written only when exactly one row has this id; a null cursor or an
            // id matching no row leaves the setting unchanged and shows nothing.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                //write the ringtone system setting
                Settings.System.putString(resolver, Settings.System.RINGTONE, newUri.toString());
                Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

    }

    //share music to other apps
    private void shareMusic(String musicPath) {
        File shareFile = new File(musicPath);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        Uri uri;

        //file:// uris can't be shared from Android N on, use the FileProvider there
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // The authority must equal a FileProvider authority declared for this app, and the
            // file must lie under a path that provider exposes; otherwise getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(this, "com.dsfgfgf.vipnewfsmusigfg.fileprovider", shareFile);
        } else {
            uri = Uri.fromFile(shareFile);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(shareIntent, "Share"));

    }


    /**
     * Asks before deleting the song at position. The song playing can't be deleted; any other
     * entry for that file leaves the service play list first.
     */
    private void confirmDeleteMusic(Music music, int position) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure to delete this song?")
                .setPositiveButton("Yes", (dialog, which) -> {

                    String path = music.getLocalPath();
                    // The playing-song check runs only when the service is bound and its play list
                    // is not empty; otherwise the file is deleted without it.
                    if (getSimplePlayServiceBinder()!=null && !getSimplePlayServiceBinder().getService().getPlayList().isEmpty()) {
                        //can't remove a playing music
                        Music playing = getSimplePlayServiceBinder().getService().getCurrentPlayingMusic();
                        // Songs are compared by local path, so any entry pointing at the playing
                        // file is refused.
                        if (playing != null && path.equals(playing.getLocalPath())) {

                            G_ToastUtils.commonToast(G_MyDownloadActivity.this, "This song is playing and cannot be deleted");
                            return;
                        }
                        // Entries for this path leave the service play list before the file goes,
                        // so playback cannot later move onto the deleted file.
                        getSimplePlayServiceBinder().getService().removeDeletedMusicFromPlayList(path);
                    }


                    File file = new File(path);
                    // A plain file delete is tried first; MediaStore is used only when it returns
                    // false.
                    if (!file.delete()) {
                        // The id is 0 when MediaStore has no row for the path.
                        long _id = getId(path);
                        try {
                            try {
                                getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id),
                                        MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(_id)});
                            } catch (SecurityException c) {


                                // From Android R on, deleting media this app may not own needs the
                                // user's consent. That consent is requested through the system
                                // delete dialog, with request code 0x101, and the row stays until
                                // the user agrees. Before R the file can't be deleted, and the row
                                // stays.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    List<Uri> uriList = new ArrayList<>();
                                    uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id));
                                    PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), 0x101, null, 0, 0, 0, null);
                                    deletePosition = position;
                                    return;
                                }
                                Toast.makeText(G_MyDownloadActivity.this, "delete failed", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Observers of the external audio URI are told to reload after a
                            // MediaStore delete that did not throw.
                            getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);

                        } catch (Exception f) {
                            // Any exception other than the inner SecurityException shows this
                            // toast, and execution then continues to remove the row below.
                            Toast.makeText(G_MyDownloadActivity.this, "delete failed", Toast.LENGTH_LONG).show();
                        }
                    }

                    // The row goes here after a direct file delete, a MediaStore delete or the
                    // toast above; position is the one the adapter passed when the menu opened.
                    downloadQqList.remove(position);
                    myDownloadQqRecyclerViewAdapter.notifyItemRemoved(position);
                    myDownloadQqRecyclerViewAdapter.notifyDataSetChanged();
                    if (downloadQqList.size() <= 0) {
                        empty.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    //get MediaStore Id
    private long getId(String path) {

        Cursor cursor;
        long id = 0;
        Uri mUri;

        // getContentUriForPath chooses the internal or external audio content URI according to the
        // path's volume.
        mUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows are matched on the DATA column equal to the full path; with no match, or a null
        // cursor, the method returns 0.
        cursor = getContentResolver().query(mUri, null, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {

            return 0;
        }

        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            // getColumnIndex looks up _ID by name, since the query asked for every column through
            // a null projection.
            int index = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            id = cursor.getLong(index);
        }
        cursor.close();
        return id;
    }


}
