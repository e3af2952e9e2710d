/*
 * Backs the album list. Each row shows one album from the set's enabled list with its id, name,
 * photo count and cover thumbnail, plus a toggle that slides open the rename and delete actions.
 * getView reloads the set from PhotoController (except in mode 1) and fills the cell. It then
 * hands the cell to the bind methods through the shared currentView and nextButton fields, so
 * those methods only work when getView has just set both. Open panels are tracked by album id, and
 * rename and delete taps go out through AlbumActionListener.
 */
package jp.calvanor.photolibrary.view.parts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.etc.TimedFlag;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.AlbumSet;

/**
 * アルバム一覧画面に表示するListViewのアダプター
 */
public class AlbumListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private PhotoController photoLoader;
    private AlbumSet albums;
    private int mode;
    private View currentView;
    private AlbumActionListener actionListener;
    /**
     * One limiter is shared by every button in every row, so after any accepted click all further
     * clicks from any cell are ignored while it runs.
     */
    private TimedFlag clickLimiter = new TimedFlag(1000);
    RelativeLayout nextButton;
    /**
     * Only one position can be disabled at a time. getView sets it when the current album is drawn
     * and isEnabled reads it; -1 means none.
     */
    private int disabledPosition = -1;
    /**
     * Holds the album ids (as int) whose edit panel is open. Keeping ids rather than positions
     * lets the state follow the album as cells are recycled.
     */
    private ArrayList<Integer> expandedIds;

    public interface AlbumActionListener {
        void onRenameAlbum(Album album);   // アルバム名変更リストクリック時処理
        void onDeleteAlbum(Album album);   // アルバム削除リストクリック時処理
    }
    public AlbumListAdapter(Activity activity,AlbumSet albums, int mode) {
        super();
        this.activity = activity;
        this.mode = mode;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandedIds = new ArrayList<>();
        photoLoader = PhotoController.getInstance(activity);
        this.albums = albums;
    }

    /**
     *　現在のアルバム情報をロードする
     */
    private void loadCurrentAlbum() {
        // In mode 1 the adapter keeps the set passed to the constructor for its whole life.
        if(mode == 1) {
            // モード1ではアルバム一覧の更新を行わない
            return;
        }
        // A null result leaves the previous set in place.
        AlbumSet tmpAlbumSet = photoLoader.getAlbums();
        if (tmpAlbumSet != null) {
            albums = tmpAlbumSet;
        }
    }

    /**
     * アルバム名変更部分にイベントハンドラを設定する
     */
    private void bindRenameClick(final int position) {
        ((RelativeLayout)currentView.findViewById(R.id.changeAlbumNameRelativeLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLimiter.isRunning()) {
                    return;
                }
                clickLimiter.start();

                // The position is fixed when the cell is bound, but the album is looked up at
                // click time from whatever set albums holds then. setActionListener must have been
                // called before the first click.
                Album album = albums.getEnabledAt(position);
                actionListener.onRenameAlbum(album);
            }
        });
    }

    /**
     * アルバム編集メニュー展開ボタンにイベントを設定する
     */
    private void bindExpandButton(final int position, boolean editMode) {
        // Both views are taken from currentView, so this must run while getView still holds this
        // cell there.
        final ImageView arrow = (ImageView)currentView.findViewById(R.id.nextImageView);
        final RelativeLayout animationLayout = (RelativeLayout)currentView.findViewById(R.id.editAnimationLayout);
        // 対象外の場合は次へボタンを非表示にする
        if(editMode) {
            // Called with the current album: nextButton is the field set for this cell in getView,
            // so only this cell's button is hidden and the expand state is left alone. A recycled
            // cell may still show another album's edit panel, so it is hidden too.
            nextButton.setVisibility(View.GONE);
            animationLayout.setVisibility(View.GONE);
            return;
        }
        // 表示制御
        if(findExpandedIndex(position) == -1) {
            // Visibility is restored from expandedIds on every bind, since a recycled cell may
            // still show another album's open panel.
            animationLayout.setVisibility(View.GONE);
        } else {
            animationLayout.setVisibility(View.VISIBLE);
        }
        // 矢印アイコンの設定
        if(mode == 1) {
            // The click handler returns before adding any id in mode 1, so in that mode the list
            // stays empty and the loop below leaves the gray arrow in place.
            arrow.setImageResource(R.mipmap.ic_next_gray);
        } else {
            arrow.setImageResource(R.mipmap.ic_expand_more);
        }
        // When any album is expanded, the arrow is rewritten: expand_less if this album's id is in
        // the list, otherwise expand_more. Example: with expandedIds [5, 9] and album id 9, i = 1
        // sets expand_less.
        for(int i = 0; i < expandedIds.size(); i++){
            if (expandedIds.get(i) == albums.getEnabledAt(position).getId()){
                arrow.setImageResource(R.mipmap.ic_expand_less);
                break;
            }
            arrow.setImageResource(R.mipmap.ic_expand_more);
        }


        // The listener captures this cell's arrow and panel, so it is bound again each time
        // getView shows another album in the cell.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickLimiter.isRunning()) {
                    return;
                }
                clickLimiter.start();
                // アルバム編集表示
                if(mode==1) {
                    // モード1ではクリックしても何もしない
                    return;
                }
                // A tap toggles. If the id is not found, the panel opens with the slide-in
                // animation and the id is recorded; otherwise the panel closes without animation
                // and that entry is removed by index.
                int positionIndex = findExpandedIndex(position);
                if (positionIndex == -1) {
                    animationLayout.setVisibility(View.VISIBLE);
                    arrow.setImageResource(R.mipmap.ic_expand_less);
                    Animation translateAnimation = AnimationUtils.loadAnimation(activity, R.anim.translate_in_up);
                    translateAnimation.setFillEnabled(true);
                    animationLayout.startAnimation(translateAnimation);
                    expandedIds.add((int)albums.getEnabledAt(position).getId());
                } else{
                    arrow.setImageResource(R.mipmap.ic_expand_more);
                    animationLayout.setVisibility(View.GONE);
                    expandedIds.remove(positionIndex);
                }

            }
        });

    }

    /**
     *　対象アルバムが現在閲覧しているアルバムかどうかを調べる
     * @param enabledItem   調べたいアルバム
     * @return 　アルバムが一致する場合はtrue, そうでない場合はfalse
     */
    private boolean isCurrentAlbum(Album enabledItem) {
        // In every mode but 3 no album counts as current, so no row is greyed out or disabled.
        if(mode!=3) {
            // モード3の時のみ閲覧中アルバムの判定をする
            return false;
        }
        Album currentAlbum = albums.getCurrent();
        // A set with no current album matches nothing.
        return currentAlbum != null && enabledItem.matches(currentAlbum);
    }

    /**
     * アルバム削除部分にイベントハンドラを設定する
     */
    private void bindDeleteClick(final int position) {
        ((RelativeLayout)currentView.findViewById(R.id.deleteAlbumRelativeLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLimiter.isRunning()) {
                    return;
                }
                clickLimiter.start();

                // As in bindRenameClick, the album is resolved at click time from the position
                // captured at bind time.
                Album album = albums.getEnabledAt(position);
                actionListener.onDeleteAlbum(album);
            }
        });
    }

    /**
     * Linear search for the id of the album at position, returning its index in expandedIds or -1.
     * Example: expandedIds [5, 9] and album id 7 gives -1.
     */
    private int findExpandedIndex(int position) {
        int index = -1;
        if(expandedIds.size() != 0){
            for(int i = 0; i < expandedIds.size(); i++) {
                if (expandedIds.get(i) == albums.getEnabledAt(position).getId()) {
                    index = i;
                    break;
                }
            }
        }
        return index;

    }

    /**
     * Drops only the first entry equal to the id cast to int; an id that is not in the list
     * changes nothing.
     */
    public void removeExpandedId(long id) {
        for(int i = 0; i < expandedIds.size(); i++){
            if(expandedIds.get(i) == (int)id){
                expandedIds.remove(i);
                return;
            }
        }
    }


    public void setActionListener(AlbumActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getCount() {
        // Counts only enabled albums, matching getEnabledAt, which every position is resolved
        // through.
        return albums.getEnabled().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not an Album, and getItemId is 0 for every row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept in a field because the bind methods read the cell from there.
        currentView = convertView;

        // 最初のみViewを生成する
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.album_list_cell, null);
        }

        // アルバムのロード
        loadCurrentAlbum();

        // The set was just reloaded, so position is resolved against the newest set.
        final Album albumItem = albums.getEnabledAt(position);

        LoadableImageLayout coverImage
                = (LoadableImageLayout) currentView.findViewById(R.id.thumbnail);
        TextView albumIdTv = (TextView)currentView.findViewById(R.id.albumIdTextView);
        TextView albumNameTv = (TextView)currentView.findViewById(R.id.albumNameTextView);
        TextView albumSheetsTv = (TextView)currentView.findViewById(R.id.albumSheetsTextView);
        // A field for the same reason as currentView: bindExpandButton reads it.
        nextButton = (RelativeLayout)currentView.findViewById(R.id.nextButtonRelativeLayout);

        // モード1ではアルバムIDの表示をSkip
        if(mode == 1) {
            albumIdTv.setVisibility(View.GONE);
        } else {
            String albumId = activity.getString(R.string.album_id, albumItem.getId());
            albumIdTv.setText(albumId);
        }

        // その他共通項目設定
        albumNameTv.setText(albumItem.getName());
        // The count is shown in parentheses; for example, 12 photos gives (12).
        albumSheetsTv.setText("(" + albumItem.getCount() + ")");

        coverImage.clear();

        // An empty album shows the no-image icon; otherwise the cover is the thumbnail of its last
        // photo.
        if(albumItem.getCount() == 0) {
            coverImage.setImageResource(R.mipmap.ic_noimage);
        } else {
            coverImage.loadThumbnail(albumItem.getLastPhoto());
        }

        boolean isCurrentAlbum = isCurrentAlbum(albumItem);

        if (isCurrentAlbum) {
            // 現在選択しているアルバムはタップ不可にしたいので、文字の薄さと次へアイコンの表示をコントロール
            albumNameTv.setTextColor(Color.GRAY);
            albumSheetsTv.setTextColor(Color.GRAY);

            // The current album gets no next button, and its row is marked disabled through
            // isEnabled.
            nextButton.setVisibility(View.GONE);

            // 無効位置を記憶する
            disabledPosition = position;
        } else {
            albumNameTv.setTextColor(Color.BLACK);
            albumSheetsTv.setTextColor(Color.BLACK);
            // 無効位置に別のアルバムが来たら無効を解除する
            if (disabledPosition == position) {
                // A recycled position that now holds another album is cleared, so only the
                // position last drawn with the current album stays disabled.
                disabledPosition = -1;
            }

            // 次へボタンを表示
            nextButton.setVisibility(View.VISIBLE);
        }

        // 編集モード展開イベントの設定
        bindExpandButton(position, isCurrentAlbum);

        // アルバム名変更モードイベントの設定
        bindRenameClick(position);

        // アルバム削除モードイベントの設定
        bindDeleteClick(position);

        return currentView;
    }

    @Override
    public boolean isEnabled(int position) {
        // 無効な位置を判定
        if(disabledPosition == position) {
            return false;
        }
        // Only the one remembered position is disabled; every other position falls back to
        // BaseAdapter, which enables all rows.
        return super.isEnabled(position);
    }
}
