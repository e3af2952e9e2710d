/*
 * Shows a list of albums and, depending on the mode read from the intent, does one of three
 * things: it loads the phone's albums, waits for the printer's storage before loading the
 * printer's albums, or reuses the albums PhotoController already holds. The loaded AlbumSet
 * reaches onLoaded through the AlbumSetCallback, which builds the adapter. Taps then go to
 * onAlbumClick, whose action again depends on the mode. Photos move between screens through
 * PhotoController's pending collection: mode 1 sets it before opening the copy screen, and mode 3
 * takes it in onCreate. Rename and delete requests come from the adapter's action listener and
 * redraw the list through refreshOnSuccess.
 */
package jp.calvanor.photolibrary.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.PrinterStorageDialogController;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.AlbumSet;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;
import jp.calvanor.photolibrary.view.parts.AlbumListAdapter;

/**
 * アルバム一覧画面<br>
 * INTENT_KEY_INDEX 1: スマートフォンのアルバム(選んだアルバムをプリンターへコピー)、2: プリンターのアルバム
 * (名前変更・削除)、3: 選択中の写真を追加するアルバムを選ぶ、4: コピー先のアルバムを選んで返す
 */
public class AlbumListActivity extends WiFiDirectActivity implements PhotoController.AlbumSetCallback,
        PrinterStorageDialogController.StorageDialogCallback, AlbumListAdapter.AlbumActionListener, DialogCallback {

    /**
     * One of 1 to 4 as listed above; any other value from the intent takes the same path as 4 in
     * onCreate, and a tap then does nothing because no switch case matches.
     */
    private int mode;
    /**
     * Null until onLoaded runs; the list has no adapter before then, so no tap can reach
     * onAlbumClick without it.
     */
    private AlbumSet albums;
    private AlbumListAdapter adapter;
    /**
     * Created only in mode 2, which is why onDestroy checks it for null before cancelling.
     */
    private PrinterStorageDialogController observer;
    /**
     * Mode 3: the photos to add, handed over by the thumbnail screen through the controller.
     */
    private SelectedPhotoCollection selection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Defaults to 1, the phone's albums, when the intent carries no index.
        mode = getIntent().getIntExtra("INTENT_KEY_INDEX", 1);
        ((ListView) findViewById(R.id.albumListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAlbumClick(position);
            }
        });

        PhotoController controller = PhotoController.getInstance(this);
        if (mode == 1) {
            setTitle(R.string.title_smartphone_albums);
            // The spinner is dismissed by onLoaded or onError, whichever the load ends with.
            ProgressHolder.forActivity(this).show();
            controller.loadDeviceAlbums(this);
        } else if (mode == 2) {
            setTitle(R.string.title_albums);
            // Its onFinish answer starts the printer album load, and its onChoice answer closes
            // this screen.
            observer = new PrinterStorageDialogController(this, 0);
            observer.setCallback(this);
        } else {
            setTitle(R.string.title_select_album);
            // Read once here and held in selection for the tap in mode 3.
            selection = (SelectedPhotoCollection) controller.takePendingCollection();
            // The albums the album screen came from know which one it shows, so it is not offered.
            if (mode == 3 && controller.getAlbums() != null) {
                onLoaded(controller.getAlbums());
            } else {
                // Mode 4, and mode 3 when the controller holds no albums, load the printer's
                // albums directly without waiting for the storage controller.
                onFinish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            observer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The printer's storage is ready: its albums are loaded.
     */
    @Override
    public void onFinish() {
        ProgressHolder.forActivity(this).show();
        // The result comes back to this activity through onLoaded or onError.
        PhotoController.getInstance(this).loadPrinterAlbums(this);
    }

    @Override
    public void onChoice(int code) {
        finish();
    }

    @Override
    public void onLoaded(AlbumSet albumSet) {
        ProgressHolder.forActivity(this).dismiss();
        albums = albumSet;
        // The adapter also gets the mode, and this activity receives its rename and delete
        // requests as the action listener.
        adapter = new AlbumListAdapter(this, albums, mode);
        adapter.setActionListener(this);
        ((ListView) findViewById(R.id.albumListView)).setAdapter(adapter);
    }

    @Override
    public void onError(AppError error) {
        ProgressHolder.forActivity(this).dismiss();
        ErrorDialogHelper.showError(this, error, true);
    }

    private void onAlbumClick(int position) {
        // Positions are resolved among enabled albums only, the same set that albums.disable takes
        // a deleted album out of.
        Album album = albums.getEnabledAt(position);
        Intent intent;
        switch (mode) {
            case 1:
                // The phone album's photos are handed over through the controller's pending
                // collection rather than through the intent.
                PhotoController.getInstance(this).setPendingCollection(new SelectedPhotoCollection(album.getPhotos()));
                startActivity(new Intent(this, CopyToPrinterActivity.class));
                break;
            case 2:
                intent = new Intent(this, AlbumThumbnailActivity.class);
                // Only the list position travels in the intent, not the album itself.
                intent.putExtra("key_album_index", position);
                startActivity(intent);
                break;
            case 3:
                ProgressHolder.forActivity(this).show();
                // The selection held since onCreate is passed with true, and the screen closes
                // only once the update succeeds.
                PhotoController.getInstance(this).updateAlbum(selection, album, true, finishOnSuccess());
                break;
            case 4:
                intent = new Intent();
                // The chosen album travels back in the result under Album.CLASS_NAME.
                intent.putExtra(Album.CLASS_NAME, album);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onRenameAlbum(final Album album) {
        final EditText nameText = new EditText(this);
        nameText.setText(album.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.album_rename)
                .setView(nameText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new name is set on the album object before the printer call; a
                        // failed call only shows an error and does not redraw the list.
                        album.setName(nameText.getText().toString());
                        // renameAlbum writes the album's name and date to the printer.
                        PhotoController.getInstance(AlbumListActivity.this).renameAlbum(album, refreshOnSuccess(album, false));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onDeleteAlbum(final Album album) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.album_delete)
                .setMessage(getString(R.string.dialog_message_delete_album, album.getName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true makes the success callback disable the album and drop its
                        // expanded state before redrawing.
                        PhotoController.getInstance(AlbumListActivity.this).deleteAlbum(album, refreshOnSuccess(album, true));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A deleted album leaves the list of used albums.
     */
    private PhotoController.ActionCallback refreshOnSuccess(final Album album, final boolean deleted) {
        return new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                if (deleted) {
                    albums.disable(album);
                    // Also drops the album's id from the adapter's expanded ids.
                    adapter.removeExpandedId(album.getId());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(AppError error) {
                ErrorDialogHelper.showError(AlbumListActivity.this, error);
            }
        };
    }

    private PhotoController.ActionCallback finishOnSuccess() {
        return new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                ProgressHolder.forActivity(AlbumListActivity.this).dismiss();
                finish();
            }

            @Override
            public void onError(AppError error) {
                ProgressHolder.forActivity(AlbumListActivity.this).dismiss();
                // Unlike the error path of finishOnSuccess's success branch, finish is not called,
                // so the screen stays open and another album can be chosen.
                ErrorDialogHelper.showError(AlbumListActivity.this, error);
            }
        };
    }

    /**
     * The error and storage messages that end this screen answer "DIALOG_FINISH".
     */
    @Override
    public void onConfirm(String tag) {
        if (tag.equals("DIALOG_FINISH")) {
            finish();
        }
    }

    @Override
    public void onCancel(String tag) {
    }

    @Override
    public void onAction(String tag) {
    }
}
